/*
 * Holds one row of the local purchase-state table for a Google Play sticker purchase: product,
 * recipient, phase, the store's signed data and signature, a notify id and a timestamp. fromCursor
 * builds an instance from a row read in PROJECTION order, and createContentValues turns one back
 * into column values for writing. The database id is kept apart from the other fields: it is set
 * after construction and is not part of the written values.
 */
package com.obtazo.nemo.purchase.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * スタンプ購入時のフェイズ、Google Play情報、タイムスタンプ持つ。この情報はDBのテーブルにおいて保管される。<br>
 * Model class for the purchase state. This class correspond to a tuple of DB.
 */
public class GooglePlayPurchase implements Serializable {

    private static final long serialVersionUID = 2007516810158319467L;

    /**
     * Reads columns by position, so the cursor must have been queried with PROJECTION or the same
     * column order. The literal positions equal the COLUMN_INDEX constants.
     */
    public static GooglePlayPurchase fromCursor(Cursor cursor) {
        GooglePlayPurchase purchase = new GooglePlayPurchase(
                cursor.getString(1), cursor.getString(2), // 1 is PS_PRODUCT_ID, 2 is PS_PRODUCT_TO
                cursor.getInt(3), cursor.getString(4), cursor.getString(5), // 3 is PS_STATE, 4 is PS_SIGNEDDATA, 5 is PS_SIGNATURE
                cursor.getString(6), cursor.getLong(7)); // 6 is PS_NOTIFYID, 7 is TIMETSTAMP
        // The id goes through setId because neither constructor takes it.
        purchase.setId(cursor.getLong(0)); // 0 is _ID
        return purchase;
    }

    /**
     * Phase namber of requires that have not been submitted to Play Store.
     */
    public static final int PHASE_WAITING_PURCHASE = 1;

    /**
     * Phase namber of requires be in the middle of waiting a RPC response.
     */
    public static final int PHASE_WAITING_RPC = 2;

    // DB column information
    public static final String TABLE_NAME = "PURCHASE_STATE";
    /**
     * The constant is named _ID, but the column it names is PS_ID.
     */
    public static final String _ID = "PS_ID";
    public static final String COLUMN_NAME_PRODUCT_ID = "PS_PRODUCT_ID";
    public static final String COLUMN_NAME_TO = "PS_PRODUCT_TO";
    public static final String COLUMN_NAME_STATE = "PS_STATE";
    public static final String COLUMN_NAME_SIGNEDDATA = "PS_SIGNEDDATA";
    public static final String COLUMN_NAME_SIGNATURE = "PS_SIGNATURE";
    public static final String COLUMN_NAME_NOTIFYID = "PS_NOTIFYID";
    public static final String COLUMN_NAME_TIMESTAMP = "PS_TIMESTAMP";

    // column index
    public static final String[] PROJECTION = new String[] {_ID, COLUMN_NAME_PRODUCT_ID, COLUMN_NAME_TO, COLUMN_NAME_STATE,
            COLUMN_NAME_SIGNEDDATA, COLUMN_NAME_SIGNATURE, COLUMN_NAME_NOTIFYID, COLUMN_NAME_TIMESTAMP};
    /**
     * Each index is the position of its column in PROJECTION. Reordering PROJECTION without
     * updating these and fromCursor would read the wrong columns.
     */
    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_PRODUCT_ID = 1;
    public static final int COLUMN_INDEX_TO = 2;
    public static final int COLUMN_INDEX_STATE = 3;
    public static final int COLUMN_INDEX_SIGNEDDATA = 4;
    public static final int COLUMN_INDEX_SIGNATURE = 5;
    public static final int COLUMN_INDEX_NOTIFYID = 6;
    public static final int COLUMN_INDEX_TIMESTAMP = 7;

    /**
     * Stays 0 until setId is called, for example by fromCursor.
     */
    private long id;
    /**
     * productId is fixed at construction; every other field can change through setters.
     */
    private final String productId;
    private String to;

    /**
     * Holds one of the PHASE_ constants and is written to the PS_STATE column.
     */
    private int phaseNumber;

    private String signedData;
    private String signature;
    private String notifyId;
    private long timestamp;

    public GooglePlayPurchase(String productId, String to) {
        // A new purchase starts waiting for the store, with no signed data, signature or notify
        // id, and is stamped with the current time.
        this(productId, to, PHASE_WAITING_PURCHASE, null, null, null, System.currentTimeMillis());
    }

    private GooglePlayPurchase(String productId, String to, int phaseNumber, String signedData, String signature, String notifyId, long timestamp) {
        this.productId = productId;
        this.to = to;
        this.phaseNumber = phaseNumber;
        this.signedData = signedData;
        this.signature = signature;
        this.notifyId = notifyId;
        this.timestamp = timestamp;
    }

    public ContentValues createContentValues(){
        // Leaves the id column out, so the row's id is never written from this object.
        final ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_NAME_PRODUCT_ID, getProductId());
        initialValues.put(COLUMN_NAME_TO, getTo());
        initialValues.put(COLUMN_NAME_STATE, getPhaseNumber());
        initialValues.put(COLUMN_NAME_SIGNEDDATA, getSignedData());
        initialValues.put(COLUMN_NAME_SIGNATURE, getSignature());
        initialValues.put(COLUMN_NAME_NOTIFYID, getNotifyId());
        initialValues.put(COLUMN_NAME_TIMESTAMP, getTimestamp());
        return initialValues;
    }

    public final long getId(){
        return this.id;
    }
    public final void setId(long id){
        this.id = id;
    }
    public final String getNotifyId() {
        return notifyId;
    }

    public final void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public final int getPhaseNumber() {
        return phaseNumber;
    }

    public final void setPhaseNumber(int phaseNumber) {
        this.phaseNumber = phaseNumber;
    }

    public final String getProductId() {
        return productId;
    }

    public final String getSignature() {
        return signature;
    }

    public final void setSignature(String signature) {
        this.signature = signature;
    }

    public final String getSignedData() {
        return signedData;
    }

    public final void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getTo() {
        return to;
    }

    public final void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        // The label reads PurchaseState rather than the class name.
        return "PurchaseState [id=" + id + ", productId=" + productId + ", to=" + to + ", phaseNumber=" + phaseNumber + ", signedData=" + signedData + ", signature="
                + signature + ", notifyId=" + notifyId + ", timestamp=" + timestamp + "]";
    }

}
