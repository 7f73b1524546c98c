/*
 * Callback that receives one frame of a chosen IEpFrame subtype.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.endpoint.frame.IEpFrame;

public abstract interface ReceiveDataListener<T extends IEpFrame> {
  public abstract void onReceive(T frame);
}
