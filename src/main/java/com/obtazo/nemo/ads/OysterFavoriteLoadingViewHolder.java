/*
 * Declares an empty class with no fields or methods.
 */
package com.obtazo.nemo.ads;

public class OysterFavoriteLoadingViewHolder {
}
