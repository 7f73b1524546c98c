package com.obtazo.nemo.android.service;

import com.obtazo.nemo.client.ReceiveDataListener;
import com.obtazo.nemo.endpoint.frame.IEpFrame;

/**
 * Hands each received end point frame to the listeners registered for its class.
 */
public interface IEpFrameReceiver {

  <T extends IEpFrame> void addListener(Class<T> frameClass, ReceiveDataListener<T> listener);

  <T extends IEpFrame> void removeListener(Class<T> frameClass, ReceiveDataListener<T> listener);

  void clearAllListeners();

  void onReceiveFrame(IEpFrame frame);
}
