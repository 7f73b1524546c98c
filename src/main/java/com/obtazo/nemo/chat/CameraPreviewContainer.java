/*
 * Lays out a camera preview surface, its first child, so that the surface keeps the preview's
 * aspect ratio and fits inside the container, centred horizontally. setCamera and setPreviewSize
 * must both be called before layout does anything useful. setPreviewSize stores the two sizes in
 * the opposite fields. getPreviewSizeForVideoMode scales by the smaller of the width and height
 * ratios and also writes the results into the newPreview fields.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

public class CameraPreviewContainer extends FrameLayout {
	private int previewWidth;
	private int previewHeight;

	private Camera camera;

	private int newPreviewWidth;
	private int newPreviewHeight;

	public CameraPreviewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Camera getCamera() {
		return this.camera;
	}

	/**
	 * Example: previewWidth 500, previewHeight 1000, view 1000×1000 gives wRatio 2 and hRatio 1,
	 * so the result is 500×1000; both ratios divide by the stored sizes, so they must be non-zero.
	 */
	private Pair<Integer, Integer> getPreviewSizeForVideoMode(int viewWidth, int viewHeight) {
		newPreviewWidth = previewWidth;
		newPreviewHeight = previewHeight;
		double wRatio = viewWidth * 1.0 / previewWidth;
		double hRatio = viewHeight * 1.0 / previewHeight;
		if (wRatio > hRatio) {
			newPreviewWidth = (int) (hRatio * newPreviewWidth);
			newPreviewHeight = viewHeight;
		} else {
			newPreviewHeight = (int) (wRatio * newPreviewHeight);
			newPreviewWidth = viewWidth;
		}
		return new Pair<Integer, Integer>(newPreviewWidth, newPreviewHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// With no camera or no child, the method returns without laying out any child.
		if (getChildCount() > 0 && camera != null) {

			final View previewSurface = getChildAt(0);
			final int viewWidth = right - left;
			final int viewHeight = bottom - top;
			Pair<Integer, Integer> newPreviewSize = getPreviewSizeForVideoMode(viewWidth, viewHeight);
			newPreviewWidth = newPreviewSize.first;
			newPreviewHeight = newPreviewSize.second;
			final int scaledWidth = newPreviewWidth;
			int toCrop;
			int paddingTop;
			int paddingButton;

			// centre the scaled preview vertically, cropping equally at top and bottom
			toCrop = (newPreviewHeight - viewHeight) / 2;
			paddingTop = -toCrop;
			paddingButton = viewHeight + toCrop;

			// In the example above, the left edge is (1000-500)/2 = 250 and the right edge is 750;
			// the top is 0 and the bottom is 1000 because the heights match.
			int paddingLeft = (viewWidth - newPreviewWidth) / 2;
			int paddingRight = paddingLeft + scaledWidth;

			previewSurface.layout(paddingLeft, paddingTop, paddingRight, paddingButton);
		}
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	// width and height are stored swapped
	public void setPreviewSize(int previewWidth, int previewHeight) {
		this.previewWidth = previewHeight;
		this.previewHeight = previewWidth;
	}
}
