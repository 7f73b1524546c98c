/*
 * Tests whether any list item currently on screen satisfies a predicate.
 */
package com.obtazo.nemo.util;

import android.widget.ListView;

import com.obtazo.util.Predicate;

public class ListViewUtils {

    public static boolean existInVisibleItems(ListView listView, Predicate<Object> predicate) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        // Inclusive range that stops at the first match. With no visible children the last
        // position is below the first, so the result is false.
        for (int i = firstVisible; i <= lastVisible; i++) {
            Object o = listView.getItemAtPosition(i);
            boolean exists = predicate.apply(o);
            if (exists) {
                return true;
            }
        }

        return false;
    }
}
