/*
 * Backs a category picker of browsable board categories, with one header row at position 0 ahead
 * of them. Each position above zero maps to category index position minus one, whose title and
 * small icon are looked up by resource name through Contexts. The dropdown reuses getView, then
 * collapses the header to zero height and hides the separator under the last category.
 */
package com.obtazo.nemo.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.Contexts;

public class SelectBoardCategoryAdapter extends BaseAdapter {
  /**
   * Caches a row's child views in its tag so recycled rows skip findViewById.
   */
  class ViewHolder {
    public TextView categoryTitle;
    public ImageView categoryIcon;
    public ImageView separator;
  }

  @Override
  public int getCount() {
    // One more than the category count, to make room for the header row.
    return ForumDaemon.getBrowsableCategories().size() + 1;
  }

  @Override
  public BoardCategory getItem(int position) {
    return ForumDaemon.getBrowsableCategories().get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The header is inflated fresh each time and carries no tag, so the tag check below keeps it
    // from being reused as a category row.
    if (position == 0) {
      return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_board_category_header, parent, false);
    }
    ViewHolder viewHolder;
    if (convertView == null || convertView.getTag() == null) {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_board_category, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.categoryTitle = (TextView) convertView.findViewById(R.id.categoryTitle);
      viewHolder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
      viewHolder.separator = (ImageView) convertView.findViewById(R.id.seperator);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // Shifts past the header: position 1 shows category 0.
    BoardCategory boardCategory = getItem(position - 1);
    int titleId = Contexts.getStringResourceId(convertView.getContext(), boardCategory.i18NKey());
    viewHolder.categoryTitle.setText(titleId);

    int drawableResourceId = Contexts.getDrawableResourceId(convertView.getContext(), boardCategory.boardVotingSmallIcon());
    viewHolder.categoryIcon.setImageResource(drawableResourceId);
    return convertView;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {

    View view = getView(position, convertView, parent);
    if (position != 0) {
      ViewHolder viewHolder = (ViewHolder)view.getTag();
      // With two categories getCount is 3, so position 2 is the last row and its separator is
      // hidden.
      viewHolder.separator.setVisibility(position == getCount() -1 ? View.GONE : View.VISIBLE);
    } else {
      view.findViewById(R.id.categoryTitle).setVisibility(View.GONE);
      // Gives the header zero height in the dropdown so only categories are offered as choices.
      ViewGroup.LayoutParams param = view.getLayoutParams();
      param.height = 0;
      view.setLayoutParams(param);
    }
    return view;
  }
}
