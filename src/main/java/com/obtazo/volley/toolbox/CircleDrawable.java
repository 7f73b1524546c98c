/*
 * Draws a bitmap cut to a circle, with an optional solid ring around it. The constructor fixes the
 * bitmap's source rectangle and shader. onBoundsChange must run before the first draw: it sets the
 * circle centre, builds the inner circle path and sets the shader matrix that stretches the bitmap
 * onto the bounds inset by the border width. draw then fills the full circle with the border
 * colour and paints the inner circle with the shaded bitmap over it, so the ring shows as the gap
 * between the two radii.
 */
package com.obtazo.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
    protected final BitmapShader bitmapShader;
    protected final Paint paint;

    protected final RectF originRectF;

    protected final Path path;
    protected final Path outerPath;

    protected final Paint borderPaint;
    protected int borderColor;

    private float borderWidth;
    private float circleX;
    private float circleY;

    public CircleDrawable(Bitmap bitmap) {
        this(bitmap, 0, 0);
    }

    public CircleDrawable(Bitmap bitmap, int borderColor, float borderWidth) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;

        // Covers the whole bitmap and is the source side of the matrix built in onBoundsChange.
        originRectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.FILL);

        outerPath = new Path();

        // CLAMP repeats the edge pixels wherever the circle reaches past the mapped bitmap.
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    @Override
    public void draw(Canvas canvas) {
        // The one-argument constructor passes colour 0, which equals Color.TRANSPARENT, so by
        // default no ring is drawn.
        if (borderColor != Color.TRANSPARENT){
            borderPaint.setColor(borderColor);
            // The radius is the larger half-side, so 100x60 bounds give centre (50, 30) and radius
            // 50, and the circle overflows the shorter side.
            canvas.drawCircle(circleX, circleY, Math.max(circleX, circleY), borderPaint);
        }

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path.reset();
        outerPath.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        circleX = bounds.width() * 0.5f;
        circleY = bounds.height() * 0.5f;
        // The inner radius is smaller by borderWidth, so a 4-pixel border on 100x60 bounds leaves
        // radius 46 and a 4-pixel ring.
        path.addCircle(circleX, circleY, Math.max(circleX, circleY) - borderWidth, Path.Direction.CW);
        outerPath.addCircle(circleX, circleY, Math.max(circleX, circleY), Path.Direction.CW);

        Matrix matrix = new Matrix();
        // FILL stretches each axis on its own and does not keep the aspect ratio: a 200x100 bitmap
        // in 100x60 bounds with border 4 maps onto 92x52.
        RectF destRectF = new RectF(bounds.left + borderWidth, bounds.top + borderWidth, bounds.right - borderWidth, bounds.bottom - borderWidth);
        matrix.setRectToRect(originRectF, destRectF, Matrix.ScaleToFit.FILL);
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
    }

    @Override
    public int getOpacity() {
        // Everything outside the circle stays transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter change only the bitmap paint, not the border paint.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

}
