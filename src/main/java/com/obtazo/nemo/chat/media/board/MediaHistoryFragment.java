/*
 * Hosts one media tab of the share board: it picks the adapter for the tab passed in its
 * arguments, attaches it to a list, and loads messages page by page. A page load starts whenever
 * the last list row becomes visible. It runs off the main thread, querying the message table or
 * the archive according to the adapter's state, and hands the result to adapter.add on completion.
 * A broadcast receiver redraws the list when a media transfer event arrives, and it is
 * unregistered and any pending load cancelled when the fragment is destroyed.
 */
package com.obtazo.nemo.chat.media.board;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;

public class MediaHistoryFragment extends BaseFragment {
  /**
   * Page size for every query. The adapter compares each returned page against it to detect the
   * end of a source.
   */
  public static final int PAGE = 50;
  private static final int COLUMN_WIDTH_DP = 80;

  private ChatGroup chatGroup;
  AbstractMediaHistoryAdapter adapter;
  DownloadedReceiver receiver;

  private AsyncTask<Void, Void, List<AbstractMediaMessage>> loadingTask;

  class DownloadedReceiver extends BroadcastReceiver {
    public DownloadedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // A transfer event only triggers a redraw, so each row re-reads its messages' current state.
      if ("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT".equals(intent.getAction())) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  public void registerAction() {
    // The null check keeps a second call from registering the receiver twice.
    if (receiver == null) {
      receiver = new DownloadedReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT");
      getActivity().registerReceiver(receiver, filter);
    }
  }

  public void unregisterAction() {
    if (receiver != null) {
      getActivity().unregisterReceiver(receiver);
      receiver = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View completeView = inflater.inflate(R.layout.view_show_chat_group_shared_pictures, container, false);
    final ListView historyListView = (ListView) completeView.findViewById(R.id.showSharedPicsListView);

    int width = NemoUIs.getScreenWidth(getActivity());
    float density = getResources().getDisplayMetrics().density;
    // Pixel width divided by density gives the width in dp. For example, 1080 px at density 3.0 is
    // 360 dp, and 360 / 80 gives 4 columns.
    int numUnits = (int) (width / density);
    MediaShareBoardActivity.MediaTab tabId = (MediaShareBoardActivity.MediaTab) getArguments().getSerializable("KEY_TAB_ID");

    switch (tabId) {
    case PHOTO:
      adapter = new PictureHistoryAdapter((MediaShareBoardActivity) getActivity(), numUnits / COLUMN_WIDTH_DP,
          ImageLoader.createImageLoader((BaseFragmentActivity) getActivity()));
      break;
    case PAINT:
      adapter = new PaintHistoryAdapter((MediaShareBoardActivity) getActivity(), numUnits / COLUMN_WIDTH_DP,
          ImageLoader.createImageLoader((BaseFragmentActivity) getActivity()));
      break;
    case MUSIC:
      adapter = new AudioHistoryAdapter((MediaShareBoardActivity) getActivity(),
          ImageLoader.createImageLoader((BaseFragmentActivity) getActivity()));
      break;
    case VIDEO:
      adapter = new VideoHistoryAdapter((MediaShareBoardActivity) getActivity(), numUnits / COLUMN_WIDTH_DP,
          ImageLoader.createImageLoader((BaseFragmentActivity) getActivity()));
      break;
    case VOICE:
      adapter = new VoiceHistoryAdapter((MediaShareBoardActivity) getActivity(),
          ImageLoader.createImageLoader((BaseFragmentActivity) getActivity()));

    }

    chatGroup = (ChatGroup) getArguments().getSerializable("KEY_CHAT_GROUP_TOPIC");

    initBoard(historyListView);
    registerAction();
    return completeView;
  }

  private void initBoard(final ListView historyListView) {
    historyListView.setFocusable(false);
    historyListView.setAdapter(adapter);
    historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The scroll listener starts a load only when the last row is visible. The three title
        // rows of an empty adapter fit on screen, so the same check also fetches the first page.
        if (view.getLastVisiblePosition() == view.getCount() - 1) {
          loadMedia();
        }
      }
    });

  }

  private void loadMedia() {
    final String type = adapter.getMessageType().getSimpleName();
    // Once both sources are used up, scrolling to the end does nothing.
    if (adapter.getState() == AbstractMediaHistoryAdapter.State.DONE) {
      return;
    }
    // A load already running keeps this check from starting a second one, so pages are not fetched
    // twice with the same offset.
    if (loadingTask == null) {
      loadingTask = new AsyncTask<Void, Void, List<AbstractMediaMessage>>() {

        @Override
        protected List<AbstractMediaMessage> doInBackground(Void... arg0) {
          // The query follows the adapter's state: the message table in MESSAGES, the archive in
          // ARCHIVED, and an empty list otherwise. The offset comes from getOffset.
          return adapter.getState() == AbstractMediaHistoryAdapter.State.MESSAGES ? NemoManagers.chattingManager.listAllMessagesByType(
              chatGroup.getTopic(), type, adapter.getOffset(), PAGE) : adapter.getState() == AbstractMediaHistoryAdapter.State.ARCHIVED ? NemoManagers.chattingManager
              .listAllArchivedMessagesByType(chatGroup.getTopic(), type, adapter.getOffset(), PAGE) : new ArrayList<AbstractMediaMessage>();
        }

        @Override
        protected void onPostExecute(List<AbstractMediaMessage> result) {
          adapter.add(result);
          // Clearing the task after the page is added lets the next scroll to the end fetch the
          // following page.
          loadingTask = null;
        }
      };
      loadingTask.execute();
    }
  }

  @Override
  public void onDestroy() {
    unregisterAction();
    if (loadingTask != null) {
      // A cancelled AsyncTask does not run onPostExecute, so no page is added after the fragment
      // is destroyed.
      loadingTask.cancel(true);
    }
    super.onDestroy();
  }
}
