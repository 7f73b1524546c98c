/*
 * Callback interface that receives the flat wallpaper index of a clicked grid cell.
 */
package com.obtazo.nemo.setting.wallpaper;

public interface WallpaperItemClickListener {
    void onClick(int selectedPosition);
}
