/*
 * Implements a typed key-value store in the NEMO_PREFERENCE table. Each row holds a key, the value
 * as text from String.valueOf, and the ordinal of a Type. The put methods write one row per key
 * and replace any existing row. The typed getters look up the key, compare the stored type with
 * the requested one, and parse the text back into the boxed type. They fall back to the caller's
 * default when the key is missing or the type differs. listAll rebuilds every row into a map of
 * boxed values.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PreferenceDao {
	public static final String PREFERNCE_TABLE_NAME = "NEMO_PREFERENCE";

	private final SQLiteDatabase sqLiteDatabase;

	private final static Logger debugLogger = Logger.getInstance(PreferenceDao.class);

	/**
	 * The declaration order of these constants decides both the projection order and the column
	 * indexes the getters use. KEY is index 0, VALUE is 1 and TYPE is 2, because cursor reads use
	 * Column.X.ordinal() as the column index.
	 */
	public enum Column {
		KEY("KEY", "TEXT PRIMARY KEY"),
		VALUE("VALUE", "TEXT"),
		TYPE("TYPE", "NUMERIC")
		;
	
		private String columnName;
	
		private String dbType;
	
		/**
		 * Returns the prefixed names in declaration order, for example
		 * ["NP_KEY","NP_VALUE","NP_TYPE"]. That order matches the ordinal-based indexes used when
		 * reading cursors.
		 */
		public static String[] getProjection() {
			Column[] values = Column.values();
			String[] projections = new String[values.length];
			for (int i = 0 ; i < values.length ; i++) {
				projections[i] = values[i].getName();
			}
			return projections;
		}
	
		Column(String columnName, String dbType) {
	
			this.columnName = columnName;
			this.dbType = dbType;
		}
	
		public final String getDbType() {
			return dbType;
		}
	
		public String getName() {
			return "NP_" + columnName;
		}
	}
	
	/**
	 * The ordinals of these constants are stored in the TYPE column: BOOLEAN=0, FLOAT=1, INT=2,
	 * LONG=3 and STRING=4. Reordering or inserting constants would change how existing rows are
	 * read.
	 */
	public enum Type {
		BOOLEAN,
		FLOAT,
		INT,
		LONG,
		STRING
		;
	}
	
	/**
	 * With the current constants this produces "CREATE TABLE IF NOT EXISTS NEMO_PREFERENCE(NP_KEY
	 * TEXT PRIMARY KEY,NP_VALUE TEXT,NP_TYPE NUMERIC);". The comma is left off after the last
	 * column.
	 */
	public static String getCreateTableSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(PREFERNCE_TABLE_NAME);
		buffer.append("(");
		Column[] values = Column.values();
		for (int i = 0 ; i < values.length ; i++) {
			buffer.append(values[i].getName());
			buffer.append(" ");
			buffer.append(values[i].getDbType());
			if (i != values.length - 1) {
				buffer.append(",");
			}
		}
		buffer.append(");");
		return buffer.toString();
	}
	
	public PreferenceDao(SQLiteDatabase sqLiteDatabase) {
		super();
		this.sqLiteDatabase = sqLiteDatabase;
	}
	
	/**
	 * For example, putInt("count", 5) yields NP_KEY="count", NP_VALUE="5" and NP_TYPE=2. A null
	 * value is stored as the text "null", because String.valueOf turns a null object into that
	 * string.
	 */
	private ContentValues createContentValues(String key, Object value, Type type) {
		ContentValues cv = new ContentValues();
		cv.put(Column.KEY.getName(), key);
		cv.put(Column.VALUE.getName(), String.valueOf(value));
		cv.put(Column.TYPE.getName(), type.ordinal());
		return cv;
	}

	public Boolean getBoolean(String key, Boolean defValue) {
		Cursor cursor = queryKey(key);
		try {
			if (!cursor.moveToNext()) {
				return defValue;
			}
			// If the key was last written with a different type, this logs a warning and returns
			// the default instead of reinterpreting the text.
			if( Type.BOOLEAN.ordinal() != cursor.getInt(Column.TYPE.ordinal())){
				debugLogger.warn("type not matched:"+key);
				return defValue;
			}
			// Boolean.valueOf returns true only for the text "true", ignoring case, so any other
			// stored text reads as false.
			return Boolean.valueOf(cursor.getString(Column.VALUE.ordinal()));
		} finally {
			cursor.close();
		}
	}

	public Float getFloat(String key, Float defValue) {
		Cursor cursor = queryKey(key);
		try {
			if (!cursor.moveToNext()) {
				return defValue;
			}
			if( Type.FLOAT.ordinal() != cursor.getInt(Column.TYPE.ordinal())){
				debugLogger.warn("type not matched:"+key);
				return defValue;
			}
			// The stored text is parsed back, so "2.5" written by putFloat reads as 2.5f.
			return Float.valueOf(cursor.getString(Column.VALUE.ordinal()));
		} finally {
			cursor.close();
		}
	}

	public Integer getInt(String key, Integer defValue) {
		Cursor cursor = queryKey(key);
		try {
			if (!cursor.moveToNext()) {
				return defValue;
			}
			if( Type.INT.ordinal() != cursor.getInt(Column.TYPE.ordinal())){
				debugLogger.warn("type not matched:"+key);
				return defValue;
			}
			return Integer.valueOf(cursor.getString(Column.VALUE.ordinal()));
		} finally {
			cursor.close();
		}
	}

	public Long getLong(String key, Long defValue) {
		Cursor cursor = queryKey(key);
		try {
			if (!cursor.moveToNext()) {
				return defValue;
			}
			if( Type.LONG.ordinal() != cursor.getInt(Column.TYPE.ordinal())){
				debugLogger.warn("type not matched:"+key);
				return defValue;
			}
			// Long values round-trip through their decimal text, so the full long range is kept.
			return Long.valueOf(cursor.getString(Column.VALUE.ordinal()));
		} finally {
			cursor.close();
		}
	}

	public String getString(String key, String defValue) {
		Cursor cursor = queryKey(key);
		try {
			if (!cursor.moveToNext()) {
				return defValue;
			}
			if( Type.STRING.ordinal() != cursor.getInt(Column.TYPE.ordinal())){
				debugLogger.warn("type not matched:"+key);
				return defValue;
			}
			return String.valueOf(cursor.getString(Column.VALUE.ordinal()));
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Each row is converted according to its stored type ordinal. A row whose ordinal matches no
	 * Type constant is skipped. An empty table gives a new empty map.
	 */
	public Map<String, Object> listAll() {
		Map<String, Object> result = new HashMap<String, Object>();
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(PREFERNCE_TABLE_NAME);
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Column.getProjection(), null, null, null, null, null);

		try {
			if (cursor.getCount() == 0) {
				return new HashMap<String, Object>();
			}
			while (cursor.moveToNext()) {
				if( Type.BOOLEAN.ordinal() == cursor.getInt(Column.TYPE.ordinal())){
					result.put(cursor.getString(Column.KEY.ordinal()), Boolean.valueOf(cursor.getString(Column.VALUE.ordinal())));
				}
				else if( Type.FLOAT.ordinal()== cursor.getInt(Column.TYPE.ordinal())){
					result.put(cursor.getString(Column.KEY.ordinal()), Float.valueOf(cursor.getString(Column.VALUE.ordinal())));
				}
				else if( Type.INT.ordinal() == cursor.getInt(Column.TYPE.ordinal())){
					result.put(cursor.getString(Column.KEY.ordinal()), Integer.valueOf(cursor.getString(Column.VALUE.ordinal())));
				}
				else if( Type.LONG.ordinal() == cursor.getInt(Column.TYPE.ordinal())){
					result.put(cursor.getString(Column.KEY.ordinal()), Long.valueOf(cursor.getString(Column.VALUE.ordinal())));
				}
				else if( Type.STRING.ordinal() == cursor.getInt(Column.TYPE.ordinal())){
					result.put(cursor.getString(Column.KEY.ordinal()), cursor.getString(Column.VALUE.ordinal()));
				}
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The value must be of the boxed class that matches the type, or the cast throws
	 * ClassCastException. The default branch keeps the switch returning a value on every path.
	 */
	public boolean put(String key, Object value, Type type) {
		switch (type) {
		case BOOLEAN:
			return putBoolean(key,(Boolean) value);
		case FLOAT:
			return putFloat(key,(Float) value);
		case INT:
			return putInt(key,(Integer) value);
		case LONG:
			return putLong(key,(Long) value);
		case STRING:
			return putString(key,(String) value);
		default:
			return false;
		}
		
	}
	
	public boolean putBoolean(String key, Boolean value) {
		// insertWithOnConflict returns -1 on failure, which maps to false. Replacing by key also
		// replaces the stored type. After putString on a key that held an int, getInt for that key
		// returns its default.
		long insertWithOnConflict = sqLiteDatabase.insertWithOnConflict(PREFERNCE_TABLE_NAME, null, createContentValues(key, value, Type.BOOLEAN), SQLiteDatabase.CONFLICT_REPLACE);
		return -1 != insertWithOnConflict;
	}

	public boolean putFloat(String key, Float value) {
		long insertWithOnConflict = sqLiteDatabase.insertWithOnConflict(PREFERNCE_TABLE_NAME, null, createContentValues(key, value, Type.FLOAT), SQLiteDatabase.CONFLICT_REPLACE);
		return -1 != insertWithOnConflict;
	}

	public boolean putInt(String key, Integer value) {
		long insertWithOnConflict = sqLiteDatabase.insertWithOnConflict(PREFERNCE_TABLE_NAME, null, createContentValues(key, value, Type.INT), SQLiteDatabase.CONFLICT_REPLACE);
		return -1 != insertWithOnConflict;
	}

	public boolean putLong(String key, Long value) {
		long insertWithOnConflict = sqLiteDatabase.insertWithOnConflict(PREFERNCE_TABLE_NAME, null, createContentValues(key, value, Type.LONG), SQLiteDatabase.CONFLICT_REPLACE);
		return -1 != insertWithOnConflict;
	}

	public boolean putString(String key, String value) {
		long insertWithOnConflict = sqLiteDatabase.insertWithOnConflict(PREFERNCE_TABLE_NAME, null, createContentValues(key, value, Type.STRING), SQLiteDatabase.CONFLICT_REPLACE);
		return -1 != insertWithOnConflict;
	}

	/**
	 * The caller owns the returned cursor and must close it, as each getter does in its finally
	 * block.
	 */
	private Cursor queryKey(String key) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(PREFERNCE_TABLE_NAME);
        String selection = Column.KEY.getName()+"=?";
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Column.getProjection(),
				selection, new String[] { key }, null, null, null);
		return cursor;
	}
}
