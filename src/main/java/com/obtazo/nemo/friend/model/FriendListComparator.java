/*
 * Orders accounts for the friend list. Empty screen names go last, then null friend states go
 * last, then accounts sort by state and name.
 */
package com.obtazo.nemo.friend.model;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public final class FriendListComparator implements Comparator<Account> {

    @Override
    public int compare(Account a, Account b) {
        if (a == b || a.equals(b))
            return 0;

        // Empty screen names sink to the end, and two such accounts tie whatever their state.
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
        
        // Within one state, names starting with '[' go after the rest and tie with each other.
        // Among FRIEND accounts new friends lead, and everything else falls back to
        // case-insensitive name order.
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
            // Across different states WAIT_CONFIRM comes first and WAIT_ACCEPT last, checked in
            // that order, so a WAIT_CONFIRM against WAIT_ACCEPT pair returns -1. Any other pair of
            // states is ordered by name.
            if (Account.FriendState.WAIT_CONFIRM.equals(a.getFriendState())) {
                return -1;
            }
            if (Account.FriendState.WAIT_CONFIRM.equals(b.getFriendState())) {
                return 1;
            }
            if (Account.FriendState.WAIT_ACCEPT.equals(a.getFriendState())) {
                return 1;
            } 
            if (Account.FriendState.WAIT_ACCEPT.equals(b.getFriendState())) {
                return -1;
            }
            return an.compareToIgnoreCase(bn);
        }
    }
}
