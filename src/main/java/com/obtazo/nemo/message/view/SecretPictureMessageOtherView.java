/*
 * Bubble for a secret picture received from another user, made of a transfer progress bar and a
 * read-secret button taken from its layout. Tapping the button hands the message to
 * ChattingActivity as a media intent. initBubbleBody must run before updateBubbleBody, because the
 * two fields are first set there.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.TransferProgressBar;

public class SecretPictureMessageOtherView extends AbstractMessageOtherView {

	private TransferProgressBar transferProgressBar;
	private ReadSecretButton readSecretBtn;

	public SecretPictureMessageOtherView(Context context, ImageLoader imageLoader, boolean showNickname) {
		super(context, R.layout.item_secret_picture_message_bubble_other, imageLoader, showNickname);
	}

	@Override
	void initBubbleBody(ViewGroup parent) {
		transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
		readSecretBtn = (ReadSecretButton)findViewById(R.id.readSecretBtn);
		readSecretBtn.setOnReadSecretListener(new ReadSecretButton.OnReadSecretListener() {
			
			@Override
			public void onRead(ISecret message) {
				// The listener passes back an ISecret, which is cast to SecretPictureMessage, so
				// the button must only ever be given picture messages.
				ChattingActivity.dispatchMediaMessageIntent(context, (SecretPictureMessage) message);
			}
		});
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		transferProgressBar.update((AbstractMediaMessage) message);
		readSecretBtn.updateSecret((ISecret) message, false);
	}
}
