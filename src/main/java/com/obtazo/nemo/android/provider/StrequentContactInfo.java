/*
 * Holds one contact's name, photo id and lookup key, plus a list of (label, number) pairs that
 * starts empty and grows with each addNumber call.
 */
package com.obtazo.nemo.android.provider;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class StrequentContactInfo {
	final List<Pair<String, String>> numbers;
	final String name;
	final long photoId;
	final String lookupKey;

	public StrequentContactInfo(String name, long photoId, String lookupKey) {
		this.name = name;
		this.photoId = photoId;
		this.lookupKey = lookupKey;
		this.numbers = new ArrayList<Pair<String, String>>();
	}

	public void addNumber(String label, String number) {
		this.numbers.add(new Pair<String, String>(label, number));
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, so changes made by callers show up in this object and in hasNumber.
	 */
	public List<Pair<String, String>> getNumbers() {
		return numbers;
	}

	/**
	 * Joins each pair's label and number with one space, so label "Mobile" and number "123" give
	 * "Mobile 123". A null label or number appears as the text "null".
	 */
	public String[] getNumberArray() {
		String[] array = new String[numbers.size()];
		for (int i = 0; i < numbers.size(); i++) {
			array[i] = numbers.get(i).first + " " + numbers.get(i).second;
		}
		return array;
	}

	public long getPhotoId() {
		return photoId;
	}

	public boolean hasNumber() {
		return !numbers.isEmpty();
	}
}
