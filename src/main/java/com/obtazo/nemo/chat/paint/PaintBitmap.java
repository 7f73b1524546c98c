/*
 * Records a bitmap in the paint history and draws it at the canvas origin with its own copy of a
 * Paint, keeping the compression format chosen for it. It always reports itself visible, and undo
 * does nothing.
 */
package com.obtazo.nemo.chat.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class PaintBitmap implements PaintItem {

	private final Bitmap bitmap;
	private final Bitmap.CompressFormat compressFormat;
	private final Paint paint;

	public PaintBitmap(Bitmap bitmap, Paint paint, Bitmap.CompressFormat compressFormat) {
		this.bitmap = bitmap;
		this.compressFormat = compressFormat;
		// copy paint so the same paint can be used in subsequent paint
		this.paint = new Paint(paint);
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return compressFormat;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public void paint(Canvas g) {
		// The bitmap is drawn unscaled, with its top-left corner at (0, 0).
		g.drawBitmap(bitmap, 0, 0, paint);
	}

	@Override
	public void undo() {
	}
}
