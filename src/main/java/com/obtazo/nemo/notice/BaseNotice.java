/*
 * Base for notices stored as rows of the NOTICE table, where each row holds JSON content, a read
 * flag and a type name. fromCursor decodes the content through the NoticeMapper and then sets the
 * id and read flag from their own columns. createContentValues does the reverse and writes the
 * content, the read flag and the type, but no id. Equality and hashing depend only on the row id
 * and the concrete class.
 */
package com.obtazo.nemo.notice;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class BaseNotice implements INotice {

    public static final String COLUMN_NAME_CONTENT = "NTC_CONTENT", COLUMN_NAME_READ = "NTC_READ", COLUMN_NAME_TYPE = "NTC_TYPE", TABLE_NAME = "NOTICE",
            _ID = "NTC_ID";

    public static final String[] PROJECTION = { _ID, COLUMN_NAME_CONTENT, COLUMN_NAME_READ, COLUMN_NAME_TYPE };

    private boolean read;

    private long id;

    public static BaseNotice fromCursor(Cursor cursor, NoticeMapper noticeMapper) {
        String jsonContent = cursor.getString(cursor.getColumnIndexOrThrow(BaseNotice.COLUMN_NAME_CONTENT));
        BaseNotice baseNotice = (BaseNotice) noticeMapper.decode(jsonContent);
        // The id and read flag come from their own columns and override whatever the decoded
        // object holds.
        baseNotice.setId(cursor.getInt(cursor.getColumnIndexOrThrow(BaseNotice._ID)));
        // Any stored value above zero counts as read, and zero counts as unread.
        baseNotice.setRead(cursor.getInt(cursor.getColumnIndexOrThrow(BaseNotice.COLUMN_NAME_READ)) > 0);
        return baseNotice;
    }

    public ContentValues createContentValues(NoticeMapper noticeMapper) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_CONTENT, noticeMapper.encode(this));
        contentValues.put(COLUMN_NAME_READ, read);
        // The type column holds the simple class name, for example "HtmlNotice" for an HtmlNotice.
        contentValues.put(COLUMN_NAME_TYPE, getNoticeType());
        return contentValues;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseNotice other = (BaseNotice) obj;
        // Two notices of the same class are equal exactly when their ids match, so two notices
        // that were never given an id both have id 0 and compare equal.
        if (id != other.id)
            return false;
        return true;
    }

    public long getId() {
        return id;
    }

    protected final String getNoticeType() {
        return this.getClass().getSimpleName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, which stays
        // consistent with equals.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    @Override
    public boolean isType(Class<? extends INotice> noticeClass) {
        // Matches only the exact class, so a subclass of noticeClass returns false.
        return this.getClass().equals(noticeClass);
    }

    private void setId(long id) {
        this.id = id;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String toString() {
        return "BaseNotice [read=" + read + ", id=" + id + ", getNoticeType()=" + getNoticeType() + ", isHidden()=" + isHidden() + "]";
    }

}
