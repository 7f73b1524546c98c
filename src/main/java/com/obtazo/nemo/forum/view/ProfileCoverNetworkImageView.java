/*
 * Shows a network-loaded profile cover clipped to a polygon with a pointed bottom and, optionally,
 * a V notch cut into the top edge, with a faint dark vignette on top. createDrawable wraps each
 * loaded bitmap in a VShapedDrawable, which rebuilds its outline path whenever its bounds change
 * or its notch flag is toggled. The view keeps its own copy of the flag so that drawables created
 * later inherit it. updateEnableVShape also pushes the flag into the drawable currently shown.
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
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obtazo.volley.toolbox.NetworkImageView;

public class ProfileCoverNetworkImageView extends NetworkImageView {

    /**
     * Defaults to false, so covers have a flat top until updateEnableVShape(true) is called; the
     * inner drawable's own default of true is overwritten when the drawable is created.
     */
    private boolean enableVShapeAtTop;

    public ProfileCoverNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateEnableVShape(boolean enableVShape) {
        this.enableVShapeAtTop = enableVShape;

        Drawable drawable = getDrawable();
        // Any other drawable in the view is left untouched; the flag still applies to the next
        // loaded bitmap.
        if(drawable instanceof VShapedDrawable) {
            ((VShapedDrawable) drawable).updateEnableVShape(enableVShapeAtTop);
        }
    }

    @Override
    protected Drawable createDrawable(Bitmap bitmap) {
        VShapedDrawable vShapedDrawable = new VShapedDrawable(bitmap);
        vShapedDrawable.updateEnableVShape(enableVShapeAtTop);
        return vShapedDrawable;
    }

    /**
     * Fills an outline path twice: first with the bitmap through a shader, then with a radial
     * gradient that darkens the edges inside the same outline.
     */
    private static class VShapedDrawable extends Drawable {
        // 8° in radians
        private static final double degree = 0.13962634015954636;

        private final Bitmap bitmap;
        private final BitmapShader bitmapShader;
        private final Path path;
        private final Paint paint;
        private final Paint paintOval;
        private boolean enableVShape=true;

        private VShapedDrawable(Bitmap bitmap) {
            this.bitmap = bitmap;
            // CLAMP would stretch edge pixels if the bitmap fell short, but the cover scale in
            // onBoundsChange makes it at least as large as the bounds on both axes.
            this.bitmapShader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.path = new Path();
            this.paint = new Paint();
            paint.setAntiAlias(true);
            this.paintOval = new Paint();
            paintOval.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            // The vignette must be drawn second so that it lies over the image.
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paintOval);
        }

        public void updateEnableVShape(boolean enableVShape) {
            this.enableVShape = enableVShape;
            // The path is rebuilt from the current bounds, which stay empty until setBounds is
            // first called, so the outline collapses to a point before then.
            updatePath(getBounds());
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            updatePath(bounds);

            Matrix matrix = new Matrix();
            // Taking the larger ratio makes the bitmap cover both axes and crops the overflow at
            // the right or bottom. For example, 1080x600 bounds with a 540x540 bitmap give
            // max(2.0, 1.11) = 2.0, a 1080x1080 image whose lower part is cut off.
            float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            matrix.setScale(scale, scale);
            bitmapShader.setLocalMatrix(matrix);
            paint.setShader(bitmapShader);

            // The gradient is transparent from the center out to 77% of the radius, then ramps to
            // a dark translucent color at the rim; its radius is centerX.
            RadialGradient radialGradient = new RadialGradient(
                    bounds.centerX(), bounds.centerY(), bounds.centerX(),
                    new int[] {0x00000000,0x00000000, 0x19000000}, new float[] {0f, 0.77f, 1f}, Shader.TileMode.CLAMP);
            Matrix matrix2 = new Matrix();
            // Squashes the circle vertically by centerY/centerX about the center, so it becomes an
            // ellipse reaching all four edges; 1080x600 bounds give 300/540, about 0.56.
            matrix2.setScale(1f, (float) bounds.centerY() / bounds.centerX(), bounds.centerX(), bounds.centerY());
            radialGradient.setLocalMatrix(matrix2);
            paintOval.setShader(radialGradient);
        }

        private void updatePath(Rect bounds) {
            // v is how far a line rising at the angle drops over half the width. For example,
            // width 1080 gives 540 * tan(8°) ≈ 75.9, truncated to 75; an odd width is halved with
            // integer division first.
            int v = (int) (bounds.width() / 2 * Math.tan(degree));

            // The outline starts at the top-left corner and goes clockwise: through the notch tip,
            // if enabled, to the top-right corner, down to v above the bottom, to the
            // bottom-center point, up to v above the bottom on the left, and back.
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.lineTo(0, 0);
            // Without the notch, the top edge runs straight from corner to corner.
            if(enableVShape){
                path.lineTo(bounds.width() / 2, v);
            }
            path.lineTo(bounds.width(), 0);
            path.lineTo(bounds.width(), bounds.height() - v);
            path.lineTo(bounds.width() / 2, bounds.height());
            path.lineTo(0, bounds.height() - v);
            path.lineTo(0, 0);
            path.close();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the area outside the path is left unpainted and the
            // vignette is partly transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int i) {
            // Alpha and color filter go to both paints, so the vignette fades and tints together
            // with the image.
            paint.setAlpha(i);
            paintOval.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            paintOval.setColorFilter(colorFilter);
        }
    }

}
