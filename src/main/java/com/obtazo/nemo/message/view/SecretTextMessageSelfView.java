/*
 * Bubble for a secret text the user sent. The shared SecretTextMessageView draws the content and
 * the countdown, and a resend goes through the chatting manager by message id.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.SecretTextMessage;

public class SecretTextMessageSelfView extends AbstractMessageSelfView {

	private final SecretTextMessageView secretTextMessageView = new SecretTextMessageView(this);

	public SecretTextMessageSelfView(Context context) {
		super(context, R.layout.item_secret_message_bubble_self);
	}

	@Override
	void initBubbleBody(ViewGroup parent) {
		secretTextMessageView.init(R.layout.item_message_text, parent);
	}

	@Override
	boolean isResendButtonVisible(DomainMessage message) {
		// The resend button shows only for a message that is not a system ack, has a read count of
		// zero or less, and is not being sent right now. For example, a read count of 1 hides it.
		return !message.isSystemAck() && message.getReadCount() <= 0 && !NemoManagers.chattingManager.isSending(message);
	}

	@Override
	void onClickResend(String messageId) {
		NemoManagers.chattingManager.resendMessage(messageId);
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		SecretTextMessage secretMessage = (SecretTextMessage) message;
		secretTextMessageView.update(secretMessage);
	}
}
