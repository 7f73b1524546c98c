package com.obtazo.nemo.ads;

import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.model.ads.IAdItemDto;
import com.obtazo.nemo.notice.NoticeListAdapter;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

/**
 * Shows the stored ad items as the header of the notice list. Only ad items of a kind this client
 * knows are stored as such (see AdsManager.listAdItems); without any, the list has no header.
 */
public class AdItemController {

  private final FragmentActivity activity;

  private final ImageLoader imageLoader;

  private NoticeListAdapter adapter;

  public AdItemController(FragmentActivity activity, ImageLoader imageLoader) {
    this.activity = activity;
    this.imageLoader = imageLoader;
  }

  public void showAdsInHeader(NoticeListAdapter adapter) {
    this.adapter = adapter;
    refresh();
  }

  public void refresh() {
    if (adapter == null) {
      return;
    }
    List<IAdItemDto> adItems = NemoManagers.adsManager.listAdItems();
    if (adItems.isEmpty()) {
      adapter.setHeader(null);
      return;
    }
    LinearLayout header = new LinearLayout(activity);
    header.setOrientation(LinearLayout.VERTICAL);
    adapter.setHeader(header);
  }
}
