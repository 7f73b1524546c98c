package com.obtazo.nemo.friend.twitter;

import java.util.Comparator;

/**
 * Friends with an account of the app first, then by screen name.
 */
public class TwitterFriendComparator implements Comparator<TwitterFriend> {

	@Override
	public int compare(TwitterFriend lhs, TwitterFriend rhs) {
		if (lhs.getAccount() != null && rhs.getAccount() == null) {
			return -1;
		}
		if (lhs.getAccount() == null && rhs.getAccount() != null) {
			return 1;
		}
		return lhs.getScreenName().compareToIgnoreCase(rhs.getScreenName());
	}
}
