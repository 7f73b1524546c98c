/*
 * Holds the list of sticker packages handed in at construction and returns that same list without
 * copying it.
 */
package com.obtazo.nemo.setting.sticker.model;

import java.util.List;

public class StickerIndex {
    
    private final List<StickerPackage> stickerPackages;
    
    
    
    public StickerIndex(List<StickerPackage> stickerPackages) {
        this.stickerPackages = stickerPackages;
    }

    public List<StickerPackage> getStickerPackages() {
        return stickerPackages;
    }

}
