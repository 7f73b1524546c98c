/*
 * Sticker decoration panel: showProperty keeps the shown property and previews the first bitmap
 * the sticker manager returns for its sticker, and createProperty copies that sticker onto the
 * edited transform.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

/**
 * Panel editing a selected sticker decoration.
 */
public class PaintStickerWidget extends PaintDecorationWidget<PaintStickerProperty> {

  /**
   * Set by showProperty; createProperty reads its sticker, so a property must have been shown
   * first.
   */
  private PaintStickerProperty shown;

  public PaintStickerWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.view_paint_sticker_widget;
  }

  @Override
  PaintStickerProperty createProperty(PaintDecorationProperty transform) {
    return new PaintStickerProperty(transform, shown.getSticker());
  }

  @Override
  void showProperty(PaintStickerProperty property) {
    shown = property;
    ImageView preview = (ImageView) findViewById(R.id.decorationPreview);
    List<Bitmap> bitmaps = property.getSticker() == null ? null
        : NemoManagers.stickerManager.getStickerBitmaps(property.getSticker(), NemoUIs.getDensity(getContext()));
    // No sticker, or no bitmaps for it, clears the preview instead of leaving an earlier image.
    preview.setImageBitmap(bitmaps == null || bitmaps.isEmpty() ? null : bitmaps.get(0));
  }
}
