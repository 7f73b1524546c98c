/*
 * Describes one sticker category by its code and thumbnail path, and builds the key paths of its
 * tab icons from the code. Equality and hash code both use the same two-field array, so categories
 * with equal code and thumbnail path act as one in sets and maps.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StickerCategoryDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String thumbnailPath;

    @JsonCreator
    public StickerCategoryDto(
            @JsonProperty("code") String code,
            @JsonProperty("thumbnailPath") String thumbnailPath) {
        this.code = code;
        this.thumbnailPath = thumbnailPath;
    }

    public String getCode() {
        return code;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * Key path of the category's tab icon: "sticker/category/{code}/icon{decoration}.png".
     */
    public String resolveIconPath(String decoration) {
        return "sticker/category/" + code + "/icon" + decoration + ".png";
    }

    public String resolvePressedIconPath(String decoration) {
        // Uses the same layout as resolveIconPath, with "icon_pressed" in place of "icon".
        return "sticker/category/" + code + "/icon_pressed" + decoration + ".png";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.equals(values(), ((StickerCategoryDto) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // equals and hashCode both read this array, so a new field must be added here to take part
        // in either.
        return new Object[] {code, thumbnailPath};
    }

    @Override
    public String toString() {
        return "StickerCategoryDto{" + "code=" + code + ", "
                + "thumbnailPath=" + thumbnailPath + "}";
    }
}
