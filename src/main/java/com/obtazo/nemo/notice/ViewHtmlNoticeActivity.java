/*
 * Screen that shows an HTML notice in one fragment, ViewHtmlNoticeFragment, under the HTML notice
 * title. createIntent stores the notice id as a long extra, and the fragment reads it under the
 * same key.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class ViewHtmlNoticeActivity extends SingleFragmentActivity {

  /**
   * Package-private key shared with ViewHtmlNoticeFragment, which reads the id with it.
   */
  static final String HTML_NOTICE_ID = "HTML_NOTICE_ID";

  public static Intent createIntent(Context context, long htmlNoticeId) {
    Intent rtn = new Intent(context, ViewHtmlNoticeActivity.class);
    rtn.putExtra(HTML_NOTICE_ID, htmlNoticeId);
    return rtn;
  }

  @Override
  protected int getTitleId() {
    return R.string.notice_html_title;
  }

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return ViewHtmlNoticeFragment.class;
  }

}
