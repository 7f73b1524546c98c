/*
 * Draws a network-loaded cover picture clipped to a shape with a pointed bottom edge and, when
 * enabled, a shallow V notch in the top edge. The view keeps the V flag and passes it both to the
 * drawable it is already showing and to each drawable it builds later in createDrawable. The
 * drawable rebuilds its outline whenever its bounds or the flag change, and on bounds changes it
 * also refits the image shader and the vignette shader before drawing.
 */
package com.obtazo.nemo.friend.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obtazo.volley.toolbox.NetworkImageView;

public class ProfileCoverNetworkImageView extends NetworkImageView {
	
	public ProfileCoverNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Remembered so drawables created after a call to updateEnableVShape start with the same
	 * setting; defaults to false.
	 */
	private boolean enableVShapeAtTop;

	/**
	 * Applies to the current drawable only when it is a VShapedDrawable; any other drawable, such
	 * as a placeholder, is left alone and picks the flag up when a VShapedDrawable replaces it.
	 */
	public void updateEnableVShape(boolean enableVShape) {
		this.enableVShapeAtTop = enableVShape;
		Drawable drawable = getDrawable();
		if (drawable instanceof VShapedDrawable) {
			((VShapedDrawable)drawable).updateEnableVShape(enableVShapeAtTop);
		}
	}

	/**
	 * Wraps each bitmap passed to this hook in a VShapedDrawable and copies the current flag in
	 * before returning it.
	 */
	@Override
	protected Drawable createDrawable(Bitmap bitmap) {
		VShapedDrawable drawable = new VShapedDrawable(bitmap);
		drawable.updateEnableVShape(enableVShapeAtTop);
		return drawable;
	}
	
	public static class VShapedDrawable extends Drawable {
		private final Bitmap bitmap;
		private final BitmapShader bitmapShader;
		private final Path path;
		private final Paint paint;
		private final Paint paintOval;
		
		/**
		 * Starts true, but the view always overwrites it in createDrawable, so the view's field
		 * (false by default) decides the real starting state.
		 */
		private boolean enableVShape = true;
		
		private VShapedDrawable(Bitmap bitmap) {
			this.bitmap = bitmap;
			// CLAMP stretches the edge pixels past the bitmap, though the cover scale in
			// onBoundsChange keeps the bounds inside the scaled image.
			this.bitmapShader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			this.path = new Path();
			this.paint = new Paint();
			this.paint.setAntiAlias(true);
			this.paintOval = new Paint();
			this.paintOval.setAntiAlias(true);
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * The same outline is filled twice, first with the image and then with the vignette, so
		 * the shading lands on top of the picture.
		 */
		@Override
		public void draw(Canvas canvas) {
			canvas.drawPath(path, paint);
			canvas.drawPath(path, paintOval);
		}
		
		/**
		 * Before any bounds are set, getBounds() is an empty rect and the path collapses to a
		 * point; onBoundsChange rebuilds it once real bounds arrive.
		 */
		public void updateEnableVShape(boolean enableVShape) {
			this.enableVShape = enableVShape;
			this.updatePath(getBounds());
			this.invalidateSelf();
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			updatePath(bounds);
			
			Matrix matrix = new Matrix();
			// scale the bitmap so that it covers the whole bounds, keeping its aspect ratio
			float scale = Math.max((float)bounds.width() / bitmap.getWidth(), (float)bounds.height() / bitmap.getHeight());
			matrix.setScale(scale, scale);
			// Without a translate the scaled image is anchored at the top-left, so overflow is
			// cropped on the right or bottom. Example: bounds 1080x600 and bitmap 540x540 give
			// scale max(2.0, 1.11) = 2.0, so a 1080x1080 image is cut at 600 rows.
			bitmapShader.setLocalMatrix(matrix);
			paint.setShader(bitmapShader);
			
			// oval vignette that darkens the edges
			RadialGradient vignette = new RadialGradient(bounds.centerX(), bounds.centerY(), bounds.centerX(), new int[] {0x00000000, 0x00000000, 0x19000000}, new float[] {0.0f, 0.77f, 1.0f}, Shader.TileMode.CLAMP);
			Matrix vignetteMatrix = new Matrix();
			// The gradient is a circle with radius centerX; scaling y by centerY/centerX about the
			// center squashes it into an ellipse, e.g. 540 and 300 give 0.556, radii 540 by 300.
			// The colour stays clear up to 77% of the radius, then ramps to the last stop.
			vignetteMatrix.setScale(1, (float)bounds.centerY() / bounds.centerX(), bounds.centerX(), bounds.centerY());
			vignette.setLocalMatrix(vignetteMatrix);
			paintOval.setShader(vignette);
		}

		/**
		 * Coordinates start at (0, 0) rather than bounds.left/top. EVEN_ODD matters little here
		 * because the outline does not cross itself.
		 */
		private void updatePath(Rect bounds) {
			double SMALL_ANGLE = 8 * (Math.PI / 180.0);
			// The width is halved in integer math before the tangent of 8 degrees is applied.
			// Example: width 1000 gives 500 * 0.1405, truncated to 70 px, so the V and the bottom
			// point both sit 70 px deep.
			int heightGap = (int) (bounds.width() / 2 * Math.tan(SMALL_ANGLE));
			path.reset();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.lineTo(0, 0);
			// With the V enabled, the top edge dips to heightGap at the middle; without it, the
			// top edge is straight.
			if (enableVShape) {
				path.lineTo(bounds.width() / 2, heightGap);
			}
			path.lineTo(bounds.width(), 0);
			// The sides stop heightGap above the bottom and meet at the centre of the bottom edge,
			// giving the downward point.
			path.lineTo(bounds.width(), bounds.height() - heightGap);
			path.lineTo(bounds.width() / 2, bounds.height());
			path.lineTo(0, bounds.height() - heightGap);
			path.lineTo(0, 0);
			path.close();
		}

		/**
		 * The area outside the outline stays transparent, so the drawable can never report itself
		 * as opaque.
		 */
		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Alpha and the colour filter go to both paints so the image and the vignette fade and
		 * tint together.
		 */
		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			paintOval.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
			paintOval.setColorFilter(cf);
		}

	}
}
