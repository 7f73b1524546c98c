/*
 * Grid cell that shows one sticker's thumbnail. bind asks the sticker manager for the thumbnail
 * URL of the sticker within its package, then loads it into a network image view through the
 * shared image loader. Taps go to the screen's sticker listener along with the package, the
 * sticker and the tapped view.
 */
package com.obtazo.nemo.sticker.item;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.volley.toolbox.NetworkImageView;

class StickerItemThumbnailVh extends RecyclerView.ViewHolder {

    private final NetworkImageView stickerThumbnail;

    public StickerItemThumbnailVh(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_item_thumbnail, parent, false));
        stickerThumbnail = (NetworkImageView)itemView.findViewById(R.id.stickerThumbnail);
    }

    public void bind(final StickerPackageDto stickerPackage, final StickerDto sticker,
                     final StickerItemActivity.OnStickerClickListener onClickListener) {
        // If either argument is null, the cell keeps whatever image and click listener it had from
        // an earlier bind.
        if (sticker != null && stickerPackage != null) {
            String url = NemoManagers.stickerManager.resolveStickerThumbnailUrl(stickerPackage, sticker);
            stickerThumbnail.setImageUrl(url, NemoManagers.imageLoader);
            itemView.setOnClickListener(view -> onClickListener.onStickerClick(stickerPackage, sticker, view));
        }
    }
}
