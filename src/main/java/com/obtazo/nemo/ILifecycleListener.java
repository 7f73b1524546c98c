package com.obtazo.nemo;

/**
 * Follows the lifecycle of the activity it is registered with.
 */
public interface ILifecycleListener {

  void onPause();

  void onResume();

  void onDestroy();
}
