/*
 * Drawable that draws a pill-shaped board title background, filled and then outlined, picking the
 * selected paints when its state contains state_selected. The outline path is rebuilt whenever the
 * bounds change and redrawn on every state change.
 */
package com.obtazo.nemo.forum.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.apache.commons.lang3.ArrayUtils;

public class BoardTitleDrawable extends Drawable {
    private final Paint borderPaint;
    private final Paint fillPaint;
    private final Paint selectedBorderPaint;
    private final Paint selectedFillPaint;

    public final static int STROKE_WIDTH = 2;

    private final Path path = new Path();

    /**
     * Each color gets its own Paint: border paints stroke at STROKE_WIDTH with round caps, fill
     * paints fill; both are antialiased.
     */
    public BoardTitleDrawable(int borderColor, int fillColor, int selectedBorderColor, int selectedFillColor) {
        this.borderPaint = createBorderPaint(borderColor);
        this.fillPaint = createFillPaint(fillColor);
        this.selectedBorderPaint = createBorderPaint(selectedBorderColor);
        this.selectedFillPaint = createFillPaint(selectedFillColor);
    }

    public BoardTitleDrawable(int allInOneColor){
        this(allInOneColor, allInOneColor, allInOneColor, allInOneColor);
    }

    private Paint createBorderPaint(int borderColor) {
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(STROKE_WIDTH);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        return borderPaint;
    }

    private Paint createFillPaint(int fillColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint f = fillPaint;
        Paint b = borderPaint;
        // The state array is searched for state_selected; a miss (-1) keeps the normal paints.
        if(ArrayUtils.indexOf(getState(), android.R.attr.state_selected) != -1) {
            f = selectedFillPaint;
            b = selectedBorderPaint;
        }
        // Fill goes first so the border stroke is drawn on top of it.
        canvas.drawPath(path, f);
        canvas.drawPath(path, b);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updatePath(bounds);
    }

    /**
     * Builds a pill from two semicircles, each inscribed in a square whose side is the bounds
     * height, so despite its name radius holds the diameter. For bounds 100x20: the left arc in
     * 0..20 runs from (10,20) round to (10,0), a top edge runs right, the right arc in 80..100
     * ends at (90,20), and the bottom edge and close return to the start.
     */
    private void updatePath(Rect bounds) {
        path.reset();
        float radius = bounds.height();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.arcTo(new RectF(0, 0, radius, bounds.height()), 90, 180);
        path.lineTo(bounds.width() - radius, 0);
        path.arcTo(new RectF(bounds.width() - radius, 0, bounds.width(), bounds.height()),270, 180);
        path.lineTo(radius, bounds.height());
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Returning true reports that the appearance changed, so a state change such as selection
     * causes a redraw.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        return true;
    }
}
