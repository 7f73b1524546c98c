package com.obtazo.nemo.chat.paint;

/**
 * Position, scale and rotation of a text decoration, with its text, colour and bubble style (an
 * index into PaintBubbleStyle.ALL_STYLES).
 */
public class PaintTextProperty extends PaintDecorationProperty {

  private final String text;
  private final int color;
  private final int bubbleStyleIndex;

  public PaintTextProperty(PaintDecorationProperty property, String text, int color, int bubbleStyleIndex) {
    super(property.getX(), property.getY(), property.getScale(), property.getRotation(), property.getPaintItemIndex());
    this.text = text;
    this.color = color;
    this.bubbleStyleIndex = bubbleStyleIndex;
  }

  public String getText() {
    return text;
  }

  public int getColor() {
    return color;
  }

  public int getBubbleStyleIndex() {
    return bubbleStyleIndex;
  }
}
