/*
 * Bubble for a sticker the user sent. It works like the received sticker bubble: a
 * StickerMessageView is added at setup, gets each update with the long-click listener, and is
 * cleared on recycle. It also offers a resend through the chatting manager.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.StickerMessage;

public class StickerMessageSelfView extends AbstractMessageSelfView {

	private StickerMessageView stickerMessageView;
	private View.OnLongClickListener onLongClickListener;
	
	public StickerMessageSelfView(Context context, View.OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_sticker_self);
		this.onLongClickListener = onLongClickListener;
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		stickerMessageView.clearImage();
	}
	
	@Override
	void initBubbleBody(ViewGroup parent) {
		stickerMessageView = new StickerMessageView(context);
		parent.addView(stickerMessageView);
	}

	@Override
	boolean isResendButtonVisible(DomainMessage message) {
		// Same resend rule as secret texts: not a system ack, read count zero or less, and not
		// being sent right now.
		return !message.isSystemAck() && message.getReadCount() <= 0 && !NemoManagers.chattingManager.isSending(message);
	}

	@Override
	void onClickResend(String messageId) {
		NemoManagers.chattingManager.resendMessage(messageId);
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		StickerMessage stickerMessage = (StickerMessage) message;
		stickerMessageView.update(stickerMessage, context, onLongClickListener);
	}

}
