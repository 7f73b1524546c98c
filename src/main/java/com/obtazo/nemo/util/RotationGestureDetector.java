/*
 * Tracks two fingers in a MotionEvent stream and reports how far the line between them turns.
 * onTouchEvent records the first finger on ACTION_DOWN and the second on ACTION_POINTER_DOWN. Each
 * ACTION_MOVE then measures the line's angle change since the previous move and adds its size to a
 * running total. Past the threshold the listener gets onRotationBegin, then onRotation on each
 * move. Lifting a finger resets the total and sends onRotationEnd if rotation had begun.
 */
package com.obtazo.nemo.util;

import android.view.MotionEvent;

public class RotationGestureDetector {
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Degrees of summed absolute turning needed before onRotationBegin fires.
	 */
	private static final int ROTATION_THRESHOLD = 15;
	private float totalRotateDegree;
	private float deltaDegree;

	private final OnRotationGestureListener listener;

	private float focalX;
	private float focalY;

	private int pointId1;
	private int pointId2;

	private float startX;
	private float startY;
	private float endX;
	private float endY;

	private boolean rotationBegan;

	private float angleBtwLines(float fx, float fy, float sx, float sy, float nfx, float nfy, float nsx, float nsy) {
		float angle1 = (float) Math.atan2((sy - fy), (sx - fx));
		float angle2 = (float) Math.atan2((nsy - nfy), (nsx - nfx));
		// The result is the new angle minus the old one, both measured from the first finger to
		// the second.
		return findDegreeDelta((float) Math.toDegrees(angle2), (float) Math.toDegrees(angle1));
	}

	/**
	 * Brings any angle into [0, 360), e.g. -90 becomes 270 and 450 becomes 90.
	 */
	private float clipDegreeTo0_360(float rawDegree) {
		while (rawDegree < 0) {
			rawDegree += 360;
		}

		while (rawDegree >= 360) {
			rawDegree -= 360;
		}

		return rawDegree;

	}

	private float findDegreeDelta(float degree1, float degree2) {
		degree2 = clipDegreeTo0_360(degree2);
		degree1 = clipDegreeTo0_360(degree1);

		float delta = degree1 - degree2;
		// Takes the shorter way round, e.g. old 350 and new 10 give -340, corrected to 20.
		if (delta < -180) {
			delta = 360 + delta;
		} else if (delta > 180) {
			delta = delta - 360;
		}

		return delta;
	}

	public float getDeltaDegree() {
		return deltaDegree;
	}

	public float getFocalX() {
		return focalX;
	}

	public float getFocalY() {
		return focalY;
	}

	private float getMidpoint(float x, float y) {
		return (x + y) / 2;
	}

	public RotationGestureDetector(OnRotationGestureListener listener) {
		super();
		this.listener = listener;
		pointId1 = INVALID_POINTER_ID;
		pointId2 = INVALID_POINTER_ID;
		totalRotateDegree = 0;
		rotationBegan = false;
	}

	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			startX = event.getX();
			startY = event.getY();

			pointId1 = event.getPointerId(0);
			totalRotateDegree = 0;
			rotationBegan = false;

			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			int actionIndex = event.getActionIndex();

			// second pointer down
			if (actionIndex == 1) {
				pointId2 = event.getPointerId(actionIndex);

				int pointId2Index = event.findPointerIndex(pointId2);
				endX = event.getX(pointId2Index);
				endY = event.getY(pointId2Index);
				// The focal point is the midpoint of the two fingers' down positions. It is set
				// only here and not updated during moves.
				focalX = getMidpoint(endX, startX);
				focalY = getMidpoint(endY, startY);
			}

			break;
		}

		case MotionEvent.ACTION_MOVE: {

			if (pointId1 == INVALID_POINTER_ID || pointId2 == INVALID_POINTER_ID) {
				break;
			}

			int ptr1 = event.findPointerIndex(pointId1);
			int ptr2 = event.findPointerIndex(pointId2);

			if (ptr1 == MotionEvent.INVALID_POINTER_ID ||
					ptr2 == MotionEvent.INVALID_POINTER_ID) {
				break;
			}

			float nsX, nsY, nfX, nfY;

			nsX = event.getX(ptr1);
			nsY = event.getY(ptr1);
			nfX = event.getX(ptr2);
			nfY = event.getY(ptr2);

			deltaDegree = angleBtwLines(startX, startY, endX, endY, nsX, nsY, nfX, nfY);

			// Absolute values make back-and-forth turning also count toward the threshold.
			totalRotateDegree += Math.abs(deltaDegree);
			if (!rotationBegan && totalRotateDegree > ROTATION_THRESHOLD) {
				listener.onRotationBegin(this);
				rotationBegan = true;
			}

			if (rotationBegan) {
				listener.onRotation(this);
			}

			// The current positions become the reference for the next move, so each deltaDegree
			// covers one event only.
			endX = nfX;
			endY = nfY;
			startX = nsX;
			startY = nsY;

			break;

		}

		case MotionEvent.ACTION_UP:
			pointId1 = INVALID_POINTER_ID;
			totalRotateDegree = 0;
			if (rotationBegan) {
				rotationBegan = false;
				listener.onRotationEnd(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Any non-final finger lifting clears the second pointer, so moves are not measured
			// until a pointer goes down at index 1 again.
			pointId2 = INVALID_POINTER_ID;
			totalRotateDegree = 0;
			if (rotationBegan) {
				rotationBegan = false;
				listener.onRotationEnd(this);
			}

			break;

		default:
			break;
		}

		// Always returns false, leaving the event unconsumed.
		return false;
	}

	public interface OnRotationGestureListener {
		public boolean onRotation(RotationGestureDetector rotationDetector);

		public boolean onRotationBegin(RotationGestureDetector rotationDetector);

		public void onRotationEnd(RotationGestureDetector rotationDetector);
	}
}
