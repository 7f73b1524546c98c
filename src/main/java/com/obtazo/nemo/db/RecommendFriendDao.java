/*
 * Stores RecommendFriend records in the RECOMMEND_FRIEND table, keyed by RF_UID. Reads go through
 * mapping, which turns each cursor row into a RecommendFriend and drops rows that fromCursor maps
 * to null; each read closes its cursor in a finally block. Writes work as insert-or-update:
 * saveAll tries insert, which looks the uid up with findById and inserts only when it is absent,
 * and falls back to update when insert reports nothing written.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.friend.model.RecommendFriend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecommendFriendDao {
    private final SQLiteDatabase sqLiteDatabase;

    public RecommendFriendDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public void deleteAll() {
        sqLiteDatabase.delete("RECOMMEND_FRIEND", null, null);
    }

    public void deleteById(String id) {
        sqLiteDatabase.delete("RECOMMEND_FRIEND", "RF_UID = ? ", new String[] { id });
    }

    /**
     * Returns the single row with this uid, or null when none matches or more than one does.
     */
    public RecommendFriend findById(String id) {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("RECOMMEND_FRIEND");
        Cursor cursor = sqBuilder.query(sqLiteDatabase, RecommendFriend.PROJECTION,
                "RF_UID=?", new String[] { id }, null, null, null);
        try {
            List<RecommendFriend> result = mapping(cursor);
            if (result.size() == 1) {
                return result.get(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true only when no row with this uid existed and SQLiteDatabase.insert returned a row
     * id other than -1; an existing uid and a failed insert both give false.
     */
    public boolean insert(RecommendFriend recommend) {
        boolean result = false;
        RecommendFriend found = findById(recommend.getUid());
        if (found == null) {
            ContentValues contentValues = recommend.createContentValues();
            long insert = sqLiteDatabase.insert("RECOMMEND_FRIEND", null, contentValues);
            if (insert != -1) result = true;
        }
        return result;
    }

    public List<RecommendFriend> listAll() {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("RECOMMEND_FRIEND");
        // No order clause, so rows come back in no specified order; listRecommendFriends sorts by
        // name instead.
        Cursor cursor = sqBuilder.query(sqLiteDatabase, RecommendFriend.PROJECTION, null, null, null, null, null);
        try {
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<RecommendFriend> listRecommendFriends() {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("RECOMMEND_FRIEND");
        // Sorted by RF_NAME ascending.
        Cursor cursor = sqBuilder.query(sqLiteDatabase, RecommendFriend.PROJECTION, null, null, null, null,
                "RF_NAME asc ");
        try {
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads every remaining cursor row and skips null results from fromCursor, so the list can be
     * shorter than the row count. Always returns a new mutable list, possibly empty; the caller
     * closes the cursor.
     */
    private List<RecommendFriend> mapping(Cursor cursor) {
        List<RecommendFriend> recommends;
        if (cursor.getCount() == 0) {
            recommends = new ArrayList<>();
        } else {
            recommends = new ArrayList<>();
            while (cursor.moveToNext()) {
                RecommendFriend recommend = RecommendFriend.fromCursor(cursor);
                if (recommend != null) {
                    recommends.add(recommend);
                }
            }
        }
        return recommends;
    }

    public List<RecommendFriend> rawList() {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("RECOMMEND_FRIEND");
        Cursor cursor = sqBuilder.query(sqLiteDatabase, RecommendFriend.PROJECTION, null, null, null, null, null);
        try {
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    public void save(RecommendFriend recommend) {
        // Wraps the single record so it takes the same insert-or-update path as saveAll.
        saveAll(Arrays.asList(recommend));
    }

    public void saveAll(List<RecommendFriend> recommends) {
        for (RecommendFriend recommend : recommends) {
            // False covers both an existing uid and a failed insert, and either case falls through
            // to update; saving a uid that is already stored overwrites its columns with the new
            // values.
            boolean inserted = insert(recommend);
            if (!inserted) {
                update(recommend);
            }
        }
    }

    /**
     * Overwrites the columns from createContentValues on the row whose RF_UID matches; when no row
     * matches, nothing is written.
     */
    public void update(RecommendFriend recommend) {
        ContentValues contentValues = recommend.createContentValues();
        sqLiteDatabase.update("RECOMMEND_FRIEND", contentValues, "RF_UID = ? ",
                new String[] { recommend.getUid() });
    }
}
