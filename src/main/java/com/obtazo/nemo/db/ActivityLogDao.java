/*
 * Appends activity events to the ACTIVITY_LOG table and reads the newest ones back, both through
 * BaseDao's executeWrite and executeQuery, which return futures. Each row stores the event type as
 * its enum ordinal, a text object and the write time in epoch milliseconds. Reading turns the
 * ordinal back into a Type, so the order of the enum's constants must stay fixed for stored rows
 * to keep their meaning. getCreateTableSql returns the CREATE TABLE statement for this layout.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.forum.model.ActivityLog;
import com.obtazo.nemo.forum.model.ActivityLog.Type;
import com.obtazo.util.Function;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ActivityLogDao extends BaseDao {

	public static final String TABLE_NAME = "ACTIVITY_LOG";
	public static final String COLUMN_NAME_TYPE = "AL_TYPE";
	public static final String COLUMN_NAME_OBJECT = "AL_OBJECT";
	public static final String COLUMN_NAME_TIMESTAMP = "AL_TS";

	protected ActivityLogDao(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase);
	}

	public static String getCreateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( ");
		sb.append(COLUMN_NAME_TYPE + " INTEGER");
		sb.append(", " + COLUMN_NAME_OBJECT + " TEXT");
		sb.append(", " + COLUMN_NAME_TIMESTAMP + " INTEGER"); //epoch millis
		sb.append(" ); ");
		return sb.toString();
	}

	public IFuture<Void> create(final Type type, final String object) {
		return executeWrite(new Consumer() {

			// Writes through the inherited sqLiteDatabase field, and the consumer's input is
			// unused. The timestamp is taken inside run, when the write executes.
			public void run(Object input) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(COLUMN_NAME_TYPE, type.ordinal());
				contentValues.put(COLUMN_NAME_OBJECT, object);
				contentValues.put(COLUMN_NAME_TIMESTAMP, System.currentTimeMillis());
				sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
			}
		});
	}

	public IFuture<List<ActivityLog>> listRecent(final EnumSet<Type> types,
			final long timeAfter, final int limit) {
		return executeQuery(new Function() {
			public Object apply(Object sqLiteDatabase) {
				SQLiteDatabase db = (SQLiteDatabase) sqLiteDatabase;
				// Returns rows strictly newer than timeAfter, newest first, at most limit of them.
				// A null types set skips the type filter. Otherwise the ordinals are inlined, e.g.
				// ordinals 1 and 3 give "AL_TYPE in ( 1,3) ".
				String whereClause = COLUMN_NAME_TIMESTAMP + " > ? ";
				if (types != null) {
					StringBuilder commaSeparatedTypes = new StringBuilder();
					Type[] typesArray = types.toArray(new Type[types.size()]);
					for (int i = 0; i < typesArray.length; i++) {
						commaSeparatedTypes.append(typesArray[i].ordinal());
						if (i != typesArray.length - 1) {
							commaSeparatedTypes.append(",");
						}
					}
					whereClause += " AND " + COLUMN_NAME_TYPE + " in ( "
							+ commaSeparatedTypes + ") ";
				}
				Cursor cursor = db.query(TABLE_NAME, null, whereClause,
						new String[] { String.valueOf(timeAfter) }, null, null,
						COLUMN_NAME_TIMESTAMP + " desc ",
						String.valueOf(limit));
				// rowMapping closes the cursor once it has read it.
				return rowMapping(cursor);
			}
		});
	}

	public void deleteTable() {
		// Removes every row but keeps the table; the transaction is marked successful before it
		// ends, so the delete commits.
		sqLiteDatabase.beginTransaction();
		sqLiteDatabase.delete(TABLE_NAME, null, null);
		sqLiteDatabase.setTransactionSuccessful();
		sqLiteDatabase.endTransaction();
	}

	private List<ActivityLog> rowMapping(Cursor cursor) {
		List<ActivityLog> logs = new ArrayList<ActivityLog>();
		try {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_TYPE));
				String object = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_OBJECT));
				long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_TIMESTAMP));
				
				// An ordinal outside Type.values() throws ArrayIndexOutOfBoundsException.
				logs.add(new ActivityLog(Type.values()[type], object, timestamp));
			}
		} finally {
			 cursor.close();
		}		
		return logs;
	}
}
