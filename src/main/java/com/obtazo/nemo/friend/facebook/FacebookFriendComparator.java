/*
 * Orders Facebook friends so those linked to an app account come first, then by fbuid within each
 * group.
 */
package com.obtazo.nemo.friend.facebook;

import java.util.Comparator;

public class FacebookFriendComparator implements Comparator<FacebookFriend> {

	@Override
	public int compare(FacebookFriend lhs, FacebookFriend rhs) {
		int result;
		if (lhs.getAccount() != null && rhs.getAccount() == null) {
			result = -1;
		} else if (lhs.getAccount() == null && rhs.getAccount() != null) {
			result = 1;
		} else {
			// Both sides have an account or neither does, so fbuid decides by plain string order;
			// for example "100" sorts before "20".
			String thisValue = lhs.getFbuid();
			String thatValue = rhs.getFbuid();
			result = thisValue.compareTo(thatValue);
		}
		return result;
	}

}
