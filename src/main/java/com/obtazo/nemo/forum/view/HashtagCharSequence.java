/*
 * Wraps a hashtag string as a CharSequence, sending length, charAt and subSequence to it and
 * returning it unchanged from toString and getHashtag; a null string makes each forwarded call
 * throw NullPointerException.
 */
package com.obtazo.nemo.forum.view;

import android.support.annotation.NonNull;

public class HashtagCharSequence implements CharSequence {
	private String hashtag;
	
	public HashtagCharSequence(String hashtag) {
		this.hashtag = hashtag;
	}

    @Override
    public int length() {
        return hashtag.length();
    }

    @Override
    public char charAt(int index) {
        return hashtag.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return hashtag.subSequence(start, end);
    }

    @NonNull
    @Override
    public String toString() {
        return hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }
}
