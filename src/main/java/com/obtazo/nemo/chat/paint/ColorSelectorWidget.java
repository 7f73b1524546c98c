/*
 * Shows a scrollable strip of colour buttons built from the BrushColorUtils palette, tracks one
 * selected colour and reports it to a listener. Each button carries its colour as a tag. A click
 * goes through setColor, which moves the selected state between buttons through a colour-to-button
 * map and then notifies the listener. Scroll and measure callbacks toggle left and right arrows
 * that show whether more buttons lie past either edge. Opening and closing switch the widget's
 * visibility, and secret mode swaps its background.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.widget.HorizontalScrollViewWithScrollChangeListener;

import java.util.HashMap;
import java.util.Map;

public class ColorSelectorWidget extends ChattingWidget {

	/**
	 * The map is keyed by colour value rather than resource id, so setColor can find a colour's
	 * button; a colour outside the palette has no entry.
	 */
	private final Map<Integer, ImageButton> colorToButtonMap = new HashMap<Integer, ImageButton>();
	private final LinearLayout colorBtnLayout;
	/**
	 * This starts at 0, which matches no palette colour because every palette colour has alpha
	 * 0xFF, so no button is selected until setColor is called.
	 */
	private int currentColor;
	private final HorizontalScrollViewWithScrollChangeListener horizontalScrollView;
	private OnColorSelectedListener onColorSelectedListener;
	private final View rootView;
	private final View tabArrowLeft;
	private final View tabArrowRight;

	public ColorSelectorWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		rootView = LayoutInflater.from(context).inflate(
				R.layout.view_color_selector_widget, this);
		
		this.colorBtnLayout = (LinearLayout)rootView.findViewById(R.id.colorBtnLayout);
		tabArrowLeft = rootView.findViewById(R.id.tabArrowLeft);
		tabArrowRight = rootView.findViewById(R.id.tabArrowRight);
		horizontalScrollView = (HorizontalScrollViewWithScrollChangeListener) rootView
				.findViewById(R.id.horizontalScrollView);
		horizontalScrollView.setOnScrollListener(new HorizontalScrollViewWithScrollChangeListener.OnScrollListener() {
			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
				showHideTabArrow();
			}
		});

		// This must run after colorBtnLayout is found, because the buttons are added to it.
		initColorBtns();
	}

	public final int getCurrentColor() {
		return currentColor;
	}

	private void initColorBtns() {
		Map<Integer, Integer> colors = BrushColorUtils.getColors();
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		for (Map.Entry<Integer, Integer> entry : colors.entrySet()) {
			int key = entry.getKey();
			int value = entry.getValue();
			ImageButton colorBtn = (ImageButton) layoutInflater.inflate(
					R.layout.view_color_btn, null);
			colorBtn.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// These padding values are raw pixels, not density-independent units.
			colorBtn.setPadding(6, 0, 6, 0);
			colorBtn.setImageResource(key);
			// The tag is the colour int, the same as value, and the click handler below reads it
			// back.
			colorBtn.setTag(colors.get(key));
			colorBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setColor((Integer) v.getTag());
				}
			});
			colorBtnLayout.addView(colorBtn);

			colorToButtonMap.put(value, colorBtn);
		}
	}

	@Override
	protected void onClose() {
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		showHideTabArrow();
	}

	@Override
	protected void onOpen(boolean isSecret) {
		super.onOpen(isSecret);
		setVisibility(VISIBLE);
	}

	/**
	 * Unselects the previous button and selects the new one. The listener is called only when the
	 * colour is in the palette, and it must be set before such a call because it is used without a
	 * null check.
	 */
	public void setColor(int color) {
		if (colorToButtonMap.containsKey(currentColor)) {
			colorToButtonMap.get(currentColor).setSelected(false);
		}
		this.currentColor = color;
		if (colorToButtonMap.containsKey(currentColor)) {
			colorToButtonMap.get(currentColor).setSelected(true);
			onColorSelectedListener.onColorSelected(color);
		}
	}

	public final void setOnColorSelectedListener(
			OnColorSelectedListener onColorSelectedListener) {
		this.onColorSelectedListener = onColorSelectedListener;
	}

	/**
	 * range is how far the strip can scroll. With a 900 px button row inside a 600 px scroll view,
	 * range is 300: at scrollX 0 only the right arrow shows, at 300 only the left, and both show
	 * in between. When range is 0 or less, the arrows are left as they were.
	 */
	private void showHideTabArrow() {
		int range = colorBtnLayout.getMeasuredWidth()
				- horizontalScrollView.getMeasuredWidth();
		if (range > 0) {
			tabArrowLeft
					.setVisibility(horizontalScrollView.getScrollX() == 0 ? GONE
							: VISIBLE);
			tabArrowRight
					.setVisibility(horizontalScrollView.getScrollX() == range ? GONE
							: VISIBLE);
		}
	}

	@Override
	public void updateSecretMode(boolean isSecretMode) {
		if (isSecretMode) {
			rootView.setBackgroundResource(R.drawable.paint_tab_bg_top_secret);
		} else {
			rootView.setBackgroundResource(R.drawable.paint_tab_bg_top);
		}
		// The current colour's button is selected again whenever the mode changes.
		if (colorToButtonMap.containsKey(currentColor)) {
			colorToButtonMap.get(currentColor).setSelected(true);
		}
	}
	
	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}

}
