package com.obtazo.nemo.model.purchase;

/**
 * What a purchase buys; recorded in its DeveloperPayload.
 */
public enum ProductType {
    STICKER
}
