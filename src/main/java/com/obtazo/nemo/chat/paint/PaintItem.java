package com.obtazo.nemo.chat.paint;

import android.graphics.Canvas;

/**
 * One undoable step in PaintView's history.
 */
interface PaintItem {

  boolean isVisible();

  void paint(Canvas g);

  /** Called when the step is taken back out of the history. */
  void undo();
}
