/*
 * Shows the user's own picture message as a thumbnail bubble through PictureMessageView.
 * initBubbleBody builds that view with the layout's caption TextView and attaches it.
 * updateBubbleBody casts and forwards each message, so it requires PictureMessage instances and a
 * prior initBubbleBody.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.util.ImageLoader;

public class PictureMessageSelfView extends AbstractMediaMessageSelfView {

	/**
	 * The superclass does not receive the loader, so it is kept here for initBubbleBody.
	 */
	private final ImageLoader imageLoader;
	private PictureMessageView pictureMessageView;

	public PictureMessageSelfView(Context context, ImageLoader imageLoader) {
		super(context);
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
