package com.obtazo.nemo.sticker.shop;

/**
 * Constants of Android Market in-app billing (version 2).
 */
public class Consts {

    /**
     * Response codes in the order Market numbers them.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * An index out of range gives RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * Purchase states in the order Market numbers them.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * An index out of range gives CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * Returned when a request got no request id from Market.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
