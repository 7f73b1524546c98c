/*
 * Stores string values under string keys in SQLite and stamps each write with the current time so
 * readers can reject stale values. set overwrites any earlier value for the key. get returns the
 * value together with its timestamp, and getWithMaxAge builds on get to drop entries older than an
 * age the caller gives.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Pair;

public class GenericKeyValueDao {

    public static final String TABLE_NAME = "GenericKeyValue";

    public static final String COLUMN_NAME_KEY = "K";
    public static final String COLUMN_NAME_VALUE = "V";
    public static final String COLUMN_NAME_TIMESTAMP = "T";

    private final SQLiteDatabase sqLiteDatabase;

    /**
     * The key column is not selected because get already knows the key.
     */
    private static String[] PROJECTION = {
            COLUMN_NAME_VALUE,
            COLUMN_NAME_TIMESTAMP
    };

    public static String getCreateTableSql() {
        return " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                COLUMN_NAME_KEY + " TEXT PRIMARY KEY, " +
                COLUMN_NAME_VALUE + " TEXT, " +
                COLUMN_NAME_TIMESTAMP + " INTEGER " +
                "); ";
    }

    public GenericKeyValueDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Replaces any existing row for the key and resets its timestamp, even when the value is
     * unchanged.
     */
    public void set(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_KEY, key);
        contentValues.put(COLUMN_NAME_VALUE, value);
        contentValues.put(COLUMN_NAME_TIMESTAMP, System.currentTimeMillis());

        sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String key) {
        sqLiteDatabase.delete(TABLE_NAME,
                COLUMN_NAME_KEY + "= ? ",
                new String[]{key});
    }

    /**
     * Returns null when the key has no row. Because the key is the primary key, the loop sets the
     * result at most once.
     */
    public Pair<String, Long> get(String key) {
        Pair<String, Long> result = null;

        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);

        String selectClause = COLUMN_NAME_KEY + "= ? ";
        Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION, selectClause, new String[]{key}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_VALUE));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_TIMESTAMP));
                result = new Pair<String, Long>(value, timestamp);
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns null when the key is absent, when the entry is older than maxAge, or when the stored
     * value itself is null. Example: for a value stored at 1,000 with maxAge 5,000, at time 6,000
     * the age is exactly 5,000, which is not over the limit, so the value is returned; at 6,001
     * the result is null.
     */
    public String getWithMaxAge(String key, long maxAge) {
        Pair<String, Long> result = get(key);
        if (result == null) {
            return null;
        }
        if ((System.currentTimeMillis() - result.second) > maxAge) {
            return null;
        }
        else {
            return result.first;
        }
    }

    /**
     * Deletes every entry regardless of key or age.
     */
    public void clear() {
        sqLiteDatabase.delete(
                TABLE_NAME,
                null,
                null);
    }

}
