/*
 * Shows a received picture message as a thumbnail bubble by delegating to PictureMessageView.
 * initBubbleBody creates that view with the layout's caption TextView and adds it to the root.
 * updateBubbleBody casts each message to PictureMessage and passes it on, so it must follow
 * initBubbleBody and receive only picture messages.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.util.ImageLoader;

public class PictureMessageOtherView extends AbstractMediaMessageOtherView {

	/**
	 * Kept here as well as passed to super because initBubbleBody needs it to build the
	 * PictureMessageView.
	 */
	private final ImageLoader imageLoader;
	private PictureMessageView pictureMessageView;

	public PictureMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
		super(context, imageLoader, isOneToOne);
		this.imageLoader = imageLoader;
	}

	@Override
	void initBubbleBody(ViewGroup root) {
		TextView pictureMsgTextView = (TextView)findViewById(R.id.pictureMsgTextView);
		this.pictureMessageView = new PictureMessageView(context, imageLoader, pictureMsgTextView);
		root.addView(this.pictureMessageView);
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		PictureMessage pictureMessage = (PictureMessage)message;
		this.pictureMessageView.update(pictureMessage);
	}

}
