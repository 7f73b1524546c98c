/*
 * Outgoing bubble for a video the user sent. It hosts a VideoMessageBigView built for sent media,
 * hides the bubble's own transfer bar, and decides when to show the resend button. A resend calls
 * the chatting manager in an AsyncTask off the main thread and shows a short error toast on the
 * main thread if the manager reports failure. Recycling clears the tile's image.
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
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.util.ImageLoader;

public class VideoMessageSelfView extends AbstractMessageSelfView {
	private final VideoMessageBigView messageBigView;

	public VideoMessageSelfView(Context context, ImageLoader imageLoader, View.OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_picture_big_self);
		messageBigView = new VideoMessageBigView(getContext(), imageLoader, onLongClickListener, true);
	}

	@Override
	void initBubbleBody(ViewGroup bodyContainer) {
		View transferProgressBar = findViewById(R.id.transferProgressBar);
		// The video tile's layout has its own transfer progress bar, so the bubble's bar is hidden
		// to avoid showing two.
		transferProgressBar.setVisibility(View.GONE);
		bodyContainer.addView(messageBigView, 0);
	}

	@Override
	boolean isResendButtonVisible(DomainMessage domainMessage) {
		boolean resendButtonVisible;
		ChattingManager chattingManager = NemoManagers.chattingManager;
		VideoMessage videoMessage = (VideoMessage) domainMessage;
		// PENDING always offers resend and TRANSFERING never does. COMPLETE offers it only while
		// the manager is not already sending this message, and any other state hides it.
		switch (videoMessage.getTransferState()) {
		case PENDING:
			resendButtonVisible = true;
			break;
		case TRANSFERING:
			resendButtonVisible = false;
			break;
		case COMPLETE:
			resendButtonVisible = !chattingManager.isSending(videoMessage);
			break;
		default:
			resendButtonVisible = false;
		}
		return resendButtonVisible;
	}

	@Override
	void onClickResend(final String messageId) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on a background thread, and the Boolean result reaches onPostExecute on the
				// main thread.
				return NemoManagers.chattingManager.resendMessage(messageId);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Only a false result produces feedback; a successful resend is silent.
				if (!result) {
					Toast.makeText(getContext(), VideoMessageSelfView.this.getContext().getText(R.string.resend_media_error), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		messageBigView.clearImage();
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		VideoMessage videoMessage = (VideoMessage) message;
		// The tag is what the tile's click handler reads to find the message.
		messageBigView.setTag(videoMessage);
		messageBigView.update(videoMessage);
	}
}
