/*
 * Targeted action that holds text and a media Uri set by the caller, for subclasses to use when
 * decorating the send intent.
 */
package com.obtazo.nemo.targetedintent;

import android.net.Uri;

public abstract class ShareAction extends TargetedAction {

	private String text;
	private Uri mediaUri;

	public ShareAction(String trackingKey) {
		super(trackingKey);
	}

	public Uri getMediaUri() {
		return mediaUri;
	}

	public String getText() {
		return text;
	}

	public void setMediaUri(Uri mediaUri) {
		this.mediaUri = mediaUri;
	}

	public void setText(String text) {
		this.text = text;
	}

}
