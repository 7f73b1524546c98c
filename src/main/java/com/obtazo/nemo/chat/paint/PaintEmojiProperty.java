package com.obtazo.nemo.chat.paint;

/**
 * Position, scale and rotation of an emoji decoration, with its emoji code.
 */
public class PaintEmojiProperty extends PaintDecorationProperty {

  private final String emojiCode;

  public PaintEmojiProperty(PaintDecorationProperty property, String emojiCode) {
    super(property.getX(), property.getY(), property.getScale(), property.getRotation(), property.getPaintItemIndex());
    this.emojiCode = emojiCode;
  }

  public String getEmojiCode() {
    return emojiCode;
  }
}
