/*
 * Maps CustomSticker objects to and from the CUSTOM_STICKER table, whose schema it also supplies
 * through getCreateTableSql. create writes with replace and reads the stored row back by the id
 * SQLite returns; findById and listAll run queries and pass the cursor to rowMapping, which
 * converts each row with fromCursor and closes the cursor. The column constants feed the schema,
 * the written values and the read indexes alike, so a column added to one must be added to all
 * three.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomStickerDao {
    private static final Logger logger = Logger.getInstance(CustomStickerDao.class);

    /**
     * CS_ID is declared INTEGER PRIMARY KEY, so in SQLite it is the rowid itself.
     */
    private static final String _ID = "CS_ID";
    private static final String COLUMN_NAME_CUSTOM_STICKER_CODE = "CS_CUSTOM_STICKER_CODE";
    private static final String COLUMN_NAME_KEYPATH = "CS_KEYPATH";
    private static final String COLUMN_NAME_S3ENDPOINT = "CS_S3ENDPOINT";
    public static final String COLUMN_NAME_WIDTH = "CS_WIDTH";
    public static final String COLUMN_NAME_HEIGHT = "CS_HEIGHT";

    public static final String COLUMN_NAME_EFFECT_KEYPATH_1 = "CS_EFFECT_KEYPATH_1";
    public static final String COLUMN_NAME_EFFECT_KEYPATH_2 = "CS_EFFECT_KEYPATH_2";
    public static final String COLUMN_NAME_EFFECT_OFFSET_X = "CS_EFFECT_OFFSET_X";
    public static final String COLUMN_NAME_EFFECT_OFFSET_Y = "CS_EFFECT_OFFSET_Y";
    public static final String COLUMN_NAME_EFFECT_WIDTH = "CS_EFFECT_WIDTH";
    public static final String COLUMN_NAME_EFFECT_HEIGHT = "CS_EFFECT_HEIGHT";

    public static final String TABLE_NAME = "CUSTOM_STICKER";

	/**
	 * IF NOT EXISTS makes the statement a no-op when the table already exists, so it never changes
	 * the columns of an existing table.
	 */
	public static String getCreateTableSql(){
		return  " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + _ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME_CUSTOM_STICKER_CODE + " TEXT, "
                + COLUMN_NAME_KEYPATH + " TEXT, "
                + COLUMN_NAME_S3ENDPOINT+ " TEXT, "
                + COLUMN_NAME_WIDTH + " INTEGER, "
                + COLUMN_NAME_HEIGHT + " INTEGER, "
                + COLUMN_NAME_EFFECT_KEYPATH_1 + " TEXT, "
                + COLUMN_NAME_EFFECT_KEYPATH_2 + " TEXT, "
                + COLUMN_NAME_EFFECT_OFFSET_X + " INTEGER, "
                + COLUMN_NAME_EFFECT_OFFSET_Y + " INTEGER, "
                + COLUMN_NAME_EFFECT_WIDTH + " INTEGER, "
                + COLUMN_NAME_EFFECT_HEIGHT + " INTEGER "
                + "); ";
	}
	
	
	private final SQLiteDatabase sqLiteDatabase;


    /**
     * One value per column, including CS_ID from the sticker's id; the declared IOException is
     * caught by create.
     */
    private static ContentValues createContentValues(CustomSticker customSticker) throws IOException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(_ID, customSticker.getId());
        contentValues.put(COLUMN_NAME_CUSTOM_STICKER_CODE, customSticker.getCustomStickerCode());
        contentValues.put(COLUMN_NAME_KEYPATH, customSticker.getKeyPath());
        contentValues.put(COLUMN_NAME_S3ENDPOINT, customSticker.getS3endpoint());
        contentValues.put(COLUMN_NAME_WIDTH, customSticker.getWidth());
        contentValues.put(COLUMN_NAME_HEIGHT, customSticker.getHeight());

        contentValues.put(COLUMN_NAME_EFFECT_KEYPATH_1, customSticker.getEffectKeyPath1());
        contentValues.put(COLUMN_NAME_EFFECT_KEYPATH_2, customSticker.getEffectKeyPath2());
        contentValues.put(COLUMN_NAME_EFFECT_OFFSET_X, customSticker.getEffectOffsetX());
        contentValues.put(COLUMN_NAME_EFFECT_OFFSET_Y, customSticker.getEffectOffsetY());
        contentValues.put(COLUMN_NAME_EFFECT_WIDTH, customSticker.getEffectWidth());
        contentValues.put(COLUMN_NAME_EFFECT_HEIGHT, customSticker.getEffectHeight());
        return contentValues;
    }

    private static CustomSticker fromCursor(Cursor cursor) throws IOException {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // cursor instead of returning -1.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        String customCode = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CUSTOM_STICKER_CODE));
        String keyPath = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_KEYPATH));
        String s3endpoint = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_S3ENDPOINT));
        int width = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_WIDTH));
        int height = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_HEIGHT));

        String effectKeyPath1 = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_EFFECT_KEYPATH_1));
        String effectKeyPath2 = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_EFFECT_KEYPATH_2));
        int effectOffsetX = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_EFFECT_OFFSET_X));
        int effectOffsetY = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_EFFECT_OFFSET_Y));
        int effectWidth = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_EFFECT_WIDTH));
        int effectHeight = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_EFFECT_HEIGHT));
        return new CustomSticker(id, customCode, keyPath, s3endpoint, width, height, effectKeyPath1, effectKeyPath2, effectOffsetX, effectOffsetY, effectWidth, effectHeight);
    }

    public CustomStickerDao(SQLiteDatabase sqLiteDatabase) {
		this.sqLiteDatabase = sqLiteDatabase;
	}

    public CustomSticker create(CustomSticker customSticker) {
        CustomSticker customStickerInInternal = null;
        try {
            // replace deletes any row with the same CS_ID before inserting and returns the new
            // rowid, or -1 on error. Since CS_ID is the rowid, that value is the sticker's id, so
            // findById reloads exactly what was stored. On -1 or an IOException the method returns
            // null.
            long rowId = sqLiteDatabase.replace(TABLE_NAME, null, createContentValues(customSticker));
            if (rowId != -1) {
                customStickerInInternal = findById(rowId);
            }
        } catch (IOException e) {
            logger.error("could not save custom sticker: " + customSticker.getCustomStickerCode() + ", skip", e);
        }
        return customStickerInInternal;
    }

    public void delete(CustomSticker customSticker) {
        // The sticker must carry an id; rows match on CS_ID alone.
        sqLiteDatabase.delete(TABLE_NAME, _ID + " = ?", new String[]{customSticker.getId().toString()});
    }

    public CustomSticker findById(long id) {
        // A null column list selects every column, which fromCursor needs; returns null when no
        // row has this id.
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, _ID + " = ? ",
                new String[]{String.valueOf(id)}, null, null, null);
        List<CustomSticker> list = rowMapping(cursor);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public List<CustomSticker> listAll() {
        // Highest id first.
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null,
                _ID + " desc ");
        return rowMapping(cursor);
    }

    private List<CustomSticker> rowMapping(Cursor cursor) {
        List<CustomSticker> customStickers;
        try {
            // No rows gives an immutable empty list; otherwise a row whose reading throws
            // IOException is logged and left out, so the result can be shorter than the row count.
            // The finally closes the cursor on every path, including when an unchecked exception
            // escapes.
            if (cursor.getCount() == 0) {
                customStickers = Collections.emptyList();
            } else {
                customStickers = new ArrayList<CustomSticker>();
                while (cursor.moveToNext()) {
                    try {
                        customStickers.add(fromCursor(cursor));
                    } catch (IOException e) {
                        logger.error("could not load custom sticker, skip", e);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return customStickers;
	}
}
