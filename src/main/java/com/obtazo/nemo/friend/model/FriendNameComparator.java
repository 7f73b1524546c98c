/*
 * Orders accounts by screen name alone, ignoring case. Empty names go last, then names starting
 * with '[' go after the others, and two names within either group compare equal.
 */
package com.obtazo.nemo.friend.model;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public final class FriendNameComparator implements Comparator<Account> {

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

        
        String an = a.getScreenName();
        String bn = b.getScreenName();
        
        // For example "[x]" sorts after "zed", while "[a]" and "[b]" tie.
        if (an.startsWith("[") && bn.startsWith("["))
            return 0;
        if (an.startsWith("["))
            return 1;
        if (bn.startsWith("["))
            return -1;
        
        return an.compareToIgnoreCase(bn);
    }
}
