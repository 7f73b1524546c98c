/*
 * Shows a received like-picture message in a bubble and hands the image to a
 * LikePictureMessageView. That inner view is built in the constructor with a last argument of
 * false, where the self view passes true. initBubbleBody puts a like icon to the right of the
 * sender name, centers the body and inserts the inner view. Updates and recycling are forwarded to
 * it.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.util.ImageLoader;

public class LikePictureMessageOtherView extends AbstractMessageOtherView {

	private final LikePictureMessageView likePictureMessageView;

	public LikePictureMessageOtherView(final Context cxt, final ImageLoader imageLoader, boolean isOneToOne, final View.OnLongClickListener onLongClickListener) {
		super(cxt, R.layout.item_message_bubble_other, imageLoader, isOneToOne);
		likePictureMessageView = new LikePictureMessageView(cxt, imageLoader, onLongClickListener, false);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		sender.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_like_message, 0);
		// The cast requires the bubble body's layout params to be LinearLayout params; the changed
		// params must be set again for the centering to take effect.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubbleBodyLayout.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		bubbleBodyLayout.setLayoutParams(params);
		// Index 0 places the picture ahead of any children the bubble body already holds.
		bubbleBodyLayout.addView(likePictureMessageView, 0);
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
