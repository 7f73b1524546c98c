/*
 * Draws a microphone level meter by clipping a 128dp bitmap, centred in the view, so that only the
 * part below a moving line shows. setHeight lowers the target line as the signal grows louder.
 * onDraw steps the drawn line toward that target on each frame and then lets it sink back, calling
 * postInvalidate so it keeps animating.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

public class VoiceMeterView extends View {
    private final Paint mPaints1 = new Paint();

    private int measureWidth;

    private int measureHeight;
    private final int _128dp;
    private int height;
    private final int upSpeed;
    private final int downSpeed;
    private int currentHeight;
    private final Bitmap meterBitmap;

    public VoiceMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaints1.setAntiAlias(true);
        mPaints1.setStyle(Paint.Style.FILL);

        _128dp = NemoUIs.toPixel(context, 128);

        // The line starts at the full 128dp, which is the bitmap's bottom edge, so nothing shows
        // at first. At 2 px per dp this is 256 px, which gives an upSpeed of 8 and a downSpeed of
        // 2 px per frame.
        height = (_128dp);
        upSpeed = _128dp / 32;
        downSpeed = _128dp / 128;
        currentHeight = height;

        meterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.voice_recorder_meter);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        int offset = measureHeight / 2 - _128dp / 2;
        // The meter rises four times faster than it falls. Once the line reaches the target, the
        // target is reset to the view height, so the line then drifts back down.
        if (height < currentHeight) {
            currentHeight -= upSpeed;
        } else {
            height = measureHeight;
            currentHeight += downSpeed;
        }
        postInvalidate();
        // The clip runs from the line down to the view's bottom, so a smaller currentHeight shows
        // more of the bitmap.
        canvas.clipRect(0, currentHeight + offset, measureWidth, measureHeight);
        canvas.drawBitmap(meterBitmap, measureWidth / 2 - _128dp / 2, measureHeight / 2 - _128dp / 2, mPaints1);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (MeasureSpec.getSize(widthMeasureSpec) != measureWidth || MeasureSpec.getSize(heightMeasureSpec) != measureHeight) {
            measureWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    public void setHeight(int newHeight) {
        // Clamps 128dp minus the level into the range of 20% to 70% of 128dp, and never above the
        // current target. With 256 px, setHeight(200) gives 56, and a silent input gives at most
        // 179.
        height = Math.max(Math.min(Math.min(((_128dp) - newHeight), height), (int) ((_128dp) * 0.7)), (int) (_128dp * 0.2));
        invalidate();
    }

}
