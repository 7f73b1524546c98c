/*
 * Persists ContactInfo rows in CONTACT_INFOS and reads them back, either all at once or by phone
 * number. deleteAndSaveAll replaces the table contents by clearing it and then inserting each
 * given item.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.friend.model.ContactInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactInfoDao {
	
	private final SQLiteDatabase sqLiteDatabase;

	public ContactInfoDao(SQLiteDatabase sqLiteDatabase) {
		this.sqLiteDatabase = sqLiteDatabase;

	}

	public void deleteAndSaveAll(Collection<ContactInfo> contactInfos) {
		deleteAll();
		saveAll(contactInfos);
	}
	
	public void deleteAll() {
		// A null where clause deletes every row.
		sqLiteDatabase.delete("CONTACT_INFOS",
				null,
				new String[0]);
	}
	
	public ContactInfo findByPhoneNumber(String phoneNumber){
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("CONTACT_INFOS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase,
				ContactInfo.PROJECTION, 
				"CI_PHONE_NUMBER=?",
				new String[]{phoneNumber}, null, null, null);
		try {
			List<ContactInfo> result = mapping(cursor);
			// A number matching no row or several rows returns null, so duplicate numbers make
			// this lookup find nothing.
			if (result.size() == 1) {
				return result.get(0);
			}else {
				return null;
			}
		} finally{
			cursor.close();
		}
	}
	
	private List<ContactInfo> mapping(Cursor cursor) {
		List<ContactInfo> contactInfos = null;
		if (cursor.getCount() == 0) {
			contactInfos = new ArrayList<ContactInfo>();
		} else {
			contactInfos = new ArrayList<ContactInfo>();
			while (cursor.moveToNext()) {
				ContactInfo contact = ContactInfo.fromCursor(cursor);
				// Rows for which ContactInfo.fromCursor returns null are skipped, so the list can
				// be shorter than the cursor's count.
				if (contact != null) {
					contactInfos.add(contact);
				}
			}
		}
		return contactInfos;
	}
	
	public List<ContactInfo> rawList(){
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("CONTACT_INFOS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase,
				ContactInfo.PROJECTION, 
				null,
				null, null, null, null);
		try {
			return mapping(cursor);
		} finally{
			cursor.close();
		}
	}
	
	/**
	 * Each item is a separate insert; no transaction is opened here.
	 */
	public void saveAll(Collection<ContactInfo> contactInfos) {
		for (ContactInfo contactInfo : contactInfos) {
			ContentValues contentValues = contactInfo.createContentValues();
			sqLiteDatabase.insert("CONTACT_INFOS", null, contentValues);
		}
	}
	

}
