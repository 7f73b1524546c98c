/*
 * Shows the user's own public-channel message, delegating its content to PubChannelMessageView. It
 * also decides when the inherited resend button appears and how a resend is started through
 * chattingManager.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PubChannelMessage;

public class PubChannelMessageSelfView extends AbstractMessageSelfView {

	private final PubChannelMessageView pubChannelMessageView;
	
	public PubChannelMessageSelfView(Context context) {
		super(context, R.layout.item_message_open_api_self);
		pubChannelMessageView = new PubChannelMessageView(context);
	}

	@Override
	void initBubbleBody(ViewGroup root) {
		pubChannelMessageView.init(R.layout.item_message_text, root);
	}

	@Override
	boolean isResendButtonVisible(DomainMessage message) {
		// Resend is offered only when there is no system ack, no reads (a count of zero or below)
		// and no send in progress; for example, a read count of 1 hides it.
		return (!message.isSystemAck() && message.getReadCount() <= 0 && !NemoManagers.chattingManager.isSending(message));
	}

	@Override
	void onClickResend(final String msgId) {
		// Runs on the calling thread, unlike the picture bubble's AsyncTask.
		NemoManagers.chattingManager.resendMessage(msgId);
	}

	@Override
	void updateBubbleBody(DomainMessage domainMessage) {
		PubChannelMessage message = (PubChannelMessage) domainMessage;
		pubChannelMessageView.update(message);
	}
}
