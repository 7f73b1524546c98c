/*
 * Represents one row of MUTUAL_FRIEND_RELATIONSHIP, pairing a recommend-friend id with a
 * mutual-friend id. fromCursor reads both PROJECTION columns. The instance createContentValues
 * delegates to the static one, so both paths write identical column names.
 */
package com.obtazo.nemo.friend.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class MutualFriendRelationship implements Serializable {

    private static final long serialVersionUID = -8495134256175854606L;
    public static final String TABLE_NAME = "MUTUAL_FRIEND_RELATIONSHIP";
	public static final String COLUMN_NAME_RECOMMEND_FRIEND_ID = "MFR_RECOMMEND_FRIEND_ID";
    public static final String COLUMN_NAME_MUTUAL_FRIEND_ID = "MFR_MUTUAL_FRIEND_ID";
    
    public static String[] PROJECTION = new String[] { COLUMN_NAME_RECOMMEND_FRIEND_ID, COLUMN_NAME_MUTUAL_FRIEND_ID};
	
	private final String recommendFriendId;
	private final String mutualFriendId;
	
	/**
	 * Static, so a row to insert can be built from two ids without creating an instance.
	 */
	public static ContentValues createContentValues(String recommendFriendId, String mutualFriendId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_RECOMMEND_FRIEND_ID, recommendFriendId);
		values.put(COLUMN_NAME_MUTUAL_FRIEND_ID, mutualFriendId);
		return values;
	}
	
	/**
	 * The cursor must hold both columns at its current row.
	 */
	public static MutualFriendRelationship fromCursor(Cursor cursor) {
		return new MutualFriendRelationship(
				cursor.getString(cursor.getColumnIndex(COLUMN_NAME_RECOMMEND_FRIEND_ID)),
				cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MUTUAL_FRIEND_ID)));
	}
	
	public MutualFriendRelationship(String recommendFriendId, String mutualFriendId) {
		this.recommendFriendId = recommendFriendId;
		this.mutualFriendId = mutualFriendId;
	}
	
	public ContentValues createContentValues() {
	    return MutualFriendRelationship.createContentValues(recommendFriendId, mutualFriendId);
	}

    public String getMutualFriendId() {
        return mutualFriendId;
    }
    

    public String getRecommendFriendId() {
        return recommendFriendId;
    }
	
	
}
