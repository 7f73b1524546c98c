/*
 * Orders accounts by friend state, then name. Empty screen names and null states go last, and
 * equal states sort as in the friend-list comparator. Different states follow a fixed ranking.
 */
package com.obtazo.nemo.friend.model;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public final class FriendStateComparator implements Comparator<Account> {

    @Override
    public int compare(Account a, Account b) {
        if (a == b || a.equals(b))
            return 0;

        if (StringUtils.isEmpty(a.getScreenName()) && StringUtils.isEmpty(b.getScreenName()))
            return 0;
        if (StringUtils.isEmpty(a.getScreenName()))
            return 1;
        if (StringUtils.isEmpty(b.getScreenName()))
            return -1;

        if (a.getFriendState() == null && b.getFriendState()==null)
            return 0;
        else if (a.getFriendState() == null)
            return 1;
        else if (b.getFriendState() == null)
            return -1;
        
        String an = a.getScreenName();
        String bn = b.getScreenName();
        
        // Within one state, '['-prefixed names trail and tie, new FRIEND accounts lead, and the
        // rest sort by name ignoring case.
        if (a.getFriendState().equals(b.getFriendState())) {
            if (an.startsWith("[") && bn.startsWith("["))
                return 0;
            if (an.startsWith("["))
                return 1;
            if (bn.startsWith("["))
                return -1;
            
            if(a.getFriendState() == Account.FriendState.FRIEND) {
                // 最新加的要排在前面
                if(a.isNewFriend() && b.isNewFriend())
                    return an.compareToIgnoreCase(bn);
                if(a.isNewFriend())
                    return -1;
                if(b.isNewFriend())
                    return 1;
            }
            return an.compareToIgnoreCase(bn);
        } else {
            // Each check tests a first, then b, so the earliest matching rule wins. The ranking is
            // WAIT_CONFIRM, NONE, any other state, BLOCK, then WAIT_ACCEPT last. For example
            // WAIT_ACCEPT against BLOCK stops at the WAIT_ACCEPT check and puts BLOCK first.
            if (Account.FriendState.WAIT_CONFIRM.equals(a.getFriendState())) {
                return -1;
            }
            if (Account.FriendState.WAIT_CONFIRM.equals(b.getFriendState())) {
                return 1;
            }
            if (Account.FriendState.NONE.equals(a.getFriendState())) {
                return -1;
            }
            if (Account.FriendState.NONE.equals(b.getFriendState())) {
                return 1;
            }
            if (Account.FriendState.WAIT_ACCEPT.equals(a.getFriendState())) {
                return 1;
            } 
            if (Account.FriendState.WAIT_ACCEPT.equals(b.getFriendState())) {
                return -1;
            }
            if (Account.FriendState.BLOCK.equals(a.getFriendState())) {
                return 1;
            } 
            if (Account.FriendState.BLOCK.equals(b.getFriendState())) {
                return -1;
            }
            
            // Two different states that match none of the named ones are ordered by screen name.
            return an.compareToIgnoreCase(bn);
        }
    }
}
