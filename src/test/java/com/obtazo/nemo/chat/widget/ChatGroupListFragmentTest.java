/*
 * Checks the home screen's chats tab with a one-to-one chat and a group chat created from a second
 * device. Each chat gets a message, and the test waits for both rows to appear. A query then
 * narrows the list. Clicks on the group row's icon and on the row itself start the group info
 * screen and the chat screen. chatsTab picks the tab's fragment out of the activity, and rowOf
 * finds a row by the topic of the ChatGroup it is tagged with.
 */
package com.obtazo.nemo.chat.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.group.ChatGroupInfoActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupListFragmentTest {

  @Test
  public void chatsTabFindsAGroupShowsItsInfoAndOpensIt() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      final String oneToOne = FriendChat.with(bob);
      // The server call returns a map, and the new group's topic is read from its topic key.
      @SuppressWarnings("unchecked")
      final String group = (String) ((Map<String, Object>) bob.rpc("chatGroupService.createChatGroup", bob.uid, "Trip",
          Arrays.asList(NemoManagers.pref.getUid()))).get("topic");
      bob.sendText(oneToOne, "hi Alice");
      bob.sendText(group, "hi all");
      Background.until(() -> NemoManagers.chatGroupManager.findChatGroupByTopic(group) != null);
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
          RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.CHATS)).setup().get();
      final RecyclerView chats = (RecyclerView) home.findViewById(R.id.chatGroupList);
      Background.until(() -> rowOf(chats, oneToOne) != null && rowOf(chats, group) != null);
      chatsTab(home).onQueryTextChange("tri");
      // The query matches the start of the group's name, so only its row is expected to remain of
      // the two.
      assertEquals(1, chats.getAdapter().getItemCount());
      View trip = rowOf(chats, group);
      trip.findViewById(R.id.itemFriendIconImageView).performClick();
      Intent info = shadowOf(home).getNextStartedActivity();
      assertEquals(ChatGroupInfoActivity.class.getName(), info.getComponent().getClassName());
      trip.performClick();
      Intent chat = shadowOf(home).getNextStartedActivity();
      assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
      assertEquals(group, chat.getStringExtra("CHAT_GROUP_TOPIC"));
    }
  }

  private static ChatGroupListFragment chatsTab(HomeActivity home) {
    for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof ChatGroupListFragment) {
        return (ChatGroupListFragment) fragment;
      }
    }
    throw new AssertionError("no chats tab");
  }

  private static View rowOf(RecyclerView list, String topic) {
    // A RecyclerView only creates child views when it is laid out. Each lookup therefore forces a
    // measure and a layout into a 480 by 4000 pixel box before reading the children. Without this
    // step the child count would stay at zero.
    list.measure(0, 0);
    list.layout(0, 0, 480, 4000);
    for (int i = 0; i < list.getChildCount(); i++) {
      Object tag = list.getChildAt(i).getTag();
      if (tag instanceof ChatGroup && topic.equals(((ChatGroup) tag).getTopic())) {
        return list.getChildAt(i);
      }
    }
    return null;
  }
}
