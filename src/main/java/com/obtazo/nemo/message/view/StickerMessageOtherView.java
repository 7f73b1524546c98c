/*
 * Bubble for a sticker received from another user. initBubbleBody adds a StickerMessageView, each
 * update passes the message and the long-click listener given at construction to that view, and
 * recycling clears its image.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.util.ImageLoader;

public class StickerMessageOtherView extends AbstractMessageOtherView {

	private StickerMessageView stickerMessageView;
	private View.OnLongClickListener onLongClickListener;

	public StickerMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOneAndNotFromUser, View.OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_sticker_other, imageLoader, isOneToOneAndNotFromUser);
		this.onLongClickListener = onLongClickListener;
	}

	@Override
	void initBubbleBody(ViewGroup parent) {
		stickerMessageView = new StickerMessageView(context);
		parent.addView(stickerMessageView);
	}
	
	@Override
	public void onRecycle() {
		super.onRecycle();
		stickerMessageView.clearImage();
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		StickerMessage stickerMessage = (StickerMessage) message;
		stickerMessageView.update(stickerMessage, context, onLongClickListener);
	}

}
