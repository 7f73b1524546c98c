/*
 * Shows a like-picture message sent by the current user, handing the image to a
 * LikePictureMessageView that is created in the constructor with a last argument of true.
 * initBubbleBody inserts it first in the bubble body. Updates and recycling are forwarded to it,
 * and resend goes through the chatting manager when the message is neither acknowledged, read nor
 * sending.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.util.ImageLoader;

public class LikePictureMessageSelfView extends AbstractMessageSelfView {

	private final LikePictureMessageView likePictureMessageView;

	public LikePictureMessageSelfView(final Context context, final ImageLoader imageLoader, final View.OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_bubble_self);
		likePictureMessageView = new LikePictureMessageView(context, imageLoader, onLongClickListener, true);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		// Index 0 places the picture ahead of any children the bubble body already holds.
		bubbleBodyLayout.addView(likePictureMessageView, 0);
	}

	@Override
	boolean isResendButtonVisible(final DomainMessage message) {
		// Any one of system acknowledgement, a read count above zero or an active send hides the
		// resend button.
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
		// Clearing the inner view on recycle keeps a reused row from showing the previous picture.
		likePictureMessageView.clearImage();
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		LikePictureMessage m = (LikePictureMessage) message;
		likePictureMessageView.update(m);
	}
}
