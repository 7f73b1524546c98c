/*
 * Draws one bitmap fitted and centred in a size given by setViewSize, with a scale factor and
 * offset that pinch gestures adjust. setViewSize has to be called before the first setImageBitmap,
 * since the fit ratio and the centring offsets are computed from viewWidth and viewHeight. Later
 * bitmaps reuse the first bounds, so the layout stays put. onSizeChanged moves the image up by
 * half of a height shrink from the recorded height and resets it once the height grows back.
 * getSourcePosition and getSourceScaleFactor expose the current offset and zoom.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obtazo.nemo.chat.ImagePreviewActivity;

/*
 * - posX,posYはimageを描画する位置
 * - initX,initYはviewの中央にimageの中央が来るようにするための座標（リセット時に回復）
 */
public class MoveScaleView extends View {

	private static final boolean SUPPORT_MOVE_AND_SCALE = false;
	private static final int INVALID_POINTER_ID = -1; 
	private int viewHeight;
	private Drawable image;
	private int viewWidth;
	private float initX;
	private int mActivePointerId = INVALID_POINTER_ID;
	private float initY;
	private float posX;
	private float posY;
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * The current zoom on top of the fitted size; onScale clamps it to 0.1 to 5.
	 */
	private float mScaleFactor = 1.f;
	private final ScaleGestureDetector mScaleDetector;

	public MoveScaleView(Context context) {
		this(context, null, 0);
	}
	public MoveScaleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MoveScaleView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// Create a pinch scaler.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	// source画像の位置(px)
	public Pair<Float, Float> getSourcePosition() {
		// The offset is in view pixels, the same values onDraw translates by.
		return new Pair<Float, Float>(posX, posY);
	}
	
	// source画像のスケール率
	public float getSourceScaleFactor() {
		return mScaleFactor;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (image != null) {
			canvas.save();

			// Translate, then scale from the top left corner.
			canvas.translate(posX, posY);
			// Scaling after the translate makes the image grow from its top-left corner at posX,
			// posY; a factor of 1 draws the fitted bounds.
			canvas.scale(mScaleFactor, mScaleFactor);
			image.draw(canvas);
			canvas.restore();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ImagePreviewActivity.debugLogger.debug("MoveScaleView.onSizeChanged:" + oldh + " => " + h);
		
		// For example, with a recorded height of 1000 shrinking to 600, posY drops by 200 (integer
		// division), keeping the image centred in the smaller area.
		if (oldh > h && oldh == viewHeight) {
			posY -= (oldh - h) / 2;
			invalidate();
		}
		// Growing back to at least the recorded height restores the initial position and scale.
		if (oldh < h && h >= viewHeight) {
			reset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false takes no touches, and no event is passed to mScaleDetector in this
		// class.
		return false;
	}
	
	private void reset() {
		ImagePreviewActivity.debugLogger.debug("reset:" + initX + "," + initY);
		posX = initX;
		posY = initY;
		mScaleFactor = 1.f;
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		// A replacement bitmap keeps the existing bounds, so its size and position do not change.
		if (image != null) {
			updateImageBitmap(bitmap);
		} else {
			image = new BitmapDrawable(getContext().getResources(), bitmap);
			
			int imageWidth = image.getIntrinsicWidth();
			int imageHeight = image.getIntrinsicHeight();

			ImagePreviewActivity.debugLogger.debug("image:" + imageWidth + "," + imageHeight + " view:" + viewWidth + "," + viewHeight);
			float imageWidthRatio = (float) imageWidth / viewWidth;
			float imageHeightRatio = (float) imageHeight / viewHeight;
			float ratio = 0.0f;
			// 左右と上下、両方ともviewにfitするようにimageをzoomする場合
			if ((imageWidth >= viewWidth && imageHeight >= viewHeight) || (imageWidth <= viewWidth && imageHeight <= viewHeight)) {
				if (imageWidthRatio > imageHeightRatio) {
					// 幅基準
					ratio = Math.max(ratio, (float) viewWidth / imageWidth);
				} else {
					// 高さ基準
					ratio = Math.max(ratio, (float) viewHeight / imageHeight);
				}
			}
			// 左右のみfitする場合
			else if (imageWidth < viewWidth && imageHeight >= viewHeight) {
				// A narrower but taller image is scaled to the view height.
				ratio = Math.max(ratio, (float) viewHeight / imageHeight);
			}
			// 上下のみfitする場合
			else if (imageWidth >= viewWidth && imageHeight < viewHeight) {
				ratio = Math.max(ratio, (float) viewWidth / imageWidth);
			}

			// Multiplying an int by a float truncates the result back to whole pixels.
			imageWidth *= ratio;
			imageHeight *= ratio;
			// ビューの中央に画像の中央が来る位置っをNEW orgとする
			this.initX = this.posX = (viewWidth - imageWidth) / 2;
			this.initY = this.posY = (viewHeight - imageHeight) / 2;

			// Bounds hold the fitted size, so drawing needs no extra scale at the start.
			image.setBounds(0, 0, imageWidth, imageHeight);

			ImagePreviewActivity.debugLogger.debug("resized image:" + imageWidth + "," + imageHeight + " ratio:" + ratio + " initPos:" + initX + "," + initY);

			invalidate();
		}
	}

	public void setViewSize(int width, int height) {
		ImagePreviewActivity.debugLogger.debug("MoveScaleView.setViewSize:" + width + "," + height);
		this.viewWidth = width;
		this.viewHeight = height;
	}

	private void updateImageBitmap(Bitmap bitmap) {
		BitmapDrawable newImage = new BitmapDrawable(getContext().getResources(), bitmap);
        newImage.setBounds(image.getBounds());
        image = newImage;
        invalidate();
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // getScaleFactor is relative to the previous event, so it is multiplied into the
	        // running factor.
	        float scaleFactorDiff = detector.getScaleFactor();
	        mScaleFactor *= scaleFactorDiff;
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
	        
            // modify offset value to keep current position rather than origin
            float centerX = detector.getFocusX();
            float centerY = detector.getFocusY();
            // This keeps the point under the fingers still: with focus 300, posX 100 and a factor
            // of 1.5, diffX becomes 100 and posX becomes 0, so image offset 200, now drawn at 300,
            // stays under the focus.
            float diffX = centerX - posX;
            float diffY = centerY - posY;
            diffX = diffX * scaleFactorDiff - diffX;
            diffY = diffY * scaleFactorDiff - diffY;
            posX -= diffX;
            posY -= diffY;
            
	        invalidate();
	        return true;
	    }
	}

}
