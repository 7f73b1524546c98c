/*
 * Keeps the set of liked forum item ids in a one-column table whose primary key is the id itself.
 * create adds an id, find tests whether a single id is present, and listLikedArticleIds filters a
 * batch of ids down to the liked ones. The batch lookup runs through the inherited executeQuery
 * and returns a future, while the other methods work directly on the inherited sqLiteDatabase.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.util.SqlInClause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LikedForumItemDao extends BaseDao {
	public static final String TABLE_NAME = "LIKED_FORUM_ITEM";
	public static final String COLUMN_NAME_ITEM_ID = "LFI_ITEM_ID";
	private static String[] PROJECTION = { COLUMN_NAME_ITEM_ID };

	
	public static String getCreateTableSql(){
		StringBuilder builder = new StringBuilder();
		builder.append(" CREATE TABLE IF NOT EXISTS ");
		builder.append(TABLE_NAME);
		builder.append(" ( ");
		builder.append(COLUMN_NAME_ITEM_ID);
		// The id column is the primary key, so each id can appear at most once.
		builder.append(" TEXT PRIMARY KEY);");
		builder.append(" ");
		return builder.toString();
	}
	

	public LikedForumItemDao(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase);
	}

	public void create(String id) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_NAME_ITEM_ID, id);
		// CONFLICT_REPLACE turns a repeated like of the same id into a replacement of the existing
		// row rather than an error.
		sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void deleteAll() {
		sqLiteDatabase.delete(TABLE_NAME, null, null);
	}
	
	public boolean find(String id){
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(TABLE_NAME);
		String selection = COLUMN_NAME_ITEM_ID + "= ? ";
		String[] selectionArgs = { id };
		Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION,
				selection, selectionArgs, null, null, null);
		try {
			// True as soon as at least one row matches. Because the id is the key, the count is 0
			// or 1.
			return cursor.getCount()>0;
		} finally {
			cursor.close();
		}
	}
	
	public IFuture<List<String>> listLikedArticleIds(final List<String> articleId){
		// An empty input returns an already completed future with an empty list and never touches
		// the database.
		if (articleId.isEmpty()) {
			return Futures.value(Collections.<String>emptyList());
		}
	    return executeQuery(
	    		database -> {
	    			SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
	    			sqBuilder.setTables(TABLE_NAME);
	    			String selection = COLUMN_NAME_ITEM_ID + " in ( "+ SqlInClause.makePlaceholders(articleId.size())+") ";
	    			// Each id is bound as its own argument, so the placeholder count passed to
	    			// makePlaceholders must equal articleId.size().
	    			String[] selectionArgs = articleId.toArray(new String[articleId.size()]);
	    			Cursor cursor = sqBuilder.query(
	    					database, PROJECTION, selection, selectionArgs, null, null, null);
	    			List<String> result = new ArrayList<String>();
	    			try {
	    				// Only ids present in the table come back: for input ["a","b","c"] with
	    				// only "b" liked, the result is ["b"]. There is no ORDER BY, so the result
	    				// order is not tied to the input order, and an id repeated in the input
	    				// still matches only one row.
	    				while (cursor.moveToNext()) {
	    					String likedArticleId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ITEM_ID));
	    					result.add(likedArticleId);
	    				}
	    			} finally {
	    				cursor.close();
	    			}
	    			return result;
	    		});	    
	}

}
