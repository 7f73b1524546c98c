/*
 * Sizes and positions a camera preview surface inside this frame each time the frame is laid out,
 * along with two mask views and a focus marker. setPreviewSize and setIsVideoMode feed onLayout,
 * which picks a photo or a video scaling rule, centers the surface, and stores its offsets in left
 * and top. mapPointFromPreviewContainerToSurface and getSurfaceSize read those stored values, so
 * they reflect the last layout. Nothing is laid out until setCamera has supplied a non-null
 * camera.
 */
package com.obtazo.nemo.main;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

public class CameraPreviewContainer extends FrameLayout {
	
	
	private View focusTarget;
	private int focusTargetX;
	private int focusTargetY;
	
	/**
	 * Side of the focus marker, converted to pixels with NemoUIs.toPixel each time it is used.
	 */
	private static int FOCUS_TARGET_SIDE = 80;
	
	private Camera camera;
	private int previewWidth = 0;
	private int previewHeight = 0;
	private boolean isVideoMode = false;
	private int top;
	private int left;
	
	/**
	 * Last scaled surface size, written by the size helpers and by onLayout, and returned by
	 * getSurfaceSize.
	 */
	private int newPreviewWidth;
	private int newPreviewHeight;
	
	public CameraPreviewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Camera getCamera(){
		return camera;
	}
	
	/**
	 * Shrinks only when the preview is at least as wide as the container, scaling to the container
	 * width and keeping the aspect ratio; containerHeight is ignored. For example, a 1080x1920
	 * preview in a 720-wide container becomes 720x1280, while a 600-wide preview keeps its own
	 * size.
	 */
	private Pair<Integer, Integer> getPreviewSizeForPhotoMode(int containerWidth, int containerHeight) {
		newPreviewWidth = previewWidth;
		newPreviewHeight = previewHeight;
		if (previewWidth >= containerWidth) {
			newPreviewWidth = containerWidth;
			newPreviewHeight = (int)(1.0f * containerWidth / previewWidth * previewHeight);
		}
		return new Pair<Integer, Integer>(newPreviewWidth, newPreviewHeight);
	}
	
	/**
	 * Fits the whole preview inside the container by using the smaller of the two scale ratios.
	 * For example, with a 720x1000 container and a 1080x1920 preview, wRatio 0.667 exceeds hRatio
	 * 0.521, so the result is 562x1000.
	 */
	private Pair<Integer, Integer> getPreviewSizeForVideoMode(int containerWidth, int containerHeight) {
		newPreviewWidth = previewWidth;
		newPreviewHeight = previewHeight;
		double wRatio = containerWidth * 1.0 / previewWidth;
		double hRatio = containerHeight * 1.0 / previewHeight;
		if (wRatio>hRatio) {
			newPreviewWidth = (int) (1.0 * hRatio * newPreviewWidth);
			newPreviewHeight = containerHeight;
		} else {
			newPreviewHeight = (int) (1.0 * wRatio * newPreviewHeight);
			newPreviewWidth = containerWidth;
		}
		return new Pair<Integer, Integer>(newPreviewWidth, newPreviewHeight);
	}

	public Pair<Integer, Integer> getSurfaceSize() {
		return new Pair<Integer, Integer>(newPreviewWidth, newPreviewHeight);
	}
	
	/**
	 * Removes the offsets from the last layout; with top at -140, a touch at y 100 maps to 240.
	 */
	public Point mapPointFromPreviewContainerToSurface(float x, float y) {
		return new Point((int)x - left, (int)y - top);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount()>0) {
			if (camera!=null) {
				View previewSurface = getChildAt(0);
				View topMask = findViewById(R.id.topMask);
				View botMask = findViewById(R.id.bottomMask);
				focusTarget = findViewById(R.id.focusTarget);
				
				int containerWidth = r - l;
				int containerHeight = b - t;
				Pair<Integer, Integer> newPreviewSize;
				if(isVideoMode) {
					newPreviewSize = getPreviewSizeForVideoMode(containerWidth, containerHeight);
				} else {
					newPreviewSize = getPreviewSizeForPhotoMode(containerWidth, containerHeight);
				}
				newPreviewWidth = newPreviewSize.first;
				newPreviewHeight = newPreviewSize.second;
				
				// half of the preview height that overflows the container
				int surfaceTop = (newPreviewHeight - containerHeight)/2;
				// top is negative when the surface is taller than the container, so the surface
				// starts above the frame; a 1280-high surface in a 1000-high container gives
				// surfaceTop 140 and spans -140 to 1140.
				top = -surfaceTop;
				int surfaceBot = containerHeight + surfaceTop;
				// Horizontal centering: 0 when the surface fills the width, and 79 for the
				// 562-wide video example.
				left = (containerWidth - newPreviewWidth)/2;
				int surfaceLeft = left;
				int surfaceRight = surfaceLeft + newPreviewWidth;
				// The masks cover only the overflow above 0 and below containerHeight; when
				// nothing overflows, both get zero height.
				topMask.layout(surfaceLeft, top, surfaceRight, 0);
				botMask.layout(surfaceLeft, containerHeight, surfaceRight, surfaceBot);
				previewSurface.layout(surfaceLeft, top, surfaceRight, surfaceBot);
				
				// Reapplies the stored focus position so that a relayout does not move the marker.
				focusTarget.layout(focusTargetX, focusTargetY, focusTargetX + NemoUIs.toPixel(getContext(), FOCUS_TARGET_SIDE), focusTargetY + NemoUIs.toPixel(getContext(), FOCUS_TARGET_SIDE));
			}
		}
	}
	
	public void setCamera(Camera camera) {
		this.camera = camera;
	}
	
	public void setFocusTargetPosition(int x, int y) {
		// Has no effect until onLayout has found the focusTarget view; positions given before that
		// are dropped rather than stored.
		if (focusTarget!=null) {
			this.focusTargetX = x;
			this.focusTargetY = y;
			focusTarget.layout(focusTargetX, focusTargetY, focusTargetX + NemoUIs.toPixel(this.getContext(), FOCUS_TARGET_SIDE), focusTargetY + NemoUIs.toPixel(this.getContext(), FOCUS_TARGET_SIDE));
		}
	}
	
	public void setIsVideoMode(boolean isVideoMode) {
		this.isVideoMode = isVideoMode;
		// Layout must run again because the scaling rule depends on the mode.
		this.requestLayout();
	}
	
	public void setPreviewSize(int previewWidth, int previewHeight) {
		// The arguments are stored crossed: previewWidth holds the given height and previewHeight
		// the given width, and the helpers use them in that order. If this is never called, both
		// stay 0 and photo mode yields a 0x0 surface.
		this.previewWidth = previewHeight;
		this.previewHeight = previewWidth;
	}
	
}
