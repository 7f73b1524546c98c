/*
 * Shows locally stored notices in a paged list that loads 100 more rows each time the list asks
 * for more, and reloads every loaded row from the start whenever a notice event arrives or the
 * fragment resumes. onCreateView builds the adapter and ad header, records the newest stored
 * notice id as read in the background, and then starts loading. loadMoreItems and update share
 * allNotices and indexOfCurrentPage, so the page counter sets both the next offset and the size of
 * a full reload. Image download broadcasts only redraw the list, and an ad image refreshes the ads
 * first.
 */
package com.obtazo.nemo.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.ads.AdItemController;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoticeListFragment extends BaseFragment {
  private AdItemController adItemController;
  private NoticeListAdapter allNoticesListAdapter;
  private List<BaseNotice> allNotices = new ArrayList<BaseNotice>();

  /**
   * Counts pages already shown, starting at 1; it is both the offset multiplier for the next extra
   * page and the row limit for a full reload.
   */
  private int indexOfCurrentPage = 1;
  private static final int NUMBER_OF_MESSAGE = 100;
  @Override
  protected BroadcastReceiver getBroadcastReceiver() {
    return receiver;
  }

  @Override
  protected List<String> getIntentFilterActions() {
    return Arrays.asList("com.obtazo.nemo.notice.model.NoticeEvent",
            "com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
  }

  public interface NoticeListCallback extends BaseFragmentCallback {
    void onNoticeClick(BaseNotice notice);
  }

  @Override
  protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
    return NoticeListCallback.class;
  }

    final IFuture<?> loadMoreItems(){
        // With page 1 the first extra fetch reads rows from offset 100 and the counter becomes 2,
        // so a later update reloads 200 rows from offset 0. An empty result leaves the list and
        // counter untouched, so the next call retries the same offset.
        int fromIndex = indexOfCurrentPage*NUMBER_OF_MESSAGE;
        List<BaseNotice> rawData= NemoManagers.noticeManager.listAllNoticesFromDb(NUMBER_OF_MESSAGE, fromIndex);
        if (!rawData.isEmpty()){
            allNotices.addAll(rawData);
            allNoticesListAdapter.reset(allNotices);
            indexOfCurrentPage++;
        }
        // The query has already run on the calling thread, so the returned future is complete when
        // the list receives it.
        return Futures.value(null);
    }
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_notice_list, container, false);
    LoadMoreRecyclerView listView = (LoadMoreRecyclerView) view.findViewById(R.id.listView);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(listView.getContext());
    listView.setLayoutManager(linearLayoutManager);
    listView.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener(){

      @Override
      public IFuture onLoadMore() {
        return loadMoreItems();
      }
    });

    // Starts empty; rows arrive through update on resume or through loadMoreItems.
    allNoticesListAdapter = new NoticeListAdapter(getActivity(), getImageLoader(), new ArrayList<BaseNotice>());
    listView.setAdapter(allNoticesListAdapter);
    listView.smoothScrollToPosition(0);

    adItemController = new AdItemController(getActivity(), getImageLoader());
    adItemController.showAdsInHeader(allNoticesListAdapter);

    // Records the newest stored notice id as read on a background thread; the list loading below
    // does not wait for it.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        long lastNoticeId = NemoManagers.noticeManager.getLastNoticeId();
        NemoManagers.pref.setLastReadNoticeId(lastNoticeId);
        return null;
      }
    }.execute();
    listView.startLoading();
    return view;
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.obtazo.nemo.notice.model.NoticeEvent".equals(intent.getAction())) {
        update();
      } else if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.STICKER_NOTICE_THUMBNAIL)) {
        // A finished sticker thumbnail download only needs a redraw, because the rows themselves
        // are unchanged.
        allNoticesListAdapter.notifyDataSetChanged();
      } else if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.AD_ITEM)) {
        adItemController.refresh();
        allNoticesListAdapter.notifyDataSetChanged();
      }
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    update();
  }

  private void update() {
      int numberOfTotalNotices = indexOfCurrentPage*NUMBER_OF_MESSAGE;
      // Replaces the list object rather than clearing it, so later loadMoreItems calls append to
      // this fresh list.
      allNotices = NemoManagers.noticeManager.listAllNoticesFromDb(numberOfTotalNotices, 0);
      allNoticesListAdapter.reset(allNotices);
  }

}
