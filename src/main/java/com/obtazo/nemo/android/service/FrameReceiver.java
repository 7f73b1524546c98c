/*
 * Keeps a map from frame class to listener lists, guarded by the instance lock for adding,
 * removing, clearing and lookup. onReceiveFrame copies the matching list under the lock and calls
 * the listeners outside it, so a listener may add or remove listeners while a frame is being
 * delivered without a ConcurrentModificationException; such changes apply from the next frame.
 * Lookup uses frame.getClass(), so a listener registered for a supertype or interface gets no
 * frames of its subclasses.
 */
package com.obtazo.nemo.android.service;

import com.obtazo.nemo.client.ReceiveDataListener;
import com.obtazo.nemo.endpoint.frame.IEpFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches a frame to the listeners of its exact class, in registration order. Frames nobody
 * listens for are dropped.
 */
public class FrameReceiver implements IEpFrameReceiver {

  private final Map<Class<?>, List<ReceiveDataListener<?>>> listeners =
      new HashMap<Class<?>, List<ReceiveDataListener<?>>>();

  @Override
  public synchronized <T extends IEpFrame> void addListener(Class<T> frameClass,
      ReceiveDataListener<T> listener) {
    List<ReceiveDataListener<?>> list = listeners.get(frameClass);
    if (list == null) {
      list = new ArrayList<ReceiveDataListener<?>>();
      listeners.put(frameClass, list);
    }
    // Adding the same listener twice for one class keeps a single entry, so it is called once per
    // frame.
    if (!list.contains(listener)) {
      list.add(listener);
    }
  }

  @Override
  public synchronized <T extends IEpFrame> void removeListener(Class<T> frameClass,
      ReceiveDataListener<T> listener) {
    List<ReceiveDataListener<?>> list = listeners.get(frameClass);
    if (list != null) {
      // An emptied list stays in the map; dispatch then just copies an empty list.
      list.remove(listener);
    }
  }

  @Override
  public synchronized void clearAllListeners() {
    listeners.clear();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onReceiveFrame(IEpFrame frame) {
    List<ReceiveDataListener<?>> copy;
    synchronized (this) {
      List<ReceiveDataListener<?>> list = listeners.get(frame.getClass());
      if (list == null) {
        return;
      }
      copy = new ArrayList<ReceiveDataListener<?>>(list);
    }
    // The unchecked cast holds because addListener files a ReceiveDataListener<T> only under
    // Class<T>, and the lookup key is the frame's own class.
    for (ReceiveDataListener<?> listener : copy) {
      ((ReceiveDataListener<IEpFrame>) listener).onReceive(frame);
    }
  }
}
