/*
 * Records the IDs of deleted messages in a SQLite table, with the time each one was recorded. It
 * also keeps an in-memory set of recent IDs so that exist can answer without a query. The set is
 * filled lazily by the first save or exist call, using the newest rows by delete time. It is
 * rebuilt when it grows past its check limit and after truncateExpired trims the table. The
 * synchronized methods guard both the set and the initialized flag.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IDomainMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeletedMessageIdDao {

    public static final String TABLE_NAME = "DELETED_MESSAGE_ID";
    private static final String COLUMN_NAME_MESSAGE_ID = "DM_ID";
    private static final String COLUMN_NAME_DELETE_TIME = "DM_DELETE_TIME";
    /**
     * Number of newest rows that reloadCache loads into the set, and the number of rows
     * truncateExpired keeps in the table.
     */
    private static final int CACHE_LIMIT = 100;
    /**
     * 500. save reloads the set when it grows past this size, and truncateExpired starts deleting
     * once the table reaches this many rows.
     */
    private static final int CHECK_CACHE_LIMIT = CACHE_LIMIT * 5;

    /**
     * 30 minutes in milliseconds (1000 * 60 * 30 = 1,800,000). saveAll skips messages received
     * longer ago than this.
     */
    private static final int EXPIRE_DURATION = 1000 * 60 * 30;

    private final SQLiteDatabase sqLiteDatabase;
    /**
     * Right after a reload it holds at most the newest 100 IDs, plus any IDs that save has added
     * since.
     */
    private final Set<String> cacheMessageIds;

    /**
     * Set only by reloadCache. Until it is true, setupIfRequired loads the set before any lookup
     * or save.
     */
    private boolean initialized;

    /**
     * The message ID is the primary key, so each ID has at most one row.
     */
    public static String getCreateTableSql() {
        return " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                COLUMN_NAME_MESSAGE_ID + " TEXT PRIMARY KEY, " +
                COLUMN_NAME_DELETE_TIME + " NUMERIC " +
                "); ";
    }

    public DeletedMessageIdDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
        this.cacheMessageIds = new HashSet<String>();
    }

    /**
     * The delete time is taken when the values are built, not from the message.
     */
    private ContentValues createContentValues(IDomainMessage domainMessage) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_MESSAGE_ID, domainMessage.getMessageId());
        contentValues.put(COLUMN_NAME_DELETE_TIME, System.currentTimeMillis());
        return contentValues;
    }

    /**
     * Answers from the set alone. An ID that was saved but was not among the newest rows at the
     * last reload is reported as absent.
     */
    public synchronized boolean exist(String messageId) {
        setupIfRequired();
        return cacheMessageIds.contains(messageId);
    }

    private Pair<String, Long> fromCursor(Cursor cursor) {
        return new Pair<String, Long>(
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MESSAGE_ID)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DELETE_TIME))
        );
    }

    /**
     * Fetches the newest limit rows by delete time and reverses them, so the list runs from oldest
     * to newest. The cursor is closed even if mapping throws.
     */
    List<Pair<String, Long>> list(int limit) {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);

        Cursor cursor = sqBuilder.query(sqLiteDatabase, null, null, null, null, null,
                COLUMN_NAME_DELETE_TIME + " desc ", "" + limit);
        List<Pair<String, Long>> result;
        try {
            result = mapping(cursor);
            Collections.reverse(result);
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Collects every row in cursor order. An empty cursor gives an empty, mutable list.
     */
    private List<Pair<String, Long>> mapping(Cursor cursor) {
        List<Pair<String, Long>> deletedMessageIds;
        if (cursor.getCount() == 0) {
            deletedMessageIds = new ArrayList<Pair<String, Long>>();
        }
        else {
            deletedMessageIds = new ArrayList<Pair<String, Long>>();
            while (cursor.moveToNext()) {
                Pair<String, Long> deletedMessageId = fromCursor(cursor);
                if (deletedMessageId != null) {
                    deletedMessageIds.add(deletedMessageId);
                }
            }
        }
        return deletedMessageIds;
    }

    /**
     * Replaces the whole set with the newest CACHE_LIMIT IDs in the table. IDs added by save that
     * are not among those are dropped.
     */
    private synchronized void reloadCache() {
        cacheMessageIds.clear();
        List<Pair<String, Long>> deletePairs = list(CACHE_LIMIT);

        for (Pair<String, Long>pair : deletePairs) {
            cacheMessageIds.add(pair.first);
        }

        initialized = true;
    }

    public synchronized void save(IDomainMessage domainMessage) {
        setupIfRequired();

        // CONFLICT_IGNORE keeps the first row for a repeated ID, so its original delete time is
        // not refreshed.
        sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, createContentValues(domainMessage), SQLiteDatabase.CONFLICT_IGNORE);
        cacheMessageIds.add(domainMessage.getMessageId());
        // Once the set exceeds 500 entries it is reloaded from the table, which cuts it back to
        // the newest 100.
        if (cacheMessageIds.size() > CHECK_CACHE_LIMIT) {
            reloadCache();
        }
    }

    /**
     * Saves only messages received within the last 30 minutes. For example, at now = 10,000,000
     * the cutoff is 8,200,000: a message received at 8,200,000 is skipped and one received at
     * 8,200,001 is saved. Each save takes the lock on its own.
     */
    public void saveAll(List<DomainMessage> domainMessages) {
        long timeSinceNow = new Date().getTime() - EXPIRE_DURATION;
        for (DomainMessage domainMessage : domainMessages) {
            if (domainMessage.getReceiveTime().getTime() > timeSinceNow) {
                save(domainMessage);
            }
        }
    }

    private synchronized void setupIfRequired() {
        if (!initialized) {
            reloadCache();
        }
    }

    /**
     * Trims the table once it holds 500 rows. It reads the delete time of the deleteCount-th
     * oldest row and deletes every row at or before that time. For example, 520 rows give
     * deleteCount 420 and offset 419, so the 420 oldest rows go, plus any rows that share that
     * timestamp. The set is then reloaded to match.
     */
    public void truncateExpired() {
        long count = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME);
        if (count >= CHECK_CACHE_LIMIT) {
            long deleteCount = Math.max(0, count - CACHE_LIMIT);
            if (deleteCount != 0) {
                SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(
                        " SELECT " + COLUMN_NAME_DELETE_TIME +
                        " FROM " + TABLE_NAME +
                        " ORDER BY " + COLUMN_NAME_DELETE_TIME + " ASC " +
                        " LIMIT 1 OFFSET ? ");
                long expiredTime;
                try {
                    sqLiteStatement.bindLong(1, deleteCount - 1);
                    expiredTime = sqLiteStatement.simpleQueryForLong();
                } finally {
                    sqLiteStatement.close();
                }

                sqLiteDatabase.delete(TABLE_NAME,
                        COLUMN_NAME_DELETE_TIME + " <= ? ",
                        new String[] {
                                "" + expiredTime
                        });

                reloadCache();
            }
        }

    }

}
