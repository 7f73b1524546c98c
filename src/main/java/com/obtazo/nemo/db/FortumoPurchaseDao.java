/*
 * Stores and reads purchase records in one SQLite table, with one row per purchase keyed by FP_ID.
 * The table is created from the SQL that getCreateTableSql returns, and the instance methods then
 * work on the database passed to the constructor. Writes go through update, which takes a key from
 * the current epoch second when the purchase has none and then replaces the whole row. Reads build
 * a query, map each cursor row to a purchase object and close the cursor in a finally block. The
 * delete method and both find methods also dump every stored row to the debug log.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.purchase.model.FortumoPurchase;
import com.obtazo.nemo.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FortumoPurchaseDao {

    private static final Logger logger = Logger.getInstance(FortumoPurchaseDao.class);

    private final SQLiteDatabase sqLiteDatabase;

    /**
     * Package-private, so other classes in this package can refer to the table by name.
     */
    static final String TABLE_NAME = "FORTUMO_PURCHASE";

    /**
     * Declared as INTEGER PRIMARY KEY, which makes it SQLite's rowid alias, so two rows can never
     * share a key and a replace with an existing key overwrites that row.
     */
    private static final String _ID = "FP_ID";
    private static final String COLUMN_NAME_PRODUCT_ID = "FP_PRODUCT_ID";
    private static final String COLUMN_NAME_TO = "FP_PRODUCT_TO";
    private static final String COLUMN_NAME_PHASE_NUMBER = "FP_PHASE_NUMBER";
    private static final String COLUMN_NAME_USERNAME = "FP_USERNAME";
    private static final String COLUMN_NAME_STICKER_REVISION = "FP_STICKER_REVISION";
    private static final String COLUMN_NAME_STICKER_ITEM_FORTUMO_NAME_SUFFIX = "FP_STICKER_ITEM_FORTUMO_NAME_SUFFIX";
    private static final String COLUMN_NAME_FORTUMO_USER_ID = "FP_FORTUMO_USER_ID";
    private static final String COLUMN_NAME_FORTUMO_PAYMENT_CODE = "FP_FORTUMO_PAYMENT_CODE";
    private static final String COLUMN_NAME_TIMESTAMP ="FP_TIMESTAMP";

    public FortumoPurchaseDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * IF NOT EXISTS lets the statement run on every database open without failing. Numbers are
     * NUMERIC and strings are TEXT, and the key is the only column with a constraint.
     */
    public static String getCreateTableSql() {
        return "" +
                " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_NAME_PRODUCT_ID + " TEXT, " +
                COLUMN_NAME_TO + " TEXT, " +
                COLUMN_NAME_PHASE_NUMBER + " NUMERIC, " +
                COLUMN_NAME_TIMESTAMP + " NUMERIC, " +
                COLUMN_NAME_USERNAME + " TEXT, " +
                COLUMN_NAME_STICKER_REVISION + " NUMERIC, " +
                COLUMN_NAME_STICKER_ITEM_FORTUMO_NAME_SUFFIX + " TEXT, " +
                COLUMN_NAME_FORTUMO_USER_ID + " TEXT, " +
                COLUMN_NAME_FORTUMO_PAYMENT_CODE + " TEXT " +
                "); ";
    }

    /**
     * Puts all ten columns, the key included, so a replace always writes a complete row rather
     * than a partial one.
     */
    private ContentValues createContentValues(FortumoPurchase purchase) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(_ID, purchase.getId());
        contentValues.put(COLUMN_NAME_PRODUCT_ID, purchase.getProductId());
        contentValues.put(COLUMN_NAME_TO, purchase.getTo());
        contentValues.put(COLUMN_NAME_PHASE_NUMBER, purchase.getPhaseNumber());
        contentValues.put(COLUMN_NAME_STICKER_REVISION, purchase.getStickerRevision());
        contentValues.put(COLUMN_NAME_STICKER_ITEM_FORTUMO_NAME_SUFFIX, purchase.getStickerItemFortumoNameSuffix());
        contentValues.put(COLUMN_NAME_USERNAME, purchase.getUsername());
        contentValues.put(COLUMN_NAME_FORTUMO_USER_ID, purchase.getFortumoUserId());
        contentValues.put(COLUMN_NAME_FORTUMO_PAYMENT_CODE, purchase.getFortumoPaymentCode());
        contentValues.put(COLUMN_NAME_TIMESTAMP, purchase.getTimestamp());
        return contentValues;
    }

    /**
     * Reads the whole table through listAll and logs it as one message, so every caller pays for a
     * full table scan.
     */
    private void debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("vvvvvv FortumoPurchase vvvvvv\n");
        for (FortumoPurchase purchase: listAll()) {
            sb.append(purchase.toString());
            sb.append("\n");
        }
        sb.append("^^^^^^ FortumoPurchase ^^^^^^\n");
        logger.debug(sb.toString());
    }

    /**
     * delete the purchase by unique purchase id
     */
    public void delete(FortumoPurchase purchase) {
        logger.debug("delete:" + purchase);
        // The purchase must already carry an id, because getId().toString() is called on it to
        // bind the key.
        sqLiteDatabase.delete(TABLE_NAME, _ID + " = ? ", new String[]{purchase.getId().toString()});
        // Runs after the delete, so the dump shows the table without the removed row.
        debug();
    }

    /**
     * A null where clause matches every row, and the return value is the number of rows deleted.
     */
    public int deleteAll() {
        return sqLiteDatabase.delete(TABLE_NAME, null, null);
    }

    public FortumoPurchase findById(long id) {
        debug();
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);
        // The long key is bound as a string argument. Because the key is a primary key, the result
        // has at most one row.
        Cursor cursor = sqBuilder.query(sqLiteDatabase, null, _ID + " = ? ", new String[]{String.valueOf(id)}, null, null, null);
        try {
            List<FortumoPurchase> foundList = rowMapping(cursor);
            if (foundList.size() == 0) {
                return null;
            } else {
                return foundList.get(0);
            }
        } finally {
            cursor.close();
        }
    }

    public FortumoPurchase findByProductId(String productId, String to) {
        debug();
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);
        // Ordering by key ascending makes the choice among duplicates stable: the row with the
        // lowest key wins.
        Cursor cursor = sqBuilder.query(sqLiteDatabase, null, COLUMN_NAME_PRODUCT_ID + " = ? AND " + COLUMN_NAME_TO + " = ?", new String[]{productId, to}, null, null, _ID + " asc ");
        try {
            List<FortumoPurchase> foundList = rowMapping(cursor);

            if (foundList.size() == 0) {
                return null;
            } else {
                if(foundList.size() > 1) {
                    logger.warn("found duplicate fortumo purchase, choose first");
                }
                return foundList.get(0);
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row at the cursor's current position. Columns are found by name, so the SELECT *
     * column order does not matter.
     */
    private FortumoPurchase fromCursor(Cursor cursor) {
        return new FortumoPurchase(
                cursor.getLong(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PHASE_NUMBER)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERNAME)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_STICKER_REVISION)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_STICKER_ITEM_FORTUMO_NAME_SUFFIX)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FORTUMO_USER_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FORTUMO_PAYMENT_CODE)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIMESTAMP))
        );
    }

    public List<FortumoPurchase> listAll() {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);
        // A null projection selects every column, and with no ORDER BY the rows come in whatever
        // order SQLite returns.
        Cursor cursor = sqBuilder.query(sqLiteDatabase, null, null, null, null, null, null, null);

        try {
            List<FortumoPurchase> foundList = rowMapping(cursor);

            if (foundList.size() == 0) {
                // The empty result is Collections.emptyList(), which cannot be modified, while a
                // non-empty result is an ArrayList, so callers should not add to what they get
                // back.
                return Collections.emptyList();
            } else {
                return foundList;
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * A freshly queried cursor sits before its first row, so moveToNext visits each row once. Both
     * branches return a new ArrayList, and the cursor is left open for the caller's finally block
     * to close.
     */
    private List<FortumoPurchase> rowMapping(Cursor cursor) {
        List<FortumoPurchase> foundList;
        if (cursor.getCount() == 0) {
            foundList = new ArrayList<FortumoPurchase>();
        } else {
            foundList = new ArrayList<FortumoPurchase>();
            while (cursor.moveToNext()) {
                foundList.add(fromCursor(cursor));
            }
        }
        return foundList;
    }

    /**
     * Inserts a new purchase or overwrites the stored row with the same key. A purchase without an
     * id gets one here, and the id is set on the passed object itself.
     */
    public void update(FortumoPurchase purchase) {
        if (purchase.getId() == null) {
            // The lock covers only this DAO instance, so only callers sharing it are kept from
            // picking the same second as a key.
            synchronized (this) {
                // use the current second as the unique id, waiting while that id is taken
                while (true) {
                    // The id is checked again inside the lock.
                    if (purchase.getId() == null)  {
                        // The key is whole seconds, for example 12345678 ms gives key 12345, so at
                        // most one new purchase per second can get a key.
                        long uniquePrimaryKey = System.currentTimeMillis() / 1000;
                        FortumoPurchase found = findById(uniquePrimaryKey);
                        if (found != null) {
                            logger.warn("duplicate purchase id, wait and retry");
                            try {
                                // Waiting a second moves the clock to a key that has not been
                                // tried yet. On interrupt the flag is restored and the loop
                                // continues, and it keeps retrying until a free second is found.
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            purchase.setId(uniquePrimaryKey);
                            break;
                        }
                    } else {
                        break;
                    }
                }

            }
        }
        // replace is SQLite's INSERT OR REPLACE, so it works both for new purchases and for ones
        // already stored. It returns -1 when the write fails.
        long rowId = sqLiteDatabase.replace(TABLE_NAME, null, createContentValues(purchase));
        if (rowId < 0) {
            logger.warn("replace failed:" + purchase);
        }
    }

}
