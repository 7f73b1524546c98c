/*
 * Stand-in for the Aviary photo editor's activity (discontinued SDK): returns the picture it was
 * given, copied unchanged to the "output" Uri, with "bitmap-changed" false.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes at once without showing any editing screen, unlike Aviary's editor, which lets the user
 * edit the photo before it returns.
 */
public class FeatherActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri input = getIntent().getData();
    Uri output = getIntent().getParcelableExtra("output");
    try {
      if (output != null && !output.equals(input)) {
        copy(input, output);
      }
      setResult(RESULT_OK, new Intent().setData(output != null ? output : input).putExtra("bitmap-changed", false));
    } catch (IOException | RuntimeException e) {
      Log.w("FeatherActivity", "could not copy " + input, e);
      setResult(RESULT_CANCELED);
    }
    finish();
  }

  private void copy(Uri from, Uri to) throws IOException {
    try (InputStream in = getContentResolver().openInputStream(from);
         OutputStream out = getContentResolver().openOutputStream(to)) {
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
    }
  }
}
