/*
 * Holds an immutable snapshot of one decoration's position, scale and rotation, together with the
 * index of the paint item it belongs to. All fields are set once and only read back.
 */
package com.obtazo.nemo.chat.paint;

public class PaintDecorationProperty {

	private final int paintItemIndex;
	private final float scale;
	private final float rotation;
	private final int x;
	private final int y;

	/**
	 * The parameter order (x, y, scale, rotation, index) differs from the order in which the
	 * fields are declared.
	 */
	public PaintDecorationProperty(int x, int y, float scale, float rotation,
			int paintItemIndex) {
		this.paintItemIndex = paintItemIndex;
		this.scale = scale;
		this.rotation = rotation;
		this.x = x;
		this.y = y;
	}

	public int getPaintItemIndex() {
		return paintItemIndex;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
