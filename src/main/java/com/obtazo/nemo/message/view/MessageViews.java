package com.obtazo.nemo.message.view;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.FriendManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MessageViews {

	private static class Range {

		public final int start;

		public final int end;

		private Range(final int start, final int end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Recolors every nickname in the message, the user's own first and then each friend's in the
	 * topic. A blank topic leaves the message untouched.
	 */
	public static void setNicknameHighlight(Spannable message, String topic, FriendManager friendManager) {
		if (!StringUtils.isBlank(topic)) {
			List<String> nicknameInTopic = friendManager.listFriendsNicknameInTopic(topic);
			String myNickname = NemoManagers.pref.getNickname();
			String spannableString = message.toString();
			// Old color spans are removed first so repeated calls do not stack highlights.
			ForegroundColorSpan[] spans = message.getSpans(0, message.length() - 1, ForegroundColorSpan.class);
			for (ForegroundColorSpan span : spans) {
				message.removeSpan(span);
			}
			setNicknameHighlight(message, myNickname, spannableString);
			for (String nickname : nicknameInTopic) {
				setNicknameHighlight(message, nickname, spannableString);
			}
		}
	}

	private static void setNicknameHighlight(Spannable message, String searchString,
			String spannableString) {
		if (message == null || StringUtils.isBlank(searchString) || StringUtils.isBlank(spannableString)) {
			return;
		}
		ImageSpan[] imgSpans = message.getSpans(0, message.length() - 1, ImageSpan.class);
		int lastEnd = 0;
		// Builds the text ranges between image spans so a nickname is never matched across an
		// image. For example, length 10 with an image at 3..4 gives [0,3) and [4,10).
		List<Range> range = new ArrayList<Range>();
		if (imgSpans.length == 0) {
			range.add(new Range(0, message.length()));
		} else {
			for (ImageSpan imgSpan : imgSpans) {
				int start = message.getSpanStart(imgSpan);
				int end = message.getSpanEnd(imgSpan);
				if (lastEnd < start) {
					range.add(new Range(lastEnd, start));
				}
				lastEnd = end;
			}
			if (lastEnd < message.length()) {
				range.add(new Range(lastEnd, message.length()));
			}
		}
		for (Range r : range) {
			int offset = spannableString.indexOf(searchString, r.start);
			int end = 0;
			while (offset != -1) {
				end = offset + searchString.length();
				// A match running past the range end stops the search in that range.
				if (end > r.end) {
					break;
				}
				message.setSpan(new ForegroundColorSpan(0xFF9A7F00), offset, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				offset = spannableString.indexOf(searchString, end);
			}
		}
	}

	private MessageViews() {
		
	}

}
