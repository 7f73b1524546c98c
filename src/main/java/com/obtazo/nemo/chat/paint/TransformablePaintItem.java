/*
 * Holds the position, scale, rotation and visibility shared by paint decorations, and subclasses
 * supply only an unscaled size and a drawing centred on the origin. paint applies translate,
 * rotate and scale around that drawing, and contains reverses the same steps to hit-test a point,
 * so the two must change together.
 */
package com.obtazo.nemo.chat.paint;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * A decoration drawn centred on (x, y), scaled and rotated; it can be moved, changed and hidden.
 */
abstract class TransformablePaintItem implements PaintItem {

  private int x;
  private int y;
  private float scale;
  private float rotation;
  private boolean visible = true;

  TransformablePaintItem(PaintDecorationProperty property) {
    setTransform(property);
  }

  final void setTransform(PaintDecorationProperty property) {
    this.x = property.getX();
    this.y = property.getY();
    this.scale = property.getScale();
    this.rotation = property.getRotation();
  }

  final void moveBy(int dx, int dy) {
    x += dx;
    y += dy;
  }

  /**
   * The index is not stored here; the caller supplies it for the snapshot.
   */
  final PaintDecorationProperty getProperty(int paintItemIndex) {
    return new PaintDecorationProperty(x, y, scale, rotation, paintItemIndex);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  /** Whether the point falls on the decoration. */
  final boolean contains(float px, float py) {
    // Undoes rotation, then scale, on the point's offset from the centre. Example: scale 2,
    // rotation 0, width 10, so a point 9 px right of centre maps to 4.5, within 5, and hits.
    Matrix inverse = new Matrix();
    inverse.postRotate(-rotation);
    inverse.postScale(1 / scale, 1 / scale);
    float[] point = {px - x, py - y};
    inverse.mapPoints(point);
    return Math.abs(point[0]) <= getWidth() / 2f && Math.abs(point[1]) <= getHeight() / 2f;
  }

  @Override
  public void paint(Canvas g) {
    if (!visible) {
      return;
    }
    // Restoring to the saved count keeps this item's transform from reaching items painted after
    // it.
    int saved = g.save();
    // Canvas calls compose, so the drawing is scaled first, then rotated, then moved to (x, y).
    g.translate(x, y);
    g.rotate(rotation);
    g.scale(scale, scale);
    paintCentred(g);
    g.restoreToCount(saved);
  }

  /**
   * Does nothing for decorations.
   */
  @Override
  public void undo() {
  }

  abstract int getWidth();

  abstract int getHeight();

  /** Draws the decoration unscaled, centred on the origin. */
  abstract void paintCentred(Canvas g);
}
