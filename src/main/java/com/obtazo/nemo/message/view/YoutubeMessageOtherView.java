/*
 * Incoming bubble for a YouTube message that wraps a YoutubeMessageBigView built for received
 * media and adds it first in the body container. It forwards each bound message to that tile and
 * clears the tile's image on recycle. Unlike the video bubbles, it never sets the tile's tag.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.util.ImageLoader;

public class YoutubeMessageOtherView extends AbstractMessageOtherView {

	private final YoutubeMessageBigView messageBigView;

	public YoutubeMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne, View.OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_picture_big_other, imageLoader, isOneToOne);
		messageBigView = new YoutubeMessageBigView(context, imageLoader, onLongClickListener, false);
	}

	@Override
	void initBubbleBody(ViewGroup bodyContainer) {
		bodyContainer.addView(messageBigView, 0);
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		messageBigView.clearImage();
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		YoutubeMessage youtubeMessage = (YoutubeMessage) message;
		// The tile sets or clears its own tag inside update, based on whether the video is already
		// playing.
		messageBigView.update(youtubeMessage);
	}
}
