/*
 * Paints a rectangular background in three layers. A solid fill covers the bounds, a tiled bitmap
 * pattern is drawn over it, and a dotted gray horizontal line runs near the bottom edge.
 * onBoundsChange rebuilds both paths, so draw only repeats what the last bounds produced.
 */
package com.obtazo.nemo.forum.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obtazo.nemo.util.NemoUIs;

public class ForumDefaultBackgroundDrawable extends Drawable{
	private final Paint dashPaint;
	private final Path dashPath;
	private final Paint paint;
	private final Paint fillPaint;
	private final Path path;
	private Context context;

	public ForumDefaultBackgroundDrawable(Context context, int drawableRes){
		// Defaults the fill drawn beneath the pattern to 0xffe6e6e6.
		this(context, drawableRes, 0xffe6e6e6);
	}

	public ForumDefaultBackgroundDrawable(Context context, int drawableRes, int fillColor){
		this.context = context;

		path = new Path();
		paint = new Paint(); 
		paint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		
		Resources resources = context.getResources();

		// The cast requires drawableRes to resolve to a BitmapDrawable; any other drawable type
		// throws ClassCastException.
		Bitmap myPatternBitmap = ((BitmapDrawable)resources.getDrawable(drawableRes)).getBitmap();

		// REPEAT on both axes tiles the bitmap across the whole rectangle, however large the
		// bounds are.
		BitmapShader bitmapShader = new BitmapShader(myPatternBitmap,
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(bitmapShader);
		
		dashPath = new Path();
		dashPaint = new Paint(); 
		dashPaint.setAntiAlias(true);
		dashPaint.setStyle(Paint.Style.STROKE);
		// Dashes are 1 converted unit on and 2 off with zero phase, and the round cap set below
		// adds half the stroke width to each end of every dash.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{NemoUIs.toPixel(context, 1), NemoUIs.toPixel(context, 2)}, 0));
		dashPaint.setColor(0xffaaaaaa);
		dashPaint.setStrokeWidth(NemoUIs.toPixel(context, 1));
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas) {
		// Fill goes first so that transparent pixels in the pattern show the fill color instead of
		// whatever lies behind.
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, paint);
		
		//draw dash path
		canvas.drawPath(dashPath, dashPaint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		
		path.reset();
		path.setFillType(android.graphics.Path.FillType.EVEN_ODD);
		// The rectangle runs from (0,0) to (width,height), using only the bounds' size and
		// ignoring bounds.left and bounds.top.
		path.lineTo(0, 0);
		path.lineTo(bounds.width(), 0);
		path.lineTo(bounds.width(), bounds.height());
		path.lineTo(0, bounds.height());
		path.lineTo(0, 0);
		path.close();
		
		//create dash path
		dashPath.reset();
		// The dotted line sits 5 converted units above the bottom. For example, with a height of
		// 100 px and toPixel returning 10, py is 90.
		int py =bounds.height() - NemoUIs.toPixel(this.context, 5);
		dashPath.moveTo(0, py);
		dashPath.lineTo(bounds.width(), py);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha reaches the pattern and the dotted line only; fillPaint is left at its own alpha.
		paint.setAlpha(alpha);
		dashPaint.setAlpha(alpha);
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		dashPaint.setColorFilter(cf);
	}

	
}
