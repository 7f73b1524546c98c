/*
 * Holds one contact's name, phone number and photo id, and maps them to and from the CONTACT_INFOS
 * table columns. fromCursor reads the three columns in PROJECTION and createContentValues writes
 * the same three. Equality rests on the phone number alone.
 */
package com.obtazo.nemo.friend.model;

import android.content.ContentValues;
import android.database.Cursor;

public class ContactInfo {

    public static final String[] PROJECTION = new String[] { ContactInfo.COLUMN_NAME_NAME, ContactInfo.COLUMN_NAME_PHONE_NUMBER, ContactInfo.COLUMN_NAME_PHOTO_ID};
    
    public static final String TABLE_NAME = "CONTACT_INFOS";
    public static final String COLUMN_NAME_NAME = "CI_NAME";
    public static final String COLUMN_NAME_PHONE_NUMBER = "CI_PHONE_NUMBER";
    public static final String COLUMN_NAME_PHOTO_ID = "CI_PHOTO_ID";
    private final String name;
    private final String phoneNumber;
    /**
     * Set only by the four-argument constructor. createContentValues does not write it and
     * fromCursor does not read it, so a row read back always has a null lookup key.
     */
    private final String lookupKey;
    private final long photoId;
    
    /**
     * The cursor must include all three PROJECTION columns. The photo id is read as a long and
     * passed to the long constructor.
     */
    public static ContactInfo fromCursor(Cursor cursor) {
        final String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
        final String phoneNumber = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE_NUMBER));
        final Long photoId = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PHOTO_ID));
        return new ContactInfo(name, phoneNumber, photoId);
    }
    
    public ContactInfo(String name, String phoneNumber, long photoId) {
        this(name, phoneNumber, photoId, null);
    }
    
    public ContactInfo(String name, String phoneNumber, long photoId, String lookupKey) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.photoId = photoId;
        this.lookupKey = lookupKey;
    }

    public ContentValues createContentValues() {
        final ContentValues values = new ContentValues();
        values.put(ContactInfo.COLUMN_NAME_NAME, getName());
        values.put(ContactInfo.COLUMN_NAME_PHOTO_ID, photoId);
        values.put(ContactInfo.COLUMN_NAME_PHONE_NUMBER, phoneNumber);
        return values;
    }
    

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactInfo other = (ContactInfo) obj;
        if (phoneNumber == null) {
            if (other.phoneNumber != null)
                return false;
        } else if (!phoneNumber.equals(other.phoneNumber))
            return false;
        return true;
    }

    public String getLookupKey() {
        return lookupKey;
    }
    
    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getPhotoId() {
        return photoId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return "ContactInfo [name=" + name + ", phoneNumber=" + phoneNumber + ", photoId="
                + photoId + "]";
    }
    
}
