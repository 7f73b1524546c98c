/*
 * Describes one sticker package: its code, its title and the StickerDto list it holds, bound from
 * JSON through the annotated constructor. Equality covers all three fields, so two packages are
 * equal only if their sticker lists match element by element and in order.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StickerPackageDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String title;
    /**
     * Kept as the reference that was passed in; a null list is allowed and compares equal only to
     * another null list.
     */
    private final List<StickerDto> stickers;

    @JsonCreator
    public StickerPackageDto(
            @JsonProperty("code") String code,
            @JsonProperty("title") String title,
            @JsonProperty("stickers") List<StickerDto> stickers) {
        this.code = code;
        this.title = title;
        this.stickers = stickers;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public List<StickerDto> getStickers() {
        return stickers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.equals(values(), ((StickerPackageDto) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // List equality calls StickerDto.equals, which compares all six fields of each sticker.
        return new Object[] {code, title, stickers};
    }

    @Override
    public String toString() {
        return "StickerPackageDto{" + "code=" + code + ", "
                + "title=" + title + ", "
                + "stickers=" + stickers + "}";
    }
}
