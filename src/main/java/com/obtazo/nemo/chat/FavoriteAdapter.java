/*
 * Shows the favourite emoji first and the favourite stickers after them in one grid, splitting
 * positions by the emoji count. Emoji cells are plain image views drawn locally, while sticker
 * cells are inflated thumbnails loaded through the given ImageLoader. getItemViewType reports the
 * two kinds, so the grid only hands getView a recycled view of the same kind.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.sticker.StickerThumbnail;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

/**
 * Grid of the favourite emoji followed by the favourite stickers; each item is the code.
 */
public class FavoriteAdapter extends BaseAdapter {

  private static final int EMOJI_SIZE_DP = 32;
  private static final int TYPE_EMOJI = 0;
  private static final int TYPE_STICKER = 1;

  private final Context context;
  private final List<String> emojiCodes;
  private final List<String> stickerCodes;
  private final ImageLoader imageLoader;
  private final int emojiSize;

  @SuppressWarnings("unchecked")
  public FavoriteAdapter(Context context, List<String> emojiCodes, List stickerCodes, ImageLoader imageLoader) {
    this.context = context;
    this.emojiCodes = emojiCodes;
    this.stickerCodes = stickerCodes;
    this.imageLoader = imageLoader;
    // Emoji cell size in pixels: 32 dp at density 2 gives 64.
    this.emojiSize = (int) (EMOJI_SIZE_DP * NemoUIs.getDensity(context));
  }

  public boolean isSticker(int position) {
    // Positions 0 to the emoji count minus one are emoji; every later position is a sticker.
    return position >= emojiCodes.size();
  }

  @Override
  public int getCount() {
    return emojiCodes.size() + stickerCodes.size();
  }

  @Override
  public Object getItem(int position) {
    // Sticker positions are shifted by the emoji count: with 3 emoji and 2 stickers, position 4 is
    // sticker index 1.
    return isSticker(position) ? stickerCodes.get(position - emojiCodes.size()) : emojiCodes.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return isSticker(position) ? TYPE_STICKER : TYPE_EMOJI;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    String code = (String) getItem(position);
    if (!isSticker(position)) {
      // The cast relies on the view type: a recycled view offered for an emoji position was itself
      // built as an emoji view.
      ImageView imageView = convertView != null ? (ImageView) convertView : EmojiAdapter.createEmojiView(context, emojiSize);
      imageView.setImageDrawable(EmojiUtil.getEmojiDrawable(context, code, emojiSize));
      return imageView;
    }
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.item_sticker_grid_thumbnail, parent, false);
    }
    ImageView thumbnailView = (ImageView) view.findViewById(R.id.stickerThumbnail);
    thumbnailView.setTag(code);
    // The sticker is looked up by code at each bind; when no sticker data comes back the thumbnail
    // is cleared, so a recycled cell does not keep showing the previous sticker.
    StickerDto sticker = NemoManagers.stickerManager.findVisibleSticker(code, true).getStickerDto();
    if (sticker != null) {
      imageLoader.loadImage(thumbnailView, new StickerThumbnail(sticker));
    } else {
      thumbnailView.setImageDrawable(null);
    }
    return view;
  }
}
