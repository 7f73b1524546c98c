/*
 * Feeds a grid of wallpaper thumbnails to a list view, packing columnCount wallpapers into each
 * WallpaperRow. The adapter keeps the selected flat index and the remote key paths of downloads in
 * progress, and hands both to each row on every getView call. Row clicks change the selection,
 * send the ON_WALLPAPER_CLICK broadcast and redraw. Download clicks start a download through the
 * chatting manager and record its key path, so the row shows a progress bar in place of the
 * button. updateDownloadingList replaces that record from outside.
 */
package com.obtazo.nemo.setting.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.List;

class WallpaperAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;

    private final List<WallpaperData> wallpaperDatas;
    public static final String ON_WALLPAPER_CLICK = "ON_WALLPAPER_CLICK";
    /**
     * Index into the flat wallpaperDatas list, not a row index.
     */
    private int selectedPosition = 0;
    private final int columnCount;
    private final ImageLoader imageLoader;
    /**
     * Grows when a download is started here, and is swapped wholesale by updateDownloadingList.
     */
    private List<RemoteKeyPath> downloadList;
    
    WallpaperAdapter(Context context, ImageLoader imageLoader, List<WallpaperData> wallpaperDatas, int screenWidth, String selectedWallaperCode) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.wallpaperDatas = wallpaperDatas;
        this.layoutInflater = LayoutInflater.from(context);
        this.columnCount = context.getResources().getInteger(R.integer.picture_row_columns);
        this.downloadList = new ArrayList<RemoteKeyPath>();
        
        // getByCode falls back to BACKGROUND for unknown codes, so an unknown code selects
        // BACKGROUND's index; that index is -1 if BACKGROUND is absent from the list.
        if(!StringLean.isBlank(selectedWallaperCode)) {
            this.selectedPosition = wallpaperDatas.indexOf(WallpaperData.getByCode(selectedWallaperCode));
        }else{
            this.selectedPosition = 0;
        }
    }

    @Override
    public int getCount() {
        // Rounds up, so a partial last row still counts; for example, 10 wallpapers in 3 columns
        // gives 3 + 1 = 4 rows.
        int count = wallpaperDatas.size() / columnCount;
        if (wallpaperDatas.size() % columnCount > 0) {
            count++;
        }
        return count;
    }

    /**
     * The position passed in is a row position, but it is used here as a flat wallpaper index.
     */
    @Override
    public Object getItem(int position) {
        return wallpaperDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public WallpaperData getSelectedWallpaperData() {
        return wallpaperDatas.get(selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WallpaperRow row;
        // Listeners are attached only when a row is first inflated; recycled rows keep them and
        // just get new content below.
        if (convertView == null) {
            row = (WallpaperRow) layoutInflater.inflate(R.layout.item_wallpaper, parent, false);
            row.setOnWallpaperItemClick(new WallpaperItemClickListener() {
                public void onClick(int selectedPosition) {
                    onItemClick(selectedPosition);
                }
            });
            row.setDownloadBtnOnClickListener(new WallpaperDownloadBtnClickListener() {
                @Override
                public void onClick(String code) {
                    if (code != null) {
                        WallpaperData wallpaper = WallpaperData.getByCode(code);
                        NemoManagers.chattingManager.downloadWallpaper(context, wallpaper);
                        // Recording the key path makes the next updateContent show a progress bar
                        // for this wallpaper instead of the download button.
                        downloadList.add(wallpaper.getRemoteKeyPath());
                        
                    }
                }
            });
        } else {
            row = (WallpaperRow) convertView;
        }
        row.updateContent(wallpaperDatas, position, selectedPosition, imageLoader, downloadList);
        return row;
    }

    private void onItemClick(int selectedPosition) {
        // The broadcast goes out before the selection changes, so receivers that read
        // getSelectedPosition at once still see the old index.
        context.sendBroadcast(new Intent(ON_WALLPAPER_CLICK));
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
    
    public interface WallpaperDownloadBtnClickListener {
        void onClick(String code);
    }
    
    public void updateDownloadingList(List<RemoteKeyPath> downloadingList) {
        this.downloadList = downloadingList;
        notifyDataSetChanged(); 
    }
    
    class ViewHolder {
        FrameLayout frameLayout;
        ImageView wallpaperImageView;
        ImageView wallpaperBgImageView;
        ImageView wallpaperBgImageViewSelected;
    }
}
