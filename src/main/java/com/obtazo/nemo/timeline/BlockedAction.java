/*
 * Fills the action area of a blocked account's timeline with one message naming that account,
 * built once when it is created through add.
 */
package com.obtazo.nemo.timeline;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;

/**
 * Handle block timeline action
 *   
 */
class BlockedAction extends TimelineAction {
    public static BlockedAction add(ActionViewHolder actionViewHolder, Account friend) {
        BlockedAction action = new BlockedAction(actionViewHolder);
        action.init(friend);
        return action;
    }
    
    private BlockedAction(ActionViewHolder actionViewHolder) {
        super(actionViewHolder);
    }
    
    private BlockedAction init(Account friend) {
        // No buttons are set, so the button row keeps whatever visibility the layout gives it.
        setMessage(R.string.the_user_is_blocked, friend.getName());
        return this;
    }
}
