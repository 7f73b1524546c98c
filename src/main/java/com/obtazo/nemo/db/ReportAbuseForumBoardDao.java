/*
 * Stores the forum boards the user has reported as abusive, with their report time, and lists
 * every reported board ID. Each call works synchronously on the database passed to the
 * constructor.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ReportAbuseForumBoardDao {

	public static final String TABLE_NAME = "REPORT_ABUSE_FORUM_BOARD";
	public static final String _ID = "ID";
	public static final String COLUMN_NAME_FORUM_BOARD_ID = "RAFB_FORUM_BOARD_ID";
	public static final String COLUMN_NAME_REPORT_TIME = "RAFB_REPORT_TIME";

	public static String getCreateTableSql() {
		StringBuilder sql = new StringBuilder()//
				.append(" CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" ( ") //
				.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")//
				.append(COLUMN_NAME_FORUM_BOARD_ID).append(" TEXT, ") //
				.append(COLUMN_NAME_REPORT_TIME).append(" INTEGER ") //
				.append("); ");
		return sql.toString();
	}
	
	private static String[] PROJECTION = new String[] { 
		_ID, 
		COLUMN_NAME_FORUM_BOARD_ID, 
		COLUMN_NAME_REPORT_TIME 
	};
	private final SQLiteDatabase sqLiteDatabase;

	public ReportAbuseForumBoardDao(SQLiteDatabase sqLiteDatabase) {
		this.sqLiteDatabase = sqLiteDatabase;
	}

	public void create(String forumBoardId, long reportTime) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_NAME_FORUM_BOARD_ID, forumBoardId);
		contentValues.put(COLUMN_NAME_REPORT_TIME, reportTime);
		// The generated ID is never supplied, so the replace-on-conflict mode finds no clashing
		// row and each call adds a new row.
		sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteAll() {
		sqLiteDatabase.delete(TABLE_NAME, null, null);
	}

	public List<String> listAll() {
		List<String> reportAbuseBoardIds = new ArrayList<String>();
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(TABLE_NAME);
		// No selection or ordering is given, so every row comes back in the order SQLite returns
		// them. A board reported twice yields its ID twice.
		Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				reportAbuseBoardIds.add(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_FORUM_BOARD_ID)));
			}
		} finally {
			cursor.close();
		}
		return reportAbuseBoardIds;
	}
}
