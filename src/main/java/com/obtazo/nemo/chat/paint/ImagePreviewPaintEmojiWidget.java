/*
 * Supplies the image-preview layout to the paint emoji widget; all of its behaviour comes from
 * PaintEmojiWidget through getLayoutResId.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.nemo.R;

public class ImagePreviewPaintEmojiWidget extends PaintEmojiWidget {

    public ImagePreviewPaintEmojiWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_paint_emoji_widget_image_preview;
    }
}
