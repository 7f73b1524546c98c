package com.obtazo.nemo;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty screen that closes at once; the developer tools open it.
 */
public class DummyActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
