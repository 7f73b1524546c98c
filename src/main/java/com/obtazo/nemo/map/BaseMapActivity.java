/*
 * Base class for the map screens built on the Maps v1 MapActivity. It creates a BaseActivityHelper
 * in onCreate and calls it around every lifecycle step. Subclasses do their own setup and resume
 * work in onMapActivityCreate and onMapActivityResume. onCreate and onResume are final so that the
 * helper calls always surround the subclass code in a fixed order.
 */
package com.obtazo.nemo.map;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.obtazo.nemo.BaseActivityHelper;

/**
 * Base of the map screens: runs the common activity helper around the Maps v1 activity and hands
 * creation and resume to the subclass, which sets up mapView and mapController.
 */
public abstract class BaseMapActivity extends MapActivity {

  /**
   * Protected, so subclasses assign it in onMapActivityCreate. The base class itself never reads
   * it.
   */
  protected MapView mapView;
  protected MapController mapController;
  /**
   * Created in onCreate. Every lifecycle override below depends on it being set first.
   */
  private BaseActivityHelper helper;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    helper = new BaseActivityHelper(this);
    // The helper's setup runs before the subclass's, and onCreateFinished runs only after the
    // subclass has built its views.
    helper.onCreate();
    onMapActivityCreate(savedInstanceState);
    helper.onCreateFinished();
  }

  protected abstract void onMapActivityCreate(Bundle savedInstanceState);

  @Override
  protected final void onResume() {
    super.onResume();
    // The helper resumes before the subclass's resume code runs.
    helper.onResume();
    onMapActivityResume();
  }

  protected abstract void onMapActivityResume();

  @Override
  protected void onStart() {
    super.onStart();
    helper.onStart();
  }

  @Override
  protected void onPause() {
    // On the way down the helper goes first, before the framework's own pause, stop or destroy.
    // This mirrors the way up, where super runs first.
    helper.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    helper.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    helper.onDestroy();
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    return helper.onCreateDialog(id);
  }

  /**
   * MapActivity requires this answer. These screens never draw route information.
   */
  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }
}
