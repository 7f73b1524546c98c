/*
 * Replaces the button's icon at run time with a drawable the caller supplies, and draws that
 * drawable as the whole background, inset on each side. setIconDrawable stores the drawable and
 * rebuilds the background. getIconDrawable returns the stored drawable, or the superclass icon
 * when none is set, so updateBackground always wraps whichever icon is current.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.fab.FloatingActionButton;

public class PictureFloatingActionButton extends FloatingActionButton {

    /**
     * Icon set through setIconDrawable; while it is null, the superclass icon is used.
     */
    private Drawable drawable;

    public PictureFloatingActionButton(Context context) {
        this(context, null);
    }

    public PictureFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Drawable getIconDrawable() {
        return drawable != null ?
                drawable : super.getIconDrawable();
    }

    public void setIconDrawable(Drawable drawable) {
        this.drawable = drawable;
        updateBackground();
    }

    @Override
    protected void updateBackground() {
        // Wrap the icon in a layer so it can be inset
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{getIconDrawable()});

        // The same pixel inset goes on all four sides of the single layer, so the icon is shrunk
        // by twice the inset in each dimension.
        int inset = NemoUIs.toPixel(getContext(), 4);
        layerDrawable.setLayerInset(0, inset, inset, inset, inset);

        setBackgroundCompat(layerDrawable);
    }
}
