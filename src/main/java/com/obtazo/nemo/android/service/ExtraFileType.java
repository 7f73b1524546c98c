/*
 * Lists kinds of extra files, each tied to a local folder name that getLocalPreserveFolder
 * returns; only STICKER and WALLPAPER have a non-empty name.
 */
package com.obtazo.nemo.android.service;

public enum ExtraFileType {
    STICKER("sticker"), STICKER_PACKAGE(""), WALLPAPER("cubie_wallpaper"), STICKER_CATEGORY_ICON(""),
    STICKER_THUMBNAIL(""), STICKER_ITEM_THUMBNAIL(""), STICKER_ITEM_SAMPLE(""), STICKER_CATEGORY_THUMBNAIL(""),
    CUSTOM_STICKER(""), CUSTOM_STICKER_EFFECT(""), CUSTOM_STICKER_THUMBNAIL("");

    final protected String localPreserveFolder;
    ExtraFileType(String localPreserveFolder) {
        this.localPreserveFolder = localPreserveFolder;
    }

    public String getLocalPreserveFolder() {
        return localPreserveFolder;
    }
}
