/*
 * Builds a tip popup from a layout and a string resource and shows it just above an anchor view;
 * any touch on the tip dismisses it. show calls preShow first because the placement reads the size
 * that preShow measures.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.R;

import net.londatiga.android.PopupWindows;

public class SecretMessageTipDialog extends PopupWindows {
	private final Context context;
	private View dialogView;
	
	public SecretMessageTipDialog(final Context context, final boolean consumeOutsideTouchableEvent, final boolean sameWidthAsAnchor) {
		super(context, consumeOutsideTouchableEvent, sameWidthAsAnchor);
		
		this.context = context;
	}

	@Override
	protected void preShow(final View layoutView) {
		dialogView = LayoutInflater.from(context).inflate(R.layout.view_secret_msg_tip, null);
		// UNSPECIFIED specs give the content's natural size, which show reads before the popup is
		// laid out on screen.
		dialogView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),	View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		final TextView tipTextView = (TextView)dialogView.findViewById(R.id.tipTextView);
		final String tipText = context.getString(R.string.secret_lock_tip);
		tipTextView.setText(tipText);
		
		dialogView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				dismiss();
				return true;
			}
		});

		setContentView(dialogView);
		super.preShow(layoutView);
	}

	public void show(final View anchor) {
		preShow(anchor);

		// place the tip above the anchor, right-aligned with it
		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		final int measuredWidth = dialogView.getMeasuredWidth();
		final int measuredHeight = dialogView.getMeasuredHeight();
		final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		// Example: anchor at screen x 300, y 800, 100 wide; tip 250 by 60. x = 300 - (250 - 100) =
		// 150, so the tip's right edge is 400, the same as the anchor's; y = 800 - 60 = 740.
		mWindow.showAtLocation(anchor, 0, anchorRect.left - (measuredWidth - anchor.getWidth()), anchorRect.top - measuredHeight);
	}
}
