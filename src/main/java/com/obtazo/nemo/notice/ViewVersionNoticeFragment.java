/*
 * Shows the HTML content of one version notice in a WebView. It reads the notice id from its
 * arguments and looks the notice up in the shared notice manager. It loads the content only when
 * the result is a VersionNotice; otherwise the WebView gets no content.
 */
package com.obtazo.nemo.notice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

public class ViewVersionNoticeFragment extends BaseFragment {

  protected static long getNoticeId(final Bundle args) {
    // A missing key yields 0, the default of Bundle.getLong.
    return args.getLong(ViewVersionNoticeActivity.VERSION_NOTICE_ID);
  }

  private WebView noticeWebView;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // Reuses the HTML notice layout, so the WebView is found under the htmlNoticeWebView id.
    View view = inflater.inflate(R.layout.fragment_view_html_notice, container, false);

    long noticeId = getNoticeId(getArguments());

    BaseNotice notice = NemoManagers.noticeManager.findById(noticeId);

    noticeWebView = (WebView) view.findViewById(R.id.htmlNoticeWebView);

    if (notice instanceof VersionNotice) {
      // Empty base URL and history URL; the content is passed as UTF-8 text/html.
      noticeWebView.loadDataWithBaseURL("", ((VersionNotice) notice).getHtmlContent(), "text/html",
          "UTF-8", "");
    }
    return view;
  }
}
