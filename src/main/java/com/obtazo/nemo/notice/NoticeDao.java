/*
 * Reads and writes rows of the NOTICE table through a SQLiteDatabase. It turns rows into
 * BaseNotice objects and back with the shared NoticeMapper. Each query builds a cursor over
 * BaseNotice.PROJECTION and passes it to rawMapping, then closes it in a finally block. Lists come
 * back newest first, ordered by NTC_ID descending, so the highest id counts as the latest notice.
 */
package com.obtazo.nemo.notice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoticeDao {

	private final SQLiteDatabase sqLiteDatabase;
	private final NoticeMapper noticeMapper;

	public NoticeDao(SQLiteDatabase sqLiteDatabase, NoticeMapper noticeMapper) {
		this.sqLiteDatabase = sqLiteDatabase;
		this.noticeMapper = noticeMapper;
	}

	public void deleteAll() {
		sqLiteDatabase.delete("NOTICE", null, null);
	}

	public void deleteById(long rowId) {
		sqLiteDatabase.delete("NOTICE", "NTC_ID = ? ", new String[] { Long.toString(rowId) });
	}

	/**
	 * Returns null unless exactly one row matches, so a missing id gives null rather than an
	 * exception.
	 */
	public BaseNotice findById(long rowId) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("NOTICE");
		Cursor cursor = null;
		try {
			cursor = sqBuilder.query(sqLiteDatabase, BaseNotice.PROJECTION, "NTC_ID=?",
					new String[] { Long.toString(rowId) }, null, null, null);
			List<BaseNotice> notices = rawMapping(cursor);
			if (notices.size() != 1) {
				return null;
			}
			return notices.get(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Because rows are sorted by NTC_ID descending, the first mapped notice holds the highest id;
	 * an empty table gives -1.
	 */
	public long getLastNoticeId() {
		Cursor cursor = null;
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("NOTICE");
		try {
			cursor = sqBuilder.query(sqLiteDatabase, BaseNotice.PROJECTION, null, null, null, null, "NTC_ID desc ");
			final List<BaseNotice> lists = rawMapping(cursor);
			if (lists.isEmpty()) {
				return -1;
			} else {
				return lists.get(0).getId();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Counts the rows whose id is above the last read id; for example, a last read id of 5 with
	 * rows 3, 6 and 7 gives 2. The value is a long, so it can be joined into the SQL text
	 * directly.
	 */
	public long getTotalNewCount(long lastReadNoticeId) {
		SQLiteStatement s = sqLiteDatabase.compileStatement("select count(*) from NOTICE where NTC_ID > "
				+ lastReadNoticeId);
		try {
			return s.simpleQueryForLong();
		} finally {
			s.close();
		}
	}

	/**
	 * True when SQLite reports a row id, false when the insert returned -1.
	 */
	public boolean insert(BaseNotice notice) {
		return sqLiteDatabase.insert("NOTICE", null, notice.createContentValues(noticeMapper)) != -1;
	}

	/**
	 * Inserts one notice at a time and drops each result, so a failed row does not stop the rest.
	 */
	public void insertAll(List<? extends BaseNotice> notices) {
		for (BaseNotice notice : notices) {
			insert(notice);
		}
	}

	/**
	 * The limit string uses SQLite's "offset , count" form; numberOfMessage 20 with offset 40
	 * gives "40 , 20", which is the 41st to 60th newest rows.
	 */
	public List<BaseNotice> listAll(int numberOfMessage, int offset) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("NOTICE");
		Cursor cursor = null;
		try {
			cursor = sqBuilder.query(sqLiteDatabase, BaseNotice.PROJECTION, null, null, null, null, "NTC_ID desc ",
					offset + " , " + numberOfMessage);
			return rawMapping(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<BaseNotice> listNoticesByType(String type) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("NOTICE");
		Cursor cursor = null;
		try {
			cursor = sqBuilder.query(sqLiteDatabase, BaseNotice.PROJECTION, "NTC_TYPE = ? ", new String[] { type },
					null, null, "NTC_ID desc ");
			return rawMapping(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Maps every remaining cursor row in order; the cursor is left open for the caller to close.
	 * With no rows the result is the immutable empty list, so callers must not add to it.
	 */
	private List<BaseNotice> rawMapping(Cursor cursor) {
		List<BaseNotice> notices;
		if (cursor.getCount() == 0) {
			notices = Collections.emptyList();
		} else {
			notices = new ArrayList<BaseNotice>();
			while (cursor.moveToNext()) {
				notices.add(BaseNotice.fromCursor(cursor, noticeMapper));
			}
		}
		return notices;
	}

	/**
	 * Overwrites the columns produced by createContentValues on the row whose NTC_ID equals the
	 * notice's id.
	 */
	public void update(BaseNotice baseNotice) {
		ContentValues contentValues = baseNotice.createContentValues(noticeMapper);
		sqLiteDatabase.update("NOTICE", contentValues, "NTC_ID =? ",
				new String[] { String.valueOf(baseNotice.getId()) });
	}

	/**
	 * No where clause, so every notice in the table is marked read.
	 */
	public void updateAllNoticesRead() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("NTC_READ", 1);
		sqLiteDatabase.update("NOTICE", contentValues, null, null);
	}

}
