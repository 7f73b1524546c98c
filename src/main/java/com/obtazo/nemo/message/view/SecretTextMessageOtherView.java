/*
 * Bubble for a secret text received from another user. It combines a read-secret button with the
 * shared SecretTextMessageView content. The text is decrypted and set on every update, but it
 * stays GONE unless the message is in the OPENED state. When the button reports a read, the
 * listener runs the same update again, so visibility follows the message's current state.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.util.ImageLoader;

public class SecretTextMessageOtherView extends AbstractMessageOtherView {

	private ReadSecretButton readSecretBtn;
	/**
	 * The helper is built at field setup with this view as its host, but it has no views until
	 * init is called from initBubbleBody.
	 */
	private final SecretTextMessageView secretTextMessageView = new SecretTextMessageView(this);

	public SecretTextMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOneAndNotFromUser) {
		super(context, R.layout.item_secret_message_bubble_other, imageLoader, isOneToOneAndNotFromUser);
	}

	@Override
	final void initBubbleBody(ViewGroup parent) {
		// The button is looked up in the parent before the text layout is inflated into it.
		initUnlock(parent);
		secretTextMessageView.init(R.layout.item_message_text, parent);
	}

	private void initUnlock(ViewGroup parent) {
		readSecretBtn = (ReadSecretButton)parent.findViewById(R.id.readSecretBtn);
		readSecretBtn.setOnReadSecretListener(new ReadSecretButton.OnReadSecretListener() {

			@Override
			public void onRead(ISecret message) {
				// Redraws this bubble with the message the button reports, rather than changing
				// views directly.
				updateBubbleBody((DomainMessage) message);
			}
		});
	}

	@Override
	protected final void updateBubbleBody(DomainMessage message) {
		SecretTextMessage secretMessage = (SecretTextMessage) message;
		readSecretBtn.updateSecret(secretMessage, true);
		secretTextMessageView.update(secretMessage);
		
		// The content's visibility is driven only by the OPENED state; the helper has already set
		// the text either way.
		if (secretMessage.isState(ISecret.State.OPENED)) {
			secretTextMessageView.setContentVisibility(View.VISIBLE);
		} else {
			secretTextMessageView.setContentVisibility(View.GONE);
		}
	}
}
