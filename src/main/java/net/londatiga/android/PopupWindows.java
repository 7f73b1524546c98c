package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the popups: wraps a PopupWindow that a touch outside dismisses. With
 * consumeOutsideTouchableEvent that outside touch goes no further; with sameWidthAsAnchor the
 * popup is as wide as the view it is shown for.
 */
public class PopupWindows {
	protected final PopupWindow mWindow;
	private final boolean sameWidthAsAnchor;
	private View mRootView;

	public PopupWindows(Context context, final boolean consumeOutsideTouchableEvent, boolean sameWidthAsAnchor) {
		this.sameWidthAsAnchor = sameWidthAsAnchor;
		mWindow = new PopupWindow(context);
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mWindow.dismiss();
					return consumeOutsideTouchableEvent;
				}
				return false;
			}
		});
	}

	/**
	 * Readies the window for showing at the anchor; setContentView must have been called.
	 */
	protected void preShow(View anchor) {
		if (mRootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(sameWidthAsAnchor ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
