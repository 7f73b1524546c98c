/*
 * Footer row at the end of the sticker list, inflated from its own layout, that shows the item's
 * owner text.
 */
package com.obtazo.nemo.sticker.item;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerItemDto;

public class StickerItemFooterVh extends RecyclerView.ViewHolder {
    private TextView stickerItemOwner;

    public StickerItemFooterVh(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_footer, parent, false));
        stickerItemOwner = (TextView)itemView.findViewById(R.id.stickerItemOwner);
    }

    public void bind(StickerItemDto itemDto) {
        // itemDto can still be null before refreshStickerItem; the text is then left unchanged.
        if (itemDto != null) {
            stickerItemOwner.setText(itemDto.getOwner());
        }
    }
}
