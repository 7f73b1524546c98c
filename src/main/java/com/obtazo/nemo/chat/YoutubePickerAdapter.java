/*
 * Adapter over a growing list of YouTube videos, each row showing the title and the medium
 * thumbnail. add appends a batch and reset empties the list, and both notify observers. Taps go to
 * an optional listener that reads the video from the row's tag, which each bind updates. The
 * nested Recycler reuses the same row-building code for a RecyclerView by wrapping a list adapter
 * and forwarding its change notifications.
 */
package com.obtazo.nemo.chat;

import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.youtube.YoutubeVideo;
import com.obtazo.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of YouTube videos (thumbnail and title) to pick one from; each item is the YoutubeVideo.
 */
public class YoutubePickerAdapter extends BaseAdapter {

  public interface OnItemClickListener {
    void onItemClick(YoutubeVideo item);
  }

  /**
   * Videos in the order they were added; positions and item ids are indices into this list.
   */
  private final List<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
  private final OnItemClickListener onItemClickListener;

  public YoutubePickerAdapter() {
    this(null);
  }

  /** With a listener, a tap on an item view reports its video. */
  public YoutubePickerAdapter(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public void add(List<YoutubeVideo> items) {
    videos.addAll(items);
    notifyDataSetChanged();
  }

  public void reset() {
    videos.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return videos.size();
  }

  @Override
  public Object getItem(int position) {
    return videos.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youtube_video, parent, false);
      if (onItemClickListener != null) {
        // The listener is set once, when the row is inflated, and reads the tag at click time, so
        // a recycled row reports the video it currently shows.
        view.setOnClickListener(v -> onItemClickListener.onItemClick((YoutubeVideo) v.getTag()));
      }
    }
    YoutubeVideo video = videos.get(position);
    // Set on every bind, because the click listener above depends on it.
    view.setTag(video);
    ((TextView) view.findViewById(R.id.youtubeTitleTextView)).setText(video.getTitle());
    ((NetworkImageView) view.findViewById(R.id.youtubeThumbnailImageView))
        .setImageUrl(video.getMqThumbnailUrl(), NemoManagers.imageLoader);
    return view;
  }

  /**
   * The same list for a RecyclerView: each row holds the view the list adapter gives.
   */
  public static class Recycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final YoutubePickerAdapter list;

    public Recycler(OnItemClickListener onItemClickListener) {
      list = new YoutubePickerAdapter(onItemClickListener);
      // Forwards each change of the wrapped list, such as an add, to the RecyclerView as a full
      // refresh.
      list.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          notifyDataSetChanged();
        }
      });
    }

    public void add(List<YoutubeVideo> items) {
      list.add(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each holder starts as an empty frame; its content comes from the list adapter on bind.
      FrameLayout row = new FrameLayout(parent.getContext());
      row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return new RecyclerView.ViewHolder(row) {
      };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      FrameLayout row = (FrameLayout) holder.itemView;
      // The frame's existing child is passed as the convert view, so the list adapter rebinds it
      // instead of inflating; the child is replaced only when a different view comes back, as on
      // the first bind.
      View old = row.getChildCount() > 0 ? row.getChildAt(0) : null;
      View view = list.getView(position, old, row);
      if (view != old) {
        row.removeAllViews();
        row.addView(view);
      }
    }

    @Override
    public int getItemCount() {
      return list.getCount();
    }
  }
}
