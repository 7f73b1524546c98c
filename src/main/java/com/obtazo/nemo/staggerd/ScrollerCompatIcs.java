/*
 * Returns the given Scroller's current velocity by calling its own getCurrVelocity.
 */
package com.obtazo.nemo.staggerd;

import android.widget.Scroller;

class ScrollerCompatIcs {
    public static float getCurrVelocity(Scroller scroller) {
        return scroller.getCurrVelocity();
    }
}
