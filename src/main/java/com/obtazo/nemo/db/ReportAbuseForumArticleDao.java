/*
 * Records forum articles reported for abuse, storing the article id and report time in a table
 * with a generated integer ID. The table keeps no uniqueness on the article id, so reporting the
 * same article again adds another row. listAll returns just the article ids of every row.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ReportAbuseForumArticleDao {
	public static final String TABLE_NAME = "REPORT_ABUSE_FORUM_ARTICLE";
	public static final String _ID = "ID";
	public static final String COLUMN_NAME_FORUM_ARTICLE_ID = "RAFB_FORUM_ARTICLE_ID";
	public static final String COLUMN_NAME_REPORT_TIME = "RAFB_REPORT_TIME";
	private static String[] PROJECTION = { _ID, COLUMN_NAME_FORUM_ARTICLE_ID, COLUMN_NAME_REPORT_TIME };

	private final SQLiteDatabase sqLiteDatabase;

	public static String getCreateTableSql(){
		StringBuilder builder = new StringBuilder();
		builder.append(" CREATE TABLE IF NOT EXISTS ");
		builder.append(TABLE_NAME);
		builder.append(" ( ");
		builder.append(_ID);
		// AUTOINCREMENT lets SQLite assign each new row an increasing ID, and this is the table's
		// only key.
		builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
		builder.append(COLUMN_NAME_FORUM_ARTICLE_ID);
		builder.append(" TEXT, ");
		builder.append(COLUMN_NAME_REPORT_TIME);
		builder.append(" INTEGER ");
		builder.append("); ");
		return builder.toString();
	}
	
	public ReportAbuseForumArticleDao(SQLiteDatabase sqLiteDatabase) {
		super();
		this.sqLiteDatabase = sqLiteDatabase;
	}

	public void create(String id, long time) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_NAME_FORUM_ARTICLE_ID, id);
		contentValues.put(COLUMN_NAME_REPORT_TIME, time);
		// No ID is supplied and nothing else in the shown schema is unique, so the REPLACE
		// conflict mode finds nothing to replace and every call inserts a new row.
		sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void deleteAll() {
		sqLiteDatabase.delete(TABLE_NAME, null, null);
	}

	
	/**
	 * Although the projection includes all three columns, only the article id is read. A
	 * repeatedly reported article appears once per report, in cursor order.
	 */
	public List<String> listAll() {
		List<String> reportAbuseArticleIds = new ArrayList<String>();
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(TABLE_NAME);
		Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION, null,
				null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String reportAbuseArticleId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_FORUM_ARTICLE_ID));
				reportAbuseArticleIds.add(reportAbuseArticleId);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a column throws.
			cursor.close();
		}
		return reportAbuseArticleIds;
	}

}
