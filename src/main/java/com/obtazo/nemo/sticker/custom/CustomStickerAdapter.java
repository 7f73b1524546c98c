/*
 * Feeds custom sticker thumbnails to a grid or list as one ImageView per item, with an optional
 * add button in front of the stickers. When includeAddButton is set, every sticker position shifts
 * by one, and getCount, getItem, getItemViewType and getView all apply that same offset.
 * Thumbnails load through the shared ImageLoader keyed by CustomStickerThumbnail, while the add
 * button uses a fixed drawable. The list starts empty and reset swaps it in whole.
 */
package com.obtazo.nemo.sticker.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class CustomStickerAdapter extends BaseAdapter {
    private final Context context;
    private final ImageLoader imageLoader;
    private final boolean includeAddButton;
    /**
     * Returned by getItem for position 0 when the add button is shown, so callers must check for
     * it before casting to CustomSticker.
     */
    private static final String CUSTOM_STICKER_ADD_BUTTON = "CustomStickerAddButton";
    private List<CustomSticker> customStickers;

    public CustomStickerAdapter(Context context, ImageLoader imageLoader, boolean includeAddButton) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.includeAddButton = includeAddButton;
        customStickers = new ArrayList<CustomSticker>();

    }

    @Override
    public int getCount() {
        // Example: three stickers give a count of 4 with the add button and 3 without it.
        return includeAddButton ? customStickers.size() + 1 : customStickers.size();
    }

    @Override
    public Object getItem(int position) {
        // With the add button, position 0 yields the marker string and position 2 yields
        // customStickers.get(1).
        return !includeAddButton ? customStickers.get(position) : position == 0 ? CUSTOM_STICKER_ADD_BUTTON : customStickers.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the add button, so the list recycles only add-button views into that slot;
        // every other position is type 0.
        return includeAddButton && position == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView customStickerThumbView;
        if (convertView == null) {
            customStickerThumbView = new ImageView(context);
            customStickerThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            customStickerThumbView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

        } else {
            customStickerThumbView = (ImageView) convertView;
        }
        if (!includeAddButton) {
            CustomSticker customSticker = (CustomSticker) getItem(position);
            imageLoader.loadImage(customStickerThumbView, new CustomStickerThumbnail(customSticker));
        } else {
            if (position == 0) {
                customStickerThumbView.setImageResource(R.drawable.btn_add_custom_sticker);
            } else {
                CustomSticker customSticker = (CustomSticker) getItem(position);
                imageLoader.loadImage(customStickerThumbView, new CustomStickerThumbnail(customSticker));
            }
        }
        return customStickerThumbView;
    }

    @Override
    public int getViewTypeCount() {
        // 2 types of view for listView, one is image view and the other is add button
        return 2;
    }

    /**
     * Keeps the given list itself as the data source. It must not be null, because getCount reads
     * its size.
     */
    public void reset(List<CustomSticker> customStickers) {
        this.customStickers = customStickers;
        notifyDataSetChanged();
    }
}
