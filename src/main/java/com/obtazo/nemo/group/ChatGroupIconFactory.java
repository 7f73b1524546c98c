/*
 * Chooses which loadable image stands for a chat group. A one-to-one group shows its first
 * member's account icon. An empty group that is not a robot gets a fixed placeholder drawable.
 * Every other group gets a ChatGroupIcon.
 */
package com.obtazo.nemo.group;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.view.ResourceDrawable;
import com.obtazo.nemo.util.LoadableImage;

public class ChatGroupIconFactory {
  
  public static LoadableImage create(ChatGroup chatGroup, int widthInDp, int heightInDp) {
    LoadableImage icon;
    // getMembers().get(0) needs a one-to-one group to hold at least one member, or the call
    // throws.
    if (chatGroup.isOneToOne()) {
      Account friend = chatGroup.getMembers().get(0);
      icon = AccountIconFactory.create(friend, widthInDp, heightInDp);
    } else {
      // group
      if(chatGroup.isEmpty() && !chatGroup.isRobot()) {
        icon = new ResourceDrawable(R.drawable.default_empty_chat_group_icon, widthInDp, heightInDp);
        
      } else {
        icon = new ChatGroupIcon(chatGroup, widthInDp, heightInDp);
      }
    }
    
    return icon;
  }
  
}
