/*
 * Callback that hands the clicked item of type T to the listener.
 */
package com.obtazo.nemo.forum;

public interface OnClickListener<T> {
  public void onClick(T item);
}
