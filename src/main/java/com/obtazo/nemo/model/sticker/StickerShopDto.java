/*
 * Holds a sticker shop listing for one revision as a list of tabs, each with a code, a title and
 * its StickerItemDto list. Both the outer class and the nested Tab take their values from JSON
 * through annotated constructors and expose them only through getters.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StickerShopDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final long revision;
    private final List<StickerShopDto.Tab> tabs;

    @JsonCreator
    public StickerShopDto(
            @JsonProperty("revision") long revision,
            @JsonProperty("tabs") List<StickerShopDto.Tab> tabs) {
        this.revision = revision;
        this.tabs = tabs;
    }

    public long getRevision() {
        return revision;
    }

    public List<StickerShopDto.Tab> getTabs() {
        return tabs;
    }

    /**
     * One tab of the shop: its code (as listStickerItems takes it), title and first items.
     */
    public static class Tab implements IDataTransferObject {

        private static final long serialVersionUID = 1L;

        private final String code;
        private final String title;
        /**
         * Stored as given; Tab defines no equals or hashCode, so tabs compare by identity.
         */
        private final List<StickerItemDto> items;

        @JsonCreator
        public Tab(@JsonProperty("code") String code, @JsonProperty("title") String title,
                @JsonProperty("items") List<StickerItemDto> items) {
            this.code = code;
            this.title = title;
            this.items = items;
        }

        public String getCode() {
            return code;
        }

        public String getTitle() {
            return title;
        }

        public List<StickerItemDto> getItems() {
            return items;
        }
    }

    @Override
    public String toString() {
        // Tab has no toString of its own, so each tab prints in Object's default class-and-hash
        // form.
        return "StickerShopDto{" + "revision=" + revision + ", "
                + "tabs=" + tabs + "}";
    }
}
