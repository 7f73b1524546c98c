/*
 * Holds one sticker package as four fixed values: category, summary, a new flag and the sticker
 * codes. A thumbnail file name is also offered, the same for every package.
 */
package com.obtazo.nemo.setting.sticker.model;

import java.util.Arrays;
import java.util.List;

public class StickerPackage {

    private final String category;
    private final String summary;
    private final boolean newSticker;
    private final List<String> stickerCodes;

    public StickerPackage(String category, String summary, boolean newSticker, List<String> stickerCodes) {
        this.category = category;
        this.summary = summary;
        this.newSticker = newSticker;
        this.stickerCodes = stickerCodes;
    }

    public String getCategory() {
        return category;
    }

    public List<String> getStickerCodes() {
        return stickerCodes;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns a constant, so the name does not depend on the package's category or codes.
     */
    public String getThumbnailName() {
        return "thumbnail-android.png";
    }

    public boolean isNewSticker() {
        return newSticker;
    }

    /**
     * Prints the category under the label "code". It needs stickerCodes to be non-null, since it
     * calls toArray on it.
     */
    @Override
    public String toString() {
        return "StickerPackage [code=" + category + ", summary=" + summary + ", newSticker=" + newSticker
                + ", stickerCodes=" + Arrays.toString(stickerCodes.toArray()) + "]";
    }
}
