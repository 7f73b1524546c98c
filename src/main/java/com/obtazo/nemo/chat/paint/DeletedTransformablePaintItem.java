/*
 * Records the removal of a transformable item in the paint history. Creating it hides the item,
 * undoing it shows the item again, and it never draws anything itself.
 */
package com.obtazo.nemo.chat.paint;

import android.graphics.Canvas;

class DeletedTransformablePaintItem implements PaintItem {

	private final TransformablePaintItem previous;

	public DeletedTransformablePaintItem(TransformablePaintItem previous) {
		this.previous = previous;
		this.previous.setVisible(false);
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void paint(Canvas g) {
	}

	@Override
	public void undo() {
		previous.setVisible(true);
	}
}
