/*
 * Maps a read acknowledgement, one message id paired with one receiver uid, to and from a row of
 * the READED_ACK table. fromCursor reads the two columns listed in PROJECTION by name from the
 * cursor's current row, and createContentValues writes the same two columns back, so the two
 * directions stay symmetric. equals and hashCode both use only the two fields, so two acks for the
 * same message and receiver count as equal in hash-based collections.
 */
package com.obtazo.nemo.message.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class ReadedAck implements Serializable {

    private static final long serialVersionUID = 5814561716049757265L;
    public static final String TABLE_NAME = "READED_ACK";
    
    public static final String   COLUMN_NAME_MESSAGE_ID = "RA_MESSAGE_ID";
    public static final String   COLUMN_NAME_RECEIVER_UID = "RA_RECEIVER_UID";

    /**
     * PROJECTION lists exactly the columns fromCursor looks up; a query made without them makes
     * getColumnIndex return -1, and getString then fails.
     */
    public static final String[] PROJECTION             = {
            COLUMN_NAME_MESSAGE_ID
            ,COLUMN_NAME_RECEIVER_UID
    };
    /**
     * Reads the cursor's current position, so the caller must have moved the cursor onto a row
     * first.
     */
    public static ReadedAck fromCursor(Cursor c) {
        return new ReadedAck(c.getString(c.getColumnIndex(COLUMN_NAME_MESSAGE_ID)), 
                             c.getString(c.getColumnIndex(COLUMN_NAME_RECEIVER_UID)));
    }

    final String   messageId;
    final String   receiverUid;
    
    public ReadedAck(String messageId, String receiverUid) {
        this.messageId = messageId;
        this.receiverUid = receiverUid;
    }

    public ContentValues createContentValues() {
        ContentValues value = new ContentValues();
        value.put(COLUMN_NAME_MESSAGE_ID, getMessageId());
        value.put(COLUMN_NAME_RECEIVER_UID, getReceiverUid());
        
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReadedAck other = (ReadedAck) obj;
        // Null fields are compared null-safely: two nulls match, while a null against a value does
        // not.
        if (messageId == null) {
            if (other.messageId != null)
                return false;
        } else if (!messageId.equals(other.messageId))
            return false;
        if (receiverUid == null) {
            if (other.receiverUid != null)
                return false;
        } else if (!receiverUid.equals(other.receiverUid))
            return false;
        return true;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the standard multiplier-31 mix, and a null field adds 0, which matches equals
        // treating two nulls as equal; with both fields null the result is 31*(31*1+0)+0 = 961.
        result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
        result = prime * result + ((receiverUid == null) ? 0 : receiverUid.hashCode());
        return result;
    }

}
