/*
 * Shows how many whole seconds a secret message has left, as centered white text on a background
 * that changes as expiry nears, and hides itself once no time is left.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.R;

public class SecretCountDownView extends TextView {

	public SecretCountDownView(Context context) {
		super(context);
		this.setTextColor(Color.WHITE);
		this.setGravity(Gravity.CENTER);
	}

	public SecretCountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTextColor(Color.WHITE);
		this.setGravity(Gravity.CENTER);
	}

	public SecretCountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTextColor(Color.WHITE);
		this.setGravity(Gravity.CENTER);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Example: 3500 ms gives 3 and the 3-second background, 999 ms gives "0" with the 1-second
	 * background, 6000 ms gives the plain background, and 0 or less hides the view without
	 * changing its text.
	 */
	public void update(long millis) {
		if (millis <= 0) {
			setVisibility(View.GONE);
		} else {
			int second = (int) millis / 1000;
			setText(String.valueOf(second));
			if (second <= 1) {
				setBackgroundResource(R.drawable.bg_timer_1s);
			} else if (second <= 3) {
				setBackgroundResource(R.drawable.bg_timer_3s);
			} else {
				setBackgroundResource(R.drawable.bg_timer);
			}

			setVisibility(View.VISIBLE);
		}

	}
}
