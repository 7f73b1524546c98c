/*
 * Shows the feedback settings screen: the activity titles its action bar, and its nested fragment
 * inflates preferences from an XML resource into the fragment container.
 */
package com.obtazo.nemo.setting;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.obtazo.nemo.R;

public class FeedbackSettingActivity extends BaseSettingActivity {

  @Override
  protected void onSettingCreate(Bundle savedInstanceState) {
    getSupportActionBar().setTitle(getString(R.string.feedback_setting_title));
    // Only on first creation; after recreation the fragment manager restores the existing
    // fragment, so adding again would stack a duplicate.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new FeedbackSettingFragment()).commit();
    }
  }

  public static class FeedbackSettingFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.activity_feedback_setting);
    }
  }
}
