/*
 * Screen that shows a version notice in one fragment, ViewVersionNoticeFragment, under the version
 * notice title. createIntent stores the notice id as a long extra, and the fragment reads it under
 * the same key.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class ViewVersionNoticeActivity extends SingleFragmentActivity {

  /**
   * Package-private key shared with ViewVersionNoticeFragment, which reads the id with it.
   */
  static final String VERSION_NOTICE_ID = "VERSION_NOTICE_ID";

  public static Intent createIntent(Context context, long versionNoticeId) {
    Intent rtn = new Intent(context, ViewVersionNoticeActivity.class);
    rtn.putExtra(VERSION_NOTICE_ID, versionNoticeId);
    return rtn;
  }

  @Override
  protected int getTitleId() {
    return R.string.notice_version_title;
  }

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return ViewVersionNoticeFragment.class;
  }

}
