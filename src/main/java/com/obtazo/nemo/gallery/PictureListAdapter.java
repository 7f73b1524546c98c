/*
 * Backs a gallery grid whose cell count comes from a separately set total, while only the pictures
 * loaded so far are kept in a list. That list grows through addAll or is swapped out by reset.
 * Positions past the loaded list render as empty cells, so the grid can show the full count before
 * every picture arrives. Each filled cell starts an asynchronous thumbnail load through the
 * ImageLoader. Its checkbox, shown only in multiple-select mode, toggles membership in the shared
 * selected-pictures set, while thumbnail taps go to the listener.
 */
package com.obtazo.nemo.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PictureListAdapter extends BaseAdapter {
    private final Context context;
    private final ImageLoader imageLoader;
    private final GalleryActivity.SelectedPictures selectedPictures;
    private List<PictureInfo> pictures = new ArrayList<PictureInfo>();
    private final PictureListAdapterListener pictureListAdapterListener;
    private boolean multipleSelect;
    /**
     * The count reported to the grid, which may exceed the number of loaded pictures.
     */
    private int total;

    public PictureListAdapter(Context context, ImageLoader imageLoader,
            GalleryActivity.SelectedPictures selectedPictures, PictureListAdapterListener onThumbnailClickListener) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.selectedPictures = selectedPictures;
        this.pictureListAdapterListener = onThumbnailClickListener;
    }

    public void addAll(List<PictureInfo> results) {
        pictures.addAll(results);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns total, not the loaded count. For example, with total 20 and 8 loaded, positions
        // 8 to 19 are requested but getItem gives null for them.
        return total;
    }

    @Override
    public Object getItem(int position) {
        return position >= pictures.size() ? null : pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than pictures.
        return position;
    }

    public int getLoadedCount() {
        return pictures.size();
    }

    public PictureInfo getNext(PictureInfo pictureInfo) {
        // indexOf matches by equals and only searches loaded pictures, so the last loaded picture
        // has no next even when total is larger. A picture not in the list gives index -1, so
        // getNext returns the first loaded picture and getPrev returns null.
        return pictures.indexOf(pictureInfo) + 1 >= pictures.size() ? null : pictures.get(pictures.indexOf(pictureInfo) + 1);
    }

    public PictureInfo getPrev(PictureInfo pictureInfo) {
        return pictures.indexOf(pictureInfo) - 1 < 0 ? null : pictures.get(pictures.indexOf(pictureInfo) - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PictureInfo pictureInfo = (PictureInfo) getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent; the grid attaches the returned view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery_picture, null);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
            viewHolder.selectedView = (ImageView) convertView.findViewById(R.id.imageSelectView);
            // Listeners are created once per inflated cell and read the picture from the view tag
            // at click time, so a recycled cell reports the picture it is currently bound to.
            // Empty cells carry a null tag and ignore taps.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PictureInfo pictureInfo = (PictureInfo) v.getTag();
                    if (pictureInfo != null) {
                        pictureListAdapterListener.onThumbnailClick(pictureInfo);
                    }
                }
            });
            viewHolder.selectedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PictureInfo pictureInfo = (PictureInfo) v.getTag();
                    if (pictureInfo != null) {
                        selectedPictures.toggle(pictureInfo);
                        // Redraws only this checkbox instead of notifying the whole adapter.
                        updateSelectedView((ImageView) v, pictureInfo);
                    }
                }
            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (pictureInfo == null) {
            // Clearing the tag makes the next bind of a real picture always start a load, and
            // makes clicks on this empty cell do nothing.
            viewHolder.thumbnail.setTag(null);
            viewHolder.thumbnail.setImageDrawable(null);
        } else {
            // This is a reference comparison: a load starts only when the cell is bound to a
            // different PictureInfo object, so rebinding the same object does not reload.
            if (viewHolder.thumbnail.getTag() != pictureInfo) {
                viewHolder.thumbnail.setTag(pictureInfo);
                imageLoader.loadImage(viewHolder.thumbnail, new PictureInfoThumbnail(pictureInfo));
            }
        }

        updateSelectedView(viewHolder.selectedView, pictureInfo);

        return convertView;
    }

    public void reset(List<PictureInfo> pictures) {
        // Keeps the given list by reference, so later addAll calls append into that caller's list.
        this.pictures = pictures;
        notifyDataSetChanged();
    }

    public void setMultipleSelect(boolean enabled) {
        multipleSelect = enabled;
        notifyDataSetChanged();
    }

    public void setTotal(int total) {
        // Does not notify the grid; the new count shows at the next notify, for example from
        // addAll or reset.
        this.total = total;
    }

    private void updateSelectedView(ImageView selectedView, PictureInfo pictureInfo) {
        if (pictureInfo == null) {
            selectedView.setTag(null);
            selectedView.setVisibility(View.GONE);
        } else {
            // This tag is what the checkbox click listener reads to know which picture to toggle.
            selectedView.setTag(pictureInfo);
            selectedView.setVisibility(multipleSelect ? View.VISIBLE : View.GONE);
            // The on or off image follows the shared selection set, so selections survive cell
            // recycling.
            if (selectedPictures.contains(pictureInfo)) {
                selectedView.setImageResource(R.drawable.gallery_checkbox_small_on);
            } else {
                selectedView.setImageResource(R.drawable.gallery_checkbox_small_off);
            }
        }
    }

    private static class ViewHolder {
        ImageView selectedView;
        ImageView thumbnail;
    }

    /**
     * Receives taps on thumbnails of loaded pictures only.
     */
    public interface PictureListAdapterListener {
        public void onThumbnailClick(PictureInfo pictureInfo);
    }

}
