/*
 * Reads pointer ids, indices and coordinates from a MotionEvent, using the per-pointer methods
 * when a reflection check at class load finds them and a single-pointer fallback otherwise.
 */
package com.obtazo.nemo.util;

import android.view.MotionEvent;

public class MotionEventUtils {
    /**
     * Set by the static block below from whether MotionEvent declares getPointerId(int).
     */
    public static boolean sMultiTouchApiAvailable;
    static {
        try {
            MotionEvent.class.getMethod("getPointerId", int.class);
            sMultiTouchApiAvailable = true;
        } catch (NoSuchMethodException e) {
            sMultiTouchApiAvailable = false;
        }
    }


    public static int findPointerIndex(MotionEvent ev, int pointerId) {
        // Without the multi-touch API only one pointer, id 0, exists, so it maps to index 0 and
        // any other id to -1, the usual not-found index.
        if (!sMultiTouchApiAvailable)
            return (pointerId == 0) ? 0 : -1;
        else
            return WrappedStaticMotionEvent.findPointerIndex(ev, pointerId);
    }

    public static int getPointerId(MotionEvent ev, int pointerIndex) {
        if (!sMultiTouchApiAvailable)
            return 0;
        else
            return WrappedStaticMotionEvent.getPointerId(ev, pointerIndex);
    }

    public static float getX(MotionEvent ev, int pointerIndex) {
        // The fallback ignores pointerIndex and returns the sole pointer's coordinate.
        if (!sMultiTouchApiAvailable)
            return ev.getX();
        else
            return WrappedStaticMotionEvent.getX(ev, pointerIndex);
    }

    public static float getY(MotionEvent ev, int pointerIndex) {
        if (!sMultiTouchApiAvailable)
            return ev.getY();
        else
            return WrappedStaticMotionEvent.getY(ev, pointerIndex);
    }

    /**
     * Holds every direct call to the per-pointer methods; the public methods reach it only when
     * the reflection check passed.
     */
    private static class WrappedStaticMotionEvent {
        public static int findPointerIndex(MotionEvent ev, int pointerId) {
            return ev.findPointerIndex(pointerId);
        }

        public static int getPointerId(MotionEvent ev, int pointerIndex) {
            return ev.getPointerId(pointerIndex);
        }

        public static float getX(MotionEvent ev, int pointerIndex) {
            return ev.getX(pointerIndex);
        }

        public static float getY(MotionEvent ev, int pointerIndex) {
            return ev.getY(pointerIndex);
        }
    }
}
