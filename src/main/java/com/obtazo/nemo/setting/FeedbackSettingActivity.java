package com.obtazo.nemo.setting;

import android.os.Bundle;

import com.obtazo.nemo.R;

/**
 * Settings screen whose entries all come from the activity_feedback_setting XML.
 */
public class FeedbackSettingActivity extends BaseSettingActivity {

  @Override
  protected void onSettingCreate(Bundle savedInstanceState) {
    getSupportActionBar().setTitle(getString(R.string.feedback_setting_title));
    addPreferencesFromResource(R.xml.activity_feedback_setting);
  }
}
