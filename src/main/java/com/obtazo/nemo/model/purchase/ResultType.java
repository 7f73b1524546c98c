package com.obtazo.nemo.model.purchase;

/**
 * The server's verdict on a purchase receipt.
 */
public enum ResultType {
    SUCCESS, FAILED
}
