/*
 * Stores ad items as opaque JSON text rows in the ADS table. The autoincrement id records
 * insertion order, and listAll sorts by it, so rows come back in the order replaceAll wrote them.
 */
package com.obtazo.nemo.ads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad items last fetched from the ads service, each kept as its JSON text in fetch order.
 */
public class AdsDao {

    public static final String TABLE_NAME = "ADS";

    public static final String COLUMN_NAME_ID = "AD_ID";
    public static final String COLUMN_NAME_DATA = "AD_DATA";

    private final SQLiteDatabase sqLiteDatabase;

    /**
     * IF NOT EXISTS lets this statement run again on a database that already has the table without
     * failing.
     */
    public static String getCreateTableSql() {
        return " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_NAME_DATA + " TEXT " +
                "); ";
    }

    public AdsDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Replaces all stored items in one transaction.
     */
    public void replaceAll(List<String> datas) {
        sqLiteDatabase.beginTransaction();
        try {
            // The delete runs inside the same transaction as the inserts. If anything throws
            // before the transaction is marked successful, endTransaction rolls the delete back
            // too and the old rows stay.
            deleteAll();
            for (String data : datas) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_NAME_DATA, data);
                sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
            }
            // Only when this line is reached does endTransaction commit; otherwise it rolls back.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public List<String> listAll() {
        List<String> result = new ArrayList<String>();
        // Only the data column is selected, so getString(0) below reads it. Ordering by the id
        // gives insertion order.
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, new String[] { COLUMN_NAME_DATA }, null, null, null, null, COLUMN_NAME_ID);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public void deleteAll() {
        sqLiteDatabase.delete(TABLE_NAME, null, null);
    }
}
