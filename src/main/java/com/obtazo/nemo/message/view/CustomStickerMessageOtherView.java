/*
 * Places a CustomStickerMessageView inside the bubble of a received message. initBubbleBody
 * creates and adds the inner view, and updateBubbleBody casts the message and forwards it.
 * onRecycle clears the inner view so a reused row does not keep the previous sticker's animation
 * or pending load.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

public class CustomStickerMessageOtherView extends AbstractMessageOtherView {

	private CustomStickerMessageView customStickerMessageView;

	public CustomStickerMessageOtherView(final Context cxt, final ImageLoader imageLoader, boolean isOneToOne) {
		super(cxt, R.layout.item_message_sticker_other, imageLoader, isOneToOne);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		// context and imageLoader come from the base class here, whereas the self view keeps its
		// own loader field.
		customStickerMessageView = new CustomStickerMessageView(context, imageLoader);
		bubbleBodyLayout.addView(customStickerMessageView);
	}
	
	@Override
	public void onRecycle() {
		super.onRecycle();
		customStickerMessageView.clearImage();
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		CustomStickerMessage m = (CustomStickerMessage) message;
		customStickerMessageView.update(m, context);
	}

}
