/*
 * Supplies the image-preview layout to the paint text widget; all of its behaviour comes from
 * PaintTextWidget through getLayoutResId.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.nemo.R;

public class ImagePreviewPaintTextWidget extends PaintTextWidget {

    public ImagePreviewPaintTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_paint_text_widget_image_preview;
    }
}
