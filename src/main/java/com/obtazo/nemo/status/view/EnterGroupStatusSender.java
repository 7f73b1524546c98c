/*
 * Sends an enter-group status to a chat group topic through the chatting manager, at most once
 * every 30 seconds for each topic. One lazily created instance keeps a small map from topic to
 * last send time, and that map both gates each send and records it.
 */
package com.obtazo.nemo.status.view;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.status.model.EnterGroupStatus;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnterGroupStatusSender {
  private static final long SEND_ENTER_GROUP_STATUS_INTERVAL = 30000l;
  /**
   * Keeps insertion order and drops the oldest inserted topic once more than 20 are held. A
   * dropped topic counts as never sent, so its next call sends at once.
   */
  private final Map<String, Long> recentSentChatGroupTopics = new LinkedHashMap<String, Long>() {
    private static final long serialVersionUID = 1l;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
      return size() > 20;
    }

  };

  public static EnterGroupStatusSender getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    public static EnterGroupStatusSender INSTANCE = new EnterGroupStatusSender();
  }

  private EnterGroupStatusSender(){

  }

  public void send(String chatGroupTopic) {
    EnterGroupStatus enterGroupStatus = new EnterGroupStatus();
    Long insertTime = recentSentChatGroupTopics.get(chatGroupTopic);
    if (insertTime != null) {
      if (System.currentTimeMillis() - insertTime >= SEND_ENTER_GROUP_STATUS_INTERVAL) {
        NemoManagers.chattingManager.sendChatStatus(chatGroupTopic, enterGroupStatus);
      } else {
        return;
      }
    } else {
      NemoManagers.chattingManager.sendChatStatus(chatGroupTopic, enterGroupStatus);
    }
    recentSentChatGroupTopics.put(chatGroupTopic, System.currentTimeMillis());
  }

}
