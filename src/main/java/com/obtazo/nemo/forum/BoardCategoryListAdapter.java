/*
 * Feeds a fixed set of ten board categories to a ListView. Each row is one text view that shows
 * the category's localized name, with the category's icon on its left. The name is found by
 * looking up a string resource named by the category's i18n key, and the forum daemon supplies the
 * icon. Rows are recycled through a view holder.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.Contexts;

public class BoardCategoryListAdapter extends BaseAdapter {

  /**
   * The array order is the display order, and a row's position is its index here. The position
   * also serves as the item id.
   */
  private BoardCategory[] categories = { BoardCategory.GAME, BoardCategory.ANIME_MANGA,
      BoardCategory.PICTURES_IMAGES, BoardCategory.NEWS, BoardCategory.MOVIE_DRAMA,
      BoardCategory.SPORTS, BoardCategory.ENTERTAINMENT, BoardCategory.LIFE, BoardCategory.OTHERS,
      BoardCategory.LATEST };

  @Override
  public int getCount() {
    return categories.length;
  }

  @Override
  public BoardCategory getItem(int position) {
    return categories[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Context context = parent.getContext();
    ViewHolder viewHolder;
    // Inflates a row only when none is recycled. The holder is kept in the view's tag, so
    // findViewById runs once per row view.
    if (null == convertView) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_board_category, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.categoryTextView = (TextView) convertView.findViewById(R.id.boardCategoryTextView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    BoardCategory boardCategory = getItem(position);
    int stringResId = Contexts.getStringResourceId(context, boardCategory.i18NKey());
    viewHolder.categoryTextView.setText(context.getResources().getString(stringResId));

    int drawableResId = NemoManagers.forumDaemon.getBoardCategoryDrawableResId(boardCategory);
    // The icon sits in the left slot and is drawn at its intrinsic size.
    viewHolder.categoryTextView
        .setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(drawableResId), null, null, null);
    
    return convertView;
  }

  private class ViewHolder {
    TextView categoryTextView;
  }

}
