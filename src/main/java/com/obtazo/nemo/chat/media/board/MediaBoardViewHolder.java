/*
 * Holds the cells of one grid row in the media board. Each column gets an inflated thumbnail cell
 * with an image, a download icon and a progress bar, kept in parallel arrays indexed by column.
 * Callers switch each cell between the empty, can-download, downloading and downloaded looks. A
 * cell's tag carries the item it shows, so the shared click listener can tell which one was
 * tapped.
 */
package com.obtazo.nemo.chat.media.board;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.LoadableImage;

class MediaBoardViewHolder {

  ImageView[] pics;
  View[] downloadIcon;
  View[] progressBar;
  View[] cells;

  /**
   * Inflates columnCount cells into the row once and gives all of them the same listener. Column i
   * of every array refers to the same cell.
   */
  public MediaBoardViewHolder(LinearLayout shareBoardRow, int columnCount, LayoutInflater layoutInflater,
      int viewSharedPicThumbnail, View.OnClickListener listener) {
    cells = new View[columnCount];
    pics = new ImageView[columnCount];
    downloadIcon = new View[columnCount];
    progressBar = new View[columnCount];
    for (int i = 0; i < columnCount; i++) {
      cells[i] = layoutInflater.inflate(R.layout.view_shared_pic_thumbnail, shareBoardRow, false);
      cells[i].setOnClickListener(listener);
      pics[i] = (ImageView) cells[i].findViewById(R.id.sharedPicThumbnail);
      downloadIcon[i] = cells[i].findViewById(R.id.downloadIcon);
      progressBar[i] = cells[i].findViewById(R.id.progressBar);
      shareBoardRow.addView(cells[i]);
    }
  }

  public void setCanDownloadd(int i) {
    progressBar[i].setVisibility(View.GONE);
    downloadIcon[i].setVisibility(View.VISIBLE);
  }

  public void setDownloadded(int i) {
    progressBar[i].setVisibility(View.GONE);
    downloadIcon[i].setVisibility(View.GONE);
  }

  public void setDownloading(int i) {
    progressBar[i].setVisibility(View.VISIBLE);
    downloadIcon[i].setVisibility(View.GONE);
  }

  /**
   * Clearing the tag lets the click listener see null for a padding cell in a partly filled last
   * row.
   */
  void setEmpty(int i, ImageLoader imageLoader, LoadableImage transparentThumbnail) {
    pics[i].setBackgroundColor(Color.TRANSPARENT);
    downloadIcon[i].setVisibility(View.GONE);
    progressBar[i].setVisibility(View.GONE);
    imageLoader.loadImage(pics[i], transparentThumbnail);
    cells[i].setTag(null);
  }

  public void setThumbnail(int i, ImageLoader imageLoader, LoadableImage thumbnail, Object tag) {
    pics[i].setBackgroundColor(Color.WHITE);
    imageLoader.loadImage(pics[i], thumbnail);
    cells[i].setTag(tag);
  }
}
