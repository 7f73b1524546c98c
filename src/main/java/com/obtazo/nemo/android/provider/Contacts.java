/*
 * Reads the phone-number rows of the contacts provider with one fixed projection. It returns
 * either a flat list with one item per number, or a list grouped by contact lookup key. Both
 * readers go through query, which turns a SecurityException into a null cursor.
 */
package com.obtazo.nemo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obtazo.nemo.friend.model.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone address book. Without the contacts permission both lists are empty.
 */
public final class Contacts {

	/**
	 * The readers fetch columns by index, so this order must stay: 0 name, 1 number, 2 photo id, 3
	 * lookup key, 4 type, 5 label.
	 */
	private static final String[] PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID,
			Phone.LOOKUP_KEY, Phone.TYPE, Phone.LABEL };

	private Contacts() {
	}

	private static Cursor query(Context context, String sortOrder) {
		try {
			return context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null, sortOrder);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * One entry per phone number.
	 */
	public static List<ContactInfo> listContactInfos(Context context) {
		Cursor cursor = query(context, null);
		if (cursor == null) {
			return Collections.emptyList();
		}
		List<ContactInfo> result = new ArrayList<ContactInfo>();
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(1);
				// Rows without a number are skipped. Name and lookup key may still be null in the
				// rows that are kept.
				if (number != null) {
					result.add(new ContactInfo(cursor.getString(0), number, cursor.getLong(2), cursor.getString(3)));
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * One entry per contact with its numbers; starred and frequently contacted people first, then
	 * by name.
	 */
	public static List<StrequentContactInfo> listStrequentContactInfos(Context context) {
		Cursor cursor = query(context, Phone.STARRED + " DESC, " + Phone.TIMES_CONTACTED + " DESC, "
				+ Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (cursor == null) {
			return Collections.emptyList();
		}
		// A LinkedHashMap keyed by lookup key merges the rows of one contact and keeps the
		// position of its first row. The query's sort order therefore survives the grouping: a
		// starred contact with two numbers stays first and holds both numbers.
		Map<String, StrequentContactInfo> contacts = new LinkedHashMap<String, StrequentContactInfo>();
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(1);
				String lookupKey = cursor.getString(3);
				if (number == null || lookupKey == null) {
					continue;
				}
				StrequentContactInfo info = contacts.get(lookupKey);
				if (info == null) {
					info = new StrequentContactInfo(cursor.getString(0), cursor.getLong(2), lookupKey);
					contacts.put(lookupKey, info);
				}
				// getTypeLabel turns the numeric type, or the custom label for a custom type, into
				// display text. A null result is stored as an empty label.
				CharSequence label = Phone.getTypeLabel(context.getResources(), cursor.getInt(4), cursor.getString(5));
				info.addNumber(label == null ? "" : label.toString(), number);
			}
		} finally {
			cursor.close();
		}
		return new ArrayList<StrequentContactInfo>(contacts.values());
	}
}
