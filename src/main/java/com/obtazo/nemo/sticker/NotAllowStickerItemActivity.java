/*
 * Shows a fixed notice screen whose only action, the check button, closes it.
 */
package com.obtazo.nemo.sticker;

import android.os.Bundle;
import android.view.View;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;

public class NotAllowStickerItemActivity extends BaseActivity {

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_not_allow_sticker_item);
    findViewById(R.id.checkBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
