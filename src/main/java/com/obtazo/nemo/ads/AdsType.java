/*
 * Names two ad kinds, NATIVE and OYSTER, as plain constants with no data.
 */
package com.obtazo.nemo.ads;

public enum AdsType {
    NATIVE,
    OYSTER
}
