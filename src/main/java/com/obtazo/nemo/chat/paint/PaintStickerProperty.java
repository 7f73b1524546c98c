package com.obtazo.nemo.chat.paint;

import com.obtazo.nemo.model.sticker.StickerDto;

/**
 * Position, scale and rotation of a sticker decoration, with its sticker.
 */
public class PaintStickerProperty extends PaintDecorationProperty {

  private final StickerDto sticker;

  public PaintStickerProperty(PaintDecorationProperty property, StickerDto sticker) {
    super(property.getX(), property.getY(), property.getScale(), property.getRotation(), property.getPaintItemIndex());
    this.sticker = sticker;
  }

  public StickerDto getSticker() {
    return sticker;
  }
}
