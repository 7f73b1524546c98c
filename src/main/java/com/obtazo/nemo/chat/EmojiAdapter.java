/*
 * Fills a grid with one ImageView per emoji code, sized from a 32 dp emoji plus a quarter-size
 * padding on each side. Views are reused through convertView and only their drawable changes,
 * taken from EmojiUtil's shared bitmap cache at the pixel size computed once in the constructor.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

/**
 * Grid of emoji images; each item is the emoji code.
 */
public class EmojiAdapter extends BaseAdapter {

  private static final int EMOJI_SIZE_DP = 32;

  private final Context context;
  private final List<String> emojiCodes;
  private final int size;

  public EmojiAdapter(Context context, List<String> emojiCodes) {
    this.context = context;
    this.emojiCodes = emojiCodes;
    // Pixel size of the emoji image, e.g. 32 dp at density 2.0 gives 64 px.
    this.size = (int) (EMOJI_SIZE_DP * NemoUIs.getDensity(context));
  }

  @Override
  public int getCount() {
    return emojiCodes.size();
  }

  @Override
  public Object getItem(int position) {
    return emojiCodes.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled view is one this adapter built earlier, so the cast holds.
    ImageView imageView = (ImageView) convertView;
    if (imageView == null) {
      imageView = createEmojiView(context, size);
    }
    // An unknown code gives a null drawable, which clears any image a reused view still shows.
    imageView.setImageDrawable(EmojiUtil.getEmojiDrawable(context, emojiCodes.get(position), size));
    return imageView;
  }

  static ImageView createEmojiView(Context context, int size) {
    ImageView imageView = new ImageView(context);
    // A 64 px emoji gets 16 px padding per side, giving a 96 by 96 cell.
    int padding = size / 4;
    imageView.setLayoutParams(new AbsListView.LayoutParams(size + 2 * padding, size + 2 * padding));
    imageView.setPadding(padding, padding, padding, padding);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    return imageView;
  }
}
