/*
 * Network image view that shows its bitmap clipped to a pentagon. Each bounds change rebuilds the
 * outline: a rectangle whose bottom corners are raised so the bottom edges meet at a point in the
 * middle. It also stretches the bitmap over the bounds through the shader. Drawing then fills that
 * path with the shaded paint.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obtazo.volley.toolbox.NetworkImageView;

public class PentagonNetworkImageView extends NetworkImageView {
  public PentagonNetworkImageView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  protected Drawable createDrawable(Bitmap bitmap) {
    return new PentagonDrawable(bitmap);
  }

  private static class PentagonDrawable extends Drawable {
    private final BitmapShader bitmapShader;
    private final Path path;
    private final Paint paint;

    /**
     * The bitmap's full rectangle, the source side of the mapping onto the bounds.
     */
    private final RectF originRectF;

    private PentagonDrawable(Bitmap bitmap) {
      bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

      path = new Path();

      paint = new Paint();
      paint.setAntiAlias(true);

      originRectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    @Override
    public void draw(Canvas canvas) {
      canvas.drawPath(path, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
      // The rise of each bottom edge at an 8-degree slope over half the width; a width of 200
      // gives 100 × tan 8° ≈ 14.05, truncated to 14.
      final int heightDiff = (int) (bounds.width() / 2 * Math.tan(8 * Math.PI / 180));

      path.reset();
      path.setFillType(Path.FillType.EVEN_ODD);
      // A reset path starts at the origin, so the outline runs from the top-left corner.
      path.lineTo(0, 0);
      path.lineTo(bounds.width(), 0);
      path.lineTo(bounds.width(), bounds.height() - heightDiff);
      path.lineTo(bounds.width() / 2, bounds.height());
      path.lineTo(0, bounds.height() - heightDiff);
      path.lineTo(0, 0);
      path.close();

      Matrix matrix = new Matrix();
      // FILL stretches each axis on its own, so the bitmap covers the whole bounds without keeping
      // its aspect ratio.
      matrix.setRectToRect(originRectF, new RectF(bounds), Matrix.ScaleToFit.FILL);
      bitmapShader.setLocalMatrix(matrix);
      // The shader is set only here, so the paint has no image until bounds are first set.
      paint.setShader(bitmapShader);
    }

    @Override
    public int getOpacity() {
      // The areas outside the pentagon stay transparent.
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }
  }
}
