/*
 * Binds a list of StickerItemDto objects to list rows that show each sticker's title and
 * thumbnail. getView reuses recycled row views through a ViewHolder kept as the view's tag, and
 * passes thumbnail loading to the ImageLoader it was given. update swaps in a whole new list and
 * tells the list view to redraw.
 */
package com.obtazo.nemo.sticker.promo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.sticker.StickerItemThumbnail;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class SelectPromotionStickerAdapter extends BaseAdapter {

    private final ImageLoader imageLoader;

    private final Activity activity;

    /**
     * Not final because update replaces this reference with the caller's list; the list is held as
     * given.
     */
    private List<StickerItemDto> stickerItemDtos;

    public SelectPromotionStickerAdapter(Activity activity, List<StickerItemDto> stickerItemDtos, ImageLoader imageLoader) {
        this.activity = activity;
        this.stickerItemDtos = stickerItemDtos;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return stickerItemDtos.size();
    }

    @Override
    public StickerItemDto getItem(int position) {
        return stickerItemDtos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to a different sticker after update
        // changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means there is nothing to recycle, so the row is inflated and its
        // child views are looked up once; recycled rows get them back from the tag set here.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_item, null);
            holder = new ViewHolder();
            holder.stickerTitleTextView = (TextView) convertView.findViewById(R.id.stickerItemTitle);
            holder.stickerThumbnail = (ImageView) convertView.findViewById(R.id.stickerThumbnail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StickerItemDto stickerItemDto = getItem(position);

        holder.stickerTitleTextView.setText(stickerItemDto.getTitle());
        // Width and height both come from NemoUIs.toPixel(activity, 52), so the thumbnail request
        // is square; it is issued on every bind, including the rebinds triggered by
        // notifyDataSetChanged.
        imageLoader.loadImage(holder.stickerThumbnail, new StickerItemThumbnail(stickerItemDto, NemoUIs.toPixel(activity, 52), NemoUIs.toPixel(activity, 52)));
        return convertView;
    }

    class ViewHolder {
        ImageView stickerThumbnail;
        TextView stickerTitleTextView;
    }

    public void update(List<StickerItemDto> updated) {
        this.stickerItemDtos = updated;
        notifyDataSetChanged();
    }

}
