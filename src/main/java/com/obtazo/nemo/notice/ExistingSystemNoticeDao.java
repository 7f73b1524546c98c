/*
 * Writes system notice ids into the EXISTING_SYSTEM_NOTICE table. insertAll inserts the items one
 * at a time and returns, in input order, only those whose insert reported success.
 */
package com.obtazo.nemo.notice;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ExistingSystemNoticeDao {

    private final SQLiteDatabase sqLiteDatabase;

    public ExistingSystemNoticeDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public void deleteAll() {
        // A null where-clause removes every row in the table.
        sqLiteDatabase.delete(ExistingSystemNotice.TABLE_NAME, null, null);
    }

    public boolean insert(ExistingSystemNotice existingSystemNotice) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so false here means the
        // row was not written.
        return sqLiteDatabase.insert(ExistingSystemNotice.TABLE_NAME, null, existingSystemNotice.createContentValues()) != -1;
    }

    /**
     * An empty input gives an empty result. No transaction is opened here, so an earlier success
     * stays in the table even if a later insert fails.
     */
    public List<ExistingSystemNotice> insertAll(List<ExistingSystemNotice> existingSystemNotices) {
        List<ExistingSystemNotice> newSystemNotices = new ArrayList<ExistingSystemNotice>();

        for (ExistingSystemNotice existingSystemNotice : existingSystemNotices) {
            boolean isInserted = insert(existingSystemNotice);
            if (isInserted) {
                newSystemNotices.add(existingSystemNotice);
            }
        }

        return newSystemNotices;
    }
}
