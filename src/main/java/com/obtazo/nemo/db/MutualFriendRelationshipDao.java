/*
 * Reads and writes rows of the MUTUAL_FRIEND_RELATIONSHIP table, each linking a recommend-friend
 * id to a mutual-friend id, and keeps an in-memory map from recommend-friend id to its
 * mutual-friend ids. Every write method either evicts the affected keys or clears the whole map
 * after changing the table, so a later lookup re-reads the table instead of returning old ids.
 * Lookups fill the map on a miss and hand out copies, so callers cannot alter the cached lists.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.friend.model.MutualFriendRelationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutualFriendRelationshipDao {

    private final SQLiteDatabase sqLiteDatabase;
    /**
     * Keyed by recommend-friend id; a ConcurrentHashMap allows get, put and remove from several
     * threads at once. It holds only non-empty results, because an empty query returns before the
     * put.
     */
    private final Map<String, List<String>> cachedMutualFriendIds = new ConcurrentHashMap<>();

    public MutualFriendRelationshipDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public void deleteAll() {
        sqLiteDatabase.delete("MUTUAL_FRIEND_RELATIONSHIP", null, null);
        // Cleared after the table delete so no cached list outlives its rows.
        cachedMutualFriendIds.clear();
    }

    public void deleteAllByRecommendFriendId(String recommendFriendId) {
        sqLiteDatabase.delete("MUTUAL_FRIEND_RELATIONSHIP",
                "MFR_RECOMMEND_FRIEND_ID = ? ",
                new String[] { recommendFriendId });
        evictCachedMutualFriendIds(recommendFriendId);
    }

    public void evictCachedMutualFriendIds(String recommendId) {
        cachedMutualFriendIds.remove(recommendId);
    }

    /**
     * Each relationship's recommend-friend id is collected once in the set, so an id shared by many
     * rows is evicted only once after all inserts.
     */
    public void insertAll(List<MutualFriendRelationship> mutualFriends) {
        // A set, so an id that appears in many relationships is evicted once.
        Set<String> affectFriendIds = new HashSet<>();
        for (MutualFriendRelationship mutualFriend : mutualFriends) {
            ContentValues values = mutualFriend.createContentValues();
            sqLiteDatabase.insert("MUTUAL_FRIEND_RELATIONSHIP", null, values);
            affectFriendIds.add(mutualFriend.getRecommendFriendId());
        }
        for (String id : affectFriendIds) {
            evictCachedMutualFriendIds(id);
        }
    }

    public List<String> listMutualFriendIdsByRecommendFriendId(String recommendFriendId) {
        // A hit returns a copy, so a caller that changes the list cannot change the cached entry.
        List<String> found = cachedMutualFriendIds.get(recommendFriendId);
        if (found != null) {
            return new ArrayList<>(found);
        }
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("MUTUAL_FRIEND_RELATIONSHIP");
        Cursor cursor = sqBuilder.query(sqLiteDatabase, MutualFriendRelationship.PROJECTION,
                "MFR_RECOMMEND_FRIEND_ID = ? ",
                new String[] { recommendFriendId }, null, null, null, null);
        try {
            // No rows returns an immutable empty list and caches nothing, so the next call for
            // this id queries the table again.
            if (cursor.getCount() == 0) {
                return Collections.emptyList();
            }
            List<String> mutualFriendIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("MFR_MUTUAL_FRIEND_ID"));
                mutualFriendIds.add(id);
            }
            // The stored list is never handed out directly; the caller gets the copy below.
            cachedMutualFriendIds.put(recommendFriendId, mutualFriendIds);
            return new ArrayList<>(mutualFriendIds);
        } finally {
            cursor.close();
        }
    }

    public List<MutualFriendRelationship> rawList(int offset, int size) {

        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("MUTUAL_FRIEND_RELATIONSHIP");

        // The limit string "offset , size" uses SQLite's LIMIT offset, count form: offset 20 and
        // size 10 skip 20 rows and return up to 10. No order clause is given, so which rows fall
        // on a page is not specified.
        Cursor cursor = sqBuilder.query(sqLiteDatabase, MutualFriendRelationship.PROJECTION, null, null, null, null,
                null, offset + " , " + size);

        try {
            return rawMapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps every remaining cursor row through MutualFriendRelationship.fromCursor and returns a
     * new mutable list, empty when there are no rows; the caller closes the cursor.
     */
    private List<MutualFriendRelationship> rawMapping(Cursor cursor) {
        List<MutualFriendRelationship> friends;
        if (cursor.getCount() == 0) {
            friends = new ArrayList<>();
        } else {
            friends = new ArrayList<>();
            while (cursor.moveToNext()) {
                friends.add(MutualFriendRelationship.fromCursor(cursor));
            }
        }
        return friends;
    }
}
