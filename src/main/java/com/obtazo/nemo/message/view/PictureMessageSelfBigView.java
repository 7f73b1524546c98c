/*
 * Renders the user's own sent picture as a large bubble with transfer progress and a resend path.
 * initBubbleBody inserts a PictureMessageBigView and wires its click. While the inherited resend
 * button is visible, a tap resends the message; otherwise it opens the local full-size file.
 * isResendButtonVisible decides that visibility from the transfer state and chattingManager's send
 * bookkeeping. onClickResend runs the resend off the UI thread and shows a toast on failure.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.model.ChattingManager;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.TransferProgressBar;

import java.io.File;

public class PictureMessageSelfBigView extends AbstractMessageSelfView {

	private final PictureMessageBigView messageBigView;
	private TransferProgressBar transferProgressBar;

	public PictureMessageSelfBigView(Context context,
			ImageLoader imageLoader, OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_picture_big_self);
		messageBigView = new PictureMessageBigView(context, imageLoader, onLongClickListener, true);
	}

	@Override
	void initBubbleBody(ViewGroup root) {
		root.addView(messageBigView, 0);
		transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);

		messageBigView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PictureMessage message = (PictureMessage) v.getTag();
				if(message != null){
					// The tap doubles as a resend trigger, so it checks the resend button's
					// visibility, not the message's state.
					if (resendButton.getVisibility() == View.VISIBLE) {
						onClickResend(message.getMessageId());
					} else {
						// false selects the full-size file key; PictureMessageView passes true for
						// the thumbnail.
						LocalKeyPath assetLocalKeyPath = message.getLocalKeyPath(false);
						File mediaFile = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
						ChattingActivity.dispatchMediaMessageIntent(context, message, mediaFile);
					}
				}
			}
		});
	}

	@Override
	boolean isResendButtonVisible(DomainMessage domainMessage) {
		boolean visible;
		ChattingManager chattingManager = NemoManagers.chattingManager;
		PictureMessage message =  (PictureMessage) domainMessage;
		switch (message.getTransferState()) {
		case PENDING:
			// Not yet transferred: resend is offered only when no send acknowledgement is awaited.
			visible = !chattingManager.isWaitingForSendAck(message);
			break;
		case TRANSFERING:
			visible = false;
			break;
		case COMPLETE:
			// Upload finished: resend is offered unless the message is still being sent.
			visible = !chattingManager.isSending(message);
			break;
		// Any state other than the three above hides the button.
		default:
			visible = false;

		}
		return visible;
	}

	@Override
	void onClickResend(final String msgId) {
		// resendMessage runs in doInBackground, off the UI thread, and onPostExecute runs back on
		// the UI thread, where the Toast can be shown.
		new AsyncTask<Void, Void, Boolean>(){
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return NemoManagers.chattingManager.resendMessage(msgId);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// A false result shows a short error toast; success shows nothing.
				if (!result) {
					Toast.makeText(getContext(), getContext().getText(R.string.resend_media_error), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		messageBigView.clearImage();
	}

	@Override
	void updateBubbleBody(DomainMessage domainMessage) {
		PictureMessage message = (PictureMessage) domainMessage;
		messageBigView.update(message);
		messageBigView.setTag(message);

		// The progress bar reads its transfer state from the same message on each bind.
		transferProgressBar.update(message);
	}

}
