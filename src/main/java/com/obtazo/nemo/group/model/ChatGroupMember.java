/*
 * Represents one row of the membership table, linking a group topic to a friend's uid with an
 * active flag. It converts that row to and from ContentValues and cursor rows. The static
 * createContentValues writes the columns, and the instance method delegates to it, so both produce
 * the same columns.
 */
package com.obtazo.nemo.group.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class ChatGroupMember implements Serializable {

	public static final String TABLE_NAME = "CHAT_GROUP_MEMBERS";
	
	public static final String COLUMN_NAME_CHAT_GROUP_TOPIC = "CGM_CHAT_GROUP_TOPIC";
	
	public static final String COLUMN_NAME_FRIEND_ID = "CGM_FRIEND_ID";

	public static final String COLUMN_NAME_IS_ACTIVE = "CGM_IS_ACTIVE";
	
	/**
	 * Lists exactly the three columns fromCursor reads.
	 */
	public static String[] PROJECTION = {
		COLUMN_NAME_CHAT_GROUP_TOPIC,
		COLUMN_NAME_FRIEND_ID,
		COLUMN_NAME_IS_ACTIVE
	};
	
	public static ContentValues createContentValues(String topic, String friendUid, boolean active){
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_CHAT_GROUP_TOPIC, topic);
		values.put(COLUMN_NAME_FRIEND_ID, friendUid);
		values.put(COLUMN_NAME_IS_ACTIVE, active);
		return values;
	}
	
	/**
	 * Reads the columns by name, so the cursor must include all three. active is true for any
	 * stored integer above zero.
	 */
	public static ChatGroupMember fromCursor(Cursor cursor){
		return new ChatGroupMember(
			cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CHAT_GROUP_TOPIC)),
			cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FRIEND_ID)),
			cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_ACTIVE)) > 0);
	}
	
	private static final long serialVersionUID = 1690895180294047903L;

	/**
	 * All fields are final, so an instance never changes after construction.
	 */
	private final String topic;
	private final String accountUid;
	private final boolean active;
	
	public ChatGroupMember(String topic, String accountUid, boolean active) {
		super();
		this.topic = topic;
		this.accountUid = accountUid;
		this.active = active;
	}
	
	public ContentValues createContentValues(){
		return createContentValues(topic, accountUid, active);
	}
	
	public String getAccountUid() {
		return accountUid;
	}

	public String getTopic() {
		return topic;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		return "ChatGroupMember [topic=" + topic + ", accountUid="
				+ accountUid + ", active=" + active + "]";
	}
	
}
