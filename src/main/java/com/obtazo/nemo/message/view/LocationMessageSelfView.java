/*
 * Bubble for a location message sent by the current user. It embeds a LocationMessageBigView
 * marked as sent by me, which waits for the upload to finish before downloading the map. It also
 * holds a TransferProgressBar fed the same message on each update. isResendButtonVisible decides
 * from the transfer state whether resend is offered. onClickResend resends on a background thread
 * and shows a short toast when that fails.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.model.ChattingManager;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.TransferProgressBar;

public class LocationMessageSelfView extends AbstractMessageSelfView {

	private final LocationMessageBigView messageBigView;
	private TransferProgressBar transferProgressBar;

	public LocationMessageSelfView(Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_picture_big_self);
		messageBigView = new LocationMessageBigView(context, imageLoader, onLongClickListener, true);
	}

	@Override
	void initBubbleBody(ViewGroup bubbleBodyFiller) {
		bubbleBodyFiller.addView(messageBigView, 0);
		transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
	}

	@Override
	boolean isResendButtonVisible(DomainMessage message) {
		ChattingManager chattingManager = NemoManagers.chattingManager;
		LocationMessage locationMessage = (LocationMessage) message;
		// Resend is offered for PENDING, and for COMPLETE only while the chatting manager is not
		// already sending the message; TRANSFERING and every other state hide it.
		switch (locationMessage.getTransferState()) {
		case COMPLETE:
			if (chattingManager.isSending(message)) {
				return false;
			} 
			return true;
		case TRANSFERING:
			return false;
		case PENDING:
			return true;
		default:
			return false;
		}
	}

	@Override
	void onClickResend(final String msgId) {
		final ChattingManager chattingManager = NemoManagers.chattingManager;
		// resendMessage runs in doInBackground, off the UI thread, while onPostExecute runs on the
		// UI thread where the toast can be shown.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
	            return chattingManager.resendMessage(msgId);
			}
			
			@Override
			protected void onPostExecute(Boolean isSuccessful) {
				// Only a false result from resendMessage produces the toast; success is silent.
				if (!isSuccessful) {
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
    void updateBubbleBody(DomainMessage message) {
		LocationMessage locationMessage = (LocationMessage) message;
		// Both children receive the same message, so the map and the transfer bar always reflect
		// one state.
		messageBigView.update(locationMessage);
		transferProgressBar.update(locationMessage);
    }
}
