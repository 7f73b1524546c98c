/*
 * Places a CustomStickerMessageView inside the bubble of a sticker the current user sent, and adds
 * resend support. The loader is stored here because the base constructor does not take one. The
 * inner view is built in initBubbleBody, filled in updateBubbleBody and cleared in onRecycle.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

public class CustomStickerMessageSelfView extends AbstractMessageSelfView {

	private final ImageLoader imageLoader;

	private CustomStickerMessageView customStickerMessageView;

	public CustomStickerMessageSelfView(final Context context, final ImageLoader imageLoader) {
		super(context, R.layout.item_message_sticker_self);
		this.imageLoader = imageLoader;
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		customStickerMessageView = new CustomStickerMessageView(context, imageLoader);
		bubbleBodyLayout.addView(customStickerMessageView);
	}

	@Override
	boolean isResendButtonVisible(final DomainMessage message) {
		// Resend is offered only for an unacknowledged, unread message that is not currently
		// sending; any one of the three conditions hides the button.
		if (message.isSystemAck() || message.getReadCount() > 0 || NemoManagers.chattingManager.isSending(message)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	void onClickResend(final String id) {
		// Resend is done by message id through the chatting manager.
		NemoManagers.chattingManager.resendMessage(id);
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		// Clearing stops a running animation and cancels a pending load on the image view before
		// the row is reused.
		customStickerMessageView.clearImage();
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		CustomStickerMessage m = (CustomStickerMessage) message;
		customStickerMessageView.update(m, context);
	}

}
