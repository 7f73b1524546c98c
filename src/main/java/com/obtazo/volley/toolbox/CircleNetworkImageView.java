/*
 * Wraps each bitmap that NetworkImageView loads in a CircleDrawable by overriding its drawable
 * factory. Loading, cancelling and the default and error images are all left to the parent class.
 */
package com.obtazo.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A {@link NetworkImageView} that draws its loaded image clipped to a circle.
 */
public class CircleNetworkImageView extends NetworkImageView {
    public CircleNetworkImageView(Context context) {
        super(context);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Default and error images are set as resources without this factory, so only loaded bitmaps
     * are wrapped.
     */
    @Override
    protected Drawable createDrawable(Bitmap bitmap) {
        return new CircleDrawable(bitmap);
    }
}
