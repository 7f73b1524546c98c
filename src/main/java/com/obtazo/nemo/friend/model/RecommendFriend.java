/*
 * Holds a recommended friend's account fields and maps them to and from the RECOMMEND_FRIEND
 * table. fromCursor builds an AccountDto from the columns and hands it to the constructor, which
 * copies seven fields. createContentValues writes those seven back, and getAccountDto rebuilds a
 * fresh AccountDto from them. Identity is the uid alone.
 */
package com.obtazo.nemo.friend.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtazo.nemo.model.account.AccountDto;

import java.io.Serializable;

public class RecommendFriend implements Serializable {

    private static final long serialVersionUID = -1903242328167046153L;
    public static final String TABLE_NAME = "RECOMMEND_FRIEND";
    /**
     * The uid column, which is also the identity used by equals and hashCode.
     */
    public static final String _ID = "RF_UID";
    public static final String COLUMN_NAME_NAME = "RF_NAME";
    public static final String COLUMN_NAME_PHONE_NUMBER = "RF_PHONE_NUMBER";
    public static final String COLUMN_NAME_EMAIL = "RF_EMAIL";
    public static final String COLUMN_NAME_ICON_EXISTS = "RF_ICON_EXISTS";
    public static final String COLUMN_NAME_USER_NAME = "RF_USER_NAME";
    public static final String COLUMN_NAME_LAST_UPDATE_TIME = "RF_LAST_UPDATE_TIME";

    public static final String[] PROJECTION = new String[] { _ID, COLUMN_NAME_NAME, COLUMN_NAME_PHONE_NUMBER, COLUMN_NAME_EMAIL, COLUMN_NAME_ICON_EXISTS, COLUMN_NAME_USER_NAME, COLUMN_NAME_LAST_UPDATE_TIME };

    private final String uid;
    private final String nickname;
    private final String phone;
    private final String email;
    private final boolean iconExists;
    private final String username;
    private final long lastUpdateTime;
    
    /**
     * getColumnIndexOrThrow makes a missing column fail with IllegalArgumentException rather than
     * giving a bad index. The icon flag is stored as an integer and read back as true when it is
     * above 0. The last three AccountDto arguments are fixed as false, null, null.
     */
    public static RecommendFriend fromCursor(Cursor cursor) {
        AccountDto accountDto = new AccountDto(
                cursor.getString(cursor.getColumnIndexOrThrow(_ID)), cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PHONE_NUMBER)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_EMAIL)), cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME)), cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_USER_NAME)), cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_ICON_EXISTS)) > 0, cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_LAST_UPDATE_TIME)),
                false, null, null);
        
        return new RecommendFriend(accountDto);
    }
    
    /**
     * Only these seven values are kept. Anything else an AccountDto carries is dropped and comes
     * back as false, null, null from getAccountDto.
     */
    public RecommendFriend(AccountDto accountDto) {
        this.uid = accountDto.getUid();
        this.phone = accountDto.getPhone();
        this.email = accountDto.getEmail();
        this.nickname = accountDto.getNickname();
        this.username = accountDto.getUsername();
        this.iconExists = accountDto.isIconExists();
        this.lastUpdateTime = accountDto.getLastUpdateTime();
    }

    public ContentValues createContentValues() {
        final ContentValues values = new ContentValues();
        values.put(RecommendFriend.COLUMN_NAME_NAME, getNickname());
        values.put(RecommendFriend._ID, uid);
        values.put(RecommendFriend.COLUMN_NAME_PHONE_NUMBER, phone);
        values.put(RecommendFriend.COLUMN_NAME_EMAIL, email);
        values.put(RecommendFriend.COLUMN_NAME_USER_NAME, username);
        values.put(RecommendFriend.COLUMN_NAME_LAST_UPDATE_TIME, lastUpdateTime);
        // ContentValues stores the boolean, which SQLite persists as 1 or 0, matching the > 0 test
        // in fromCursor.
        values.put(RecommendFriend.COLUMN_NAME_ICON_EXISTS, iconExists);
        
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
        RecommendFriend other = (RecommendFriend) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        }
        else if (!uid.equals(other.uid))
            return false;
        return true;
    }

    public AccountDto getAccountDto() {
        // Returns a new AccountDto on every call, so changes made to it do not reach this object.
        return new AccountDto(uid, phone, email, nickname, username, iconExists, lastUpdateTime, false, null, null);
    }

    public String getEmail() {
        return email;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    public boolean isIconExists() {
        return iconExists;
    }

}
