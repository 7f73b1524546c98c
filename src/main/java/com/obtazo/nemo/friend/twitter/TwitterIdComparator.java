package com.obtazo.nemo.friend.twitter;

import java.util.Comparator;

/**
 * Ids of users with an account of the app first, then ascending by id.
 */
public class TwitterIdComparator implements Comparator<TwitterId> {

	@Override
	public int compare(TwitterId lhs, TwitterId rhs) {
		if (lhs.hasCubieAccount() != rhs.hasCubieAccount()) {
			return lhs.hasCubieAccount() ? -1 : 1;
		}
		return lhs.getTwitterId() < rhs.getTwitterId() ? -1 : (lhs.getTwitterId() == rhs.getTwitterId() ? 0 : 1);
	}
}
