/*
 * Draws one horizontal row of wallpaper thumbnails, with columnCount cells that are each a frame,
 * an image, a download button and a progress bar. updateContent maps each cell to a flat wallpaper
 * index and sets its picture, selection state and download state. Each view's tag carries data to
 * the click listeners: a frame's tag is its flat index, and a download button's tag is its
 * wallpaper code. A null tag makes a click do nothing.
 */
package com.obtazo.nemo.setting.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;
import java.util.List;

public class WallpaperRow extends LinearLayout {

    private final ImageView[] pics;
    private final RelativeLayout[] frames;
    private final FrameLayout[] downloadBtns;
    private final ProgressBar[] progressBars;
    private final int columnCount;

    public WallpaperRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the same integer resource as WallpaperAdapter, so the row's cell count matches the
        // adapter's row arithmetic.
        this.columnCount = context.getResources().getInteger(R.integer.picture_row_columns);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        this.frames = new RelativeLayout[columnCount];
        this.pics = new ImageView[columnCount];
        this.downloadBtns = new FrameLayout[columnCount];
        this.progressBars = new ProgressBar[columnCount];

        for (int i = 0; i < columnCount; i++) {
            frames[i] = (RelativeLayout) layoutInflater.inflate(R.layout.view_wallpaper_row_thumbnail, this, false);
            pics[i] = (ImageView) frames[i].findViewById(R.id.shareMediaImageView);
            downloadBtns[i] = (FrameLayout) frames[i].findViewById(R.id.downloadBtn);
            progressBars[i] = (ProgressBar) frames[i].findViewById(R.id.progressBar);
            addView(frames[i]);
        }
    }

    public void setDownloadBtnOnClickListener(final WallpaperAdapter.WallpaperDownloadBtnClickListener wallpaperDownloadBtnClickListener) {
        for (int i = 0; i < columnCount; i++) {
            downloadBtns[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is null for downloaded, built-in or empty cells, so only cells still
                    // waiting for a download react.
                    if (view.getTag() != null) {
                        // Hiding the button at once stops a second tap before the adapter redraws
                        // the row with the progress bar.
                        view.setVisibility(View.GONE);
                        wallpaperDownloadBtnClickListener.onClick((String) view.getTag());
                    }
                }
            });
        }
    }
    
    public void setOnWallpaperItemClick(final WallpaperItemClickListener onItemClickListener) {
        for (int i = 0; i < columnCount; i++) {

            frames[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Frames only get an index tag once the wallpaper file exists, or for the
                    // built-in cell 0, so a click on an undownloaded wallpaper cannot select it.
                    if (view.getTag() != null) {
                        onItemClickListener.onClick((Integer) view.getTag());
                    }
                }
            });
        }
    }

    public void updateContent(List<WallpaperData> wallpaperDatas, int rowIdx, int selectedPosition, ImageLoader imageLoader, List<RemoteKeyPath> downloadingList) {
        for (int i = 0; i < columnCount; i++) {
            // Flat index of this cell; for example, with 3 columns, row 2 and cell 1 it is 3 * 2 +
            // 1 = 7.
            int order = columnCount * rowIdx + i;

            // Rows are recycled, so the progress bar is reset first and only shown again below
            // when a download is in progress.
            progressBars[i].setVisibility(View.GONE);
            // Cell 0 always shows the bundled background thumbnail, needs no download and is
            // always selectable.
            if (order == 0) {
                pics[0].setImageResource(R.drawable.background_thumbnail);
                frames[0].setSelected(selectedPosition == 0);
                pics[0].setSelected(selectedPosition == 0);
                downloadBtns[0].setTag(null);
                downloadBtns[0].setVisibility(View.GONE);
                frames[0].setTag(order);

            } else if (order >= wallpaperDatas.size()) {
                frames[i].setTag(null);
                frames[i].setVisibility(View.INVISIBLE);
            } else {
                frames[i].setVisibility(View.VISIBLE);
                pics[i].setImageResource(wallpaperDatas.get(order).getResourceId());

                WallpaperData wallpaperData = wallpaperDatas.get(order);
                String wallpaperCode = wallpaperData.getCode();
                frames[i].setSelected(order == selectedPosition);
                pics[i].setSelected(order == selectedPosition);
                File file = wallpaperData.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
                downloadBtns[i].setTag(wallpaperCode);
                // The frame is cleared first and only gets its index back if the file is already
                // on disk.
                frames[i].setTag(null);
                
                // The local file decides the state: if it exists the cell is selectable; otherwise
                // a recorded download shows the progress bar, and if there is none the download
                // button is shown.
                if (Files.exists(file)) {
                    frames[i].setTag(order);
                    downloadBtns[i].setTag(null);
                    downloadBtns[i].setVisibility(View.GONE);
                } else {
                    if (downloadingList.contains(wallpaperData.getRemoteKeyPath())) {
                        progressBars[i].setVisibility(View.VISIBLE);
                        downloadBtns[i].setVisibility(View.GONE);
                    } else {
                        downloadBtns[i].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
