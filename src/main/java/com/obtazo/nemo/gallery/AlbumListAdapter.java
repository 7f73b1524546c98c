/*
 * Binds a list of AlbumInfo to item_gallery_album views in a grid. reset swaps in the given list
 * and redraws. Each view's tag holds the album it shows, and the click listener, attached once per
 * inflated view, reads that tag to report the album.
 */
package com.obtazo.nemo.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Grid of photo albums: the cover picture, the name and the number of pictures. A tap opens the
 * album through the listener.
 */
public class AlbumListAdapter extends BaseAdapter {

  public interface OnAlbumClickListener {
    void onAlbumClick(AlbumInfo albumInfo);
  }

  private final Context context;
  private final ImageLoader imageLoader;
  private final OnAlbumClickListener onAlbumClickListener;
  /**
   * Starts as an immutable empty list, so getCount is 0 before the first reset.
   */
  private List<AlbumInfo> albums = Collections.emptyList();

  public AlbumListAdapter(Context context, ImageLoader imageLoader, OnAlbumClickListener onAlbumClickListener) {
    this.context = context;
    this.imageLoader = imageLoader;
    this.onAlbumClickListener = onAlbumClickListener;
  }

  public void reset(List<AlbumInfo> albums) {
    // The caller's list itself is kept, so later changes to it show after the next redraw.
    this.albums = albums;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return albums.size();
  }

  @Override
  public Object getItem(int position) {
    return albums.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.item_gallery_album, parent, false);
      // Attached only when the view is made; because it reads the tag at click time, a recycled
      // view opens the album it currently shows.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onAlbumClickListener.onAlbumClick((AlbumInfo) v.getTag());
        }
      });
    }
    AlbumInfo album = albums.get(position);
    // The tag must be set on every bind, not only on inflate, for the listener above to report the
    // right album.
    view.setTag(album);
    ((TextView) view.findViewById(R.id.albumNameTextView)).setText(album.getAlbumName());
    ((TextView) view.findViewById(R.id.albumCountTextView)).setText(String.valueOf(album.getImageCount()));
    imageLoader.loadImage((ImageView) view.findViewById(R.id.albumThumbnailImageView), new PictureInfoThumbnail(album));
    return view;
  }
}
