/*
 * Exposes a country switch widget and its two modes: global and local.
 */
package com.obtazo.nemo.main;

import android.support.v7.widget.SwitchCompat;

public interface SwitchCountryInterface {

    enum SwitchCountryType {
        GLOBAL, LOCAL
    }

    SwitchCompat getSwitchCompat();
}
