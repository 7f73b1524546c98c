/*
 * Declares a generic callback that receives one property value of type T.
 */
package com.obtazo.nemo.chat.paint;

interface OnPropertyListener<T> {

	public void onProperty(T value);

}
