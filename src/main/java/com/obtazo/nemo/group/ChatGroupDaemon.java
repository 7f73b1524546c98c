/*
 * Forwards deletion of the one-to-one chat group with a given friend to the shared chat group
 * manager, keeping the Context it was built with.
 */
package com.obtazo.nemo.group;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.Account;

public class ChatGroupDaemon {
  
  @SuppressWarnings("unused")
  private final Context context;

  public ChatGroupDaemon(Context context) {
    this.context = context;
  }

  public void deleteOneToOneChatGroup(Account friend) {
    NemoManagers.chatGroupManager.deleteOneToOneChatGroup(friend);
  }
  
}
