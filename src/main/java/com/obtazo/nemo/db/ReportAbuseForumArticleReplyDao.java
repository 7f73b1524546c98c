/*
 * Records which forum article replies the user has reported as abusive, one row per article and
 * reply pair with the time of the report, and lists the reported reply IDs of one article. Inserts
 * and queries are handed to executeWrite and executeQuery from BaseDao as callbacks, and their
 * results come back as futures. deleteAll instead acts on the shared database directly.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.util.Function;

import java.util.ArrayList;
import java.util.List;

public class ReportAbuseForumArticleReplyDao extends BaseDao {

	public static final String TABLE_NAME = "REPORT_ABUSE_FORUM_ARTICLE_REPLY";
	public static final String COLUMN_NAME_FORUM_ARTICLE_ID = "RAFAR_FORUM_ARTICLE_ID";
	public static final String COLUMN_NAME_FORUM_ARTICLE_REPLY_ID = "RAFAR_FORUM_ARTICLE_REPLY_ID";
	public static final String COLUMN_NAME_REPORT_TIME = "RAFAR_REPORT_TIME";

	/**
	 * The composite primary key on article ID and reply ID lets a reply be stored only once per
	 * article, so a second report of it hits that key.
	 */
	public static String getCreateTableSql() {
		StringBuilder sql = new StringBuilder()//
		.append(" CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" ( ") //
				.append(COLUMN_NAME_FORUM_ARTICLE_ID).append(" TEXT, ") //
				.append(COLUMN_NAME_FORUM_ARTICLE_REPLY_ID).append(" TEXT, ") //
				.append(COLUMN_NAME_REPORT_TIME).append(" INTEGER, ") //
				.append(" PRIMARY KEY (").append(COLUMN_NAME_FORUM_ARTICLE_ID).append(", ")//
				.append(COLUMN_NAME_FORUM_ARTICLE_REPLY_ID).append(")") //
				.append("); ");
		return sql.toString();
	}

	public ReportAbuseForumArticleReplyDao(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase);
	}

	public IFuture<Void> create(final String forumArticleId, final String articleReplyId, final long reportTime) {
		return executeWrite(new Consumer<SQLiteDatabase>()
		{
			@Override
			public void run(SQLiteDatabase db) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(COLUMN_NAME_FORUM_ARTICLE_ID, forumArticleId);
				contentValues.put(COLUMN_NAME_FORUM_ARTICLE_REPLY_ID, articleReplyId);
				contentValues.put(COLUMN_NAME_REPORT_TIME, reportTime);
				// With CONFLICT_REPLACE a repeated report of the same article and reply replaces
				// the old row, so only the latest report time is kept.
				db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
			}
		});
	}

	public void deleteAll() {
		// This runs straight on the calling thread rather than through executeWrite, so the rows
		// are gone by the time it returns.
		sqLiteDatabase.delete(TABLE_NAME, null, null);
	}

	public IFuture<List<String>> listAll(final String articleId) {
		return executeQuery(new Function<SQLiteDatabase, List<String>>()
		{
			@Override
			public List<String> apply(SQLiteDatabase db) {
				List<String> results = new ArrayList<String>();
				String query = String.format("SELECT %s FROM %s WHERE %s = ?", //
						COLUMN_NAME_FORUM_ARTICLE_REPLY_ID, TABLE_NAME, COLUMN_NAME_FORUM_ARTICLE_ID);
				// The article ID is bound as a query parameter. An article with no reported
				// replies yields an empty list.
				Cursor cursor = db.rawQuery(query, new String[] { articleId });
				try {
					while (cursor.moveToNext()) {
						results.add(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_FORUM_ARTICLE_REPLY_ID)));
					}
				} finally {
					cursor.close();
				}
				return results;
			}
		});
	}
}
