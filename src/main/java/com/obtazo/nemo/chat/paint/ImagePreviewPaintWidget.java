/*
 * Provides a paint widget for image preview that uses its own layout, ties painting to visibility,
 * and pastes a picture when opened on a blank canvas.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.nemo.R;

public class ImagePreviewPaintWidget extends PaintWidget {

    public ImagePreviewPaintWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.view_paint_widget_image_preview;
    }

    /**
     * Hiding never hides the widget itself. It hides the bottom bar, the mode hint and the secret
     * mask and turns painting off, so the painted image stays on screen.
     */
    @Override
    public void setVisibility(int visibility)
    {
        paintWidgetBottom.setVisibility(visibility);
        modeHint.setVisibility(visibility);

        boolean paintWidgetIsVisible = visibility == VISIBLE;
        paintView.setEnablePaint(paintWidgetIsVisible);

        if (paintWidgetIsVisible)
        {
            super.setVisibility(VISIBLE);
        }
        else
        {
            secretMaskView.setVisibility(GONE);
        }
    }

    @Override
    protected void onOpen(boolean isSecret)
    {
        super.onOpen(isSecret);

        // The paste happens only on a blank canvas, so reopening keeps an existing drawing.
        if (paintView.isBlank())
        {
            pastePicture(null);
        }
    }
}
