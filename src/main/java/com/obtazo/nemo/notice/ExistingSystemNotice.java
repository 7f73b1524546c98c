/*
 * Row model for the EXISTING_SYSTEM_NOTICE table, which holds only a system notice id.
 * createContentValues builds the single-column row, and equality and hashing use the systemId
 * alone. A null systemId equals only another null systemId.
 */
package com.obtazo.nemo.notice;

import android.content.ContentValues;

public class ExistingSystemNotice {

    /**
     * These are the table name and its only column; PROJECTION lists that single column.
     */
    public static final String  TABLE_NAME = "EXISTING_SYSTEM_NOTICE", _SYSTEM_ID = "ESN_SYSTEM_ID";

    public static final String[] PROJECTION = {_SYSTEM_ID};

    private String systemId;

    public ExistingSystemNotice(String systemId) {
        this.systemId = systemId;
    }

    public ContentValues createContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ExistingSystemNotice._SYSTEM_ID, systemId);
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
        ExistingSystemNotice other = (ExistingSystemNotice) obj;
        if (systemId == null) {
            if (other.systemId != null)
                return false;
        } else if (!systemId.equals(other.systemId))
            return false;
        return true;
    }

    public String getSystemId() {
        return systemId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
        return result;
    }

    /**
     * Changing the id changes equals and hashCode, so an instance already stored in a hash-based
     * collection is not found after this call.
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String toString() {
        return "ExistingSystemNotice [systemId=" + systemId + "]";
    }
}
