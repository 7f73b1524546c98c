/*
 * A header view holder for free sticker items that uses the base binding and download button
 * unchanged.
 */
package com.obtazo.nemo.sticker.item;

import android.view.ViewGroup;

import com.obtazo.nemo.util.ImageLoader;

class FreeStickerItemHeaderVh extends AbstractStickerItemHeaderVh {
    public FreeStickerItemHeaderVh(ViewGroup parent, ImageLoader imageLoader) {
        super(parent, imageLoader);
    }

}
