/*
 * Detects large drops in this layout's height during measuring and reports them to a listener. The
 * first measured height is stored as the full height, and each later pass compares against three
 * quarters of it.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasurableRelativeLayout extends RelativeLayout {

	public MeasurableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int fullHeight;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (fullHeight == 0){
			fullHeight = height;
		}else{
			// With a full height of 1000 px, a 700 px pass is below 750, so it counts as shrunken,
			// while 800 px counts as enlarged; a listener must be set before the second pass.
			if(height < fullHeight * 0.75f)
				onMeasureListener.onShrunken();
			else
				onMeasureListener.onEnlarged();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private OnMeasureListener onMeasureListener;
	
	public void setOnMeasureListener(OnMeasureListener onMeasureListener){
		this.onMeasureListener = onMeasureListener;
	}
	
	public static interface OnMeasureListener{
		public void onEnlarged();
		public void onShrunken();
	}
}
