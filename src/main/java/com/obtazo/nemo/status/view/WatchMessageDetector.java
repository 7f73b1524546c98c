/*
 * Finds the picture or paint message view nearest the vertical middle of a chat list. After a 1.5
 * second pause it reports a watch status for that message to the group topic. Each new detection
 * first cancels any pending report, so a report is sent only if no newer detection starts within
 * that pause. Sent statuses are kept with their send time in a map of at most 20 entries, and the
 * same status is not sent again within five minutes.
 */
package com.obtazo.nemo.status.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.view.PaintMessageOtherView;
import com.obtazo.nemo.message.view.PaintMessageSelfView;
import com.obtazo.nemo.message.view.PictureMessageOtherBigView;
import com.obtazo.nemo.message.view.PictureMessageSelfBigView;
import com.obtazo.nemo.status.model.WatchMessageStatus;

import java.util.LinkedHashMap;
import java.util.Map;

public class WatchMessageDetector {

  public static WatchMessageDetector getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    public static WatchMessageDetector INSTANCE = new WatchMessageDetector();
  }

  /**
   * The oldest inserted entry is dropped once the size exceeds 20. Lookups rely on how
   * WatchMessageStatus defines equality.
   */
  private final Map<WatchMessageStatus, Long> recentSentStatus = new LinkedHashMap<WatchMessageStatus, Long>() {

    private static final long serialVersionUID = 1l;

    @Override
    protected boolean removeEldestEntry(Map.Entry<WatchMessageStatus, Long> eldest) {
      return size() > 20;
    }

  };
  /**
   * Bound to the main looper, so the delayed report and its map update run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private Runnable delaySendStatus;

  private WatchMessageDetector(){

  }

  public void cancelDetect() {
    if (delaySendStatus != null) {
      handler.removeCallbacks(delaySendStatus);
      delaySendStatus = null;
    }
  }

  public void startDetect(AbsListView listview, final ChatGroup chatGroup) {
    cancelDetect();
    // The height is divided as an integer before widening, so a list 1001 pixels tall gives 500.
    float middleY = listview.getHeight() / 2;
    float delta = Float.MAX_VALUE;
    View foundItemView = null;
    for (int i = 0; i < listview.getChildCount(); i++) {
      View itemView = listview.getChildAt(i);
      if (itemView instanceof PictureMessageSelfBigView || itemView instanceof PictureMessageOtherBigView ||
          itemView instanceof PaintMessageSelfView || itemView instanceof PaintMessageOtherView) {
        float itemMiddleY = itemView.getTop() + itemView.getHeight() / 2;
        float currentDelta = Math.abs(itemMiddleY - middleY);
        if (currentDelta < delta) {
          // The item must also straddle the middle line, strictly between its top and bottom.
          // Example: with the middle at 500, an item with top 400 and height 300 has its centre at
          // 550 and a delta of 50, and it is taken if no closer straddling item was seen.
          if (middleY > itemView.getTop() && middleY < itemView.getBottom()) {
            delta = currentDelta;
            foundItemView = itemView;
          }
        }
      }
    }

    if (foundItemView != null) {
      int positionForView = listview.getPositionForView(foundItemView);
      // Guards the item read against a position at or beyond the adapter count.
      if (listview.getCount() > positionForView) {
        IDomainMessage message = (IDomainMessage) listview.getItemAtPosition(positionForView);
        final WatchMessageStatus watchMessageStatus;
        if (Constants.SERVER_TYPE == ServerType.PRODUCTION) {
          watchMessageStatus = WatchMessageStatus.byManual(message.getMessageId());
        } else {
          watchMessageStatus = WatchMessageStatus.byDetect(message.getMessageId());
        }
        Long insertTime = recentSentStatus.get(watchMessageStatus);
        // 300000 ms is five minutes. A status never sent, or sent at least that long ago, is
        // scheduled again.
        if (insertTime == null || System.currentTimeMillis() - insertTime >= 300000l) {
          delaySendStatus = new Runnable() {
            @Override
            public void run() {
              NemoManagers.chattingManager.sendChatStatus(chatGroup.getTopic(), watchMessageStatus);
              recentSentStatus.put(watchMessageStatus, System.currentTimeMillis());
            }
          };
          handler.postDelayed(delaySendStatus, 1500l);
        }
      }
    }
  }

}
