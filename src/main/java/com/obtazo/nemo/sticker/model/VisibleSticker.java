/*
 * Immutable holder pairing a StickerDto with a found flag; the constructor sets both as given,
 * with no link between the flag and a null sticker.
 */
package com.obtazo.nemo.sticker.model;

import com.obtazo.nemo.model.sticker.StickerDto;

public class VisibleSticker {
    private final boolean found;
    private final StickerDto stickerDto;

    public VisibleSticker(boolean found, StickerDto stickerDto) {
        this.found = found;
        this.stickerDto = stickerDto;
    }

    public final StickerDto getStickerDto() {
        return stickerDto;
    }

    public final boolean isFound() {
        return found;
    }
}
