/*
 * Backs the sticker category list; each row shows a package title, an enabled checkbox and a
 * thumbnail. Tapping a row flips its enabled state, and moving a row reorders the shared list.
 * Either change redraws the list and writes the full order and the disabled codes to preferences.
 * At least one category must stay enabled, and each category's thumbnail object is created once
 * and reused.
 */
package com.obtazo.nemo.sticker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerCategoryDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ManageStickerAdapter extends BaseAdapter {
  /**
   * Stored by reference, so move and toggles change the list the caller passed in.
   */
  private final List<CategoryItem> categoryItems;
  private final ImageLoader imageLoader;
  private final Activity activity;
  /**
   * Caches one LoadableImage per category, so rebinding a row hands the image loader the same
   * object.
   */
  private final Map<StickerCategoryDto, LoadableImage> loadableImageMap = new HashMap<StickerCategoryDto, LoadableImage>();

  public ManageStickerAdapter(Activity activity, List<CategoryItem> categoryItems, ImageLoader imageLoader) {
    this.activity = activity;
    this.categoryItems = categoryItems;
    this.imageLoader = imageLoader;
  }

  @Override
  public int getCount() {
    return categoryItems.size();
  }

  @Override
  public CategoryItem getItem(int position) {
    return categoryItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change when rows move.
    return position;
  }

  class ViewHolder {
    TextView stickerTitleTextView;
    ImageView stickerThumbnail;
    CheckBox checkbox;
    RelativeLayout stickerCategoryLayout;
  }

  /**
   * Counts enabled rows with a full scan; used to refuse turning off the last one.
   */
  private int getSelectedCount() {
    int result = 0;
    for (CategoryItem item : categoryItems) {
      if (item.isSelected()) result++;
    }
    return result;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
      convertView = layoutInflater.inflate(R.layout.item_sticker_category, null);
      viewHolder = new ViewHolder();
      viewHolder.stickerTitleTextView = (TextView) convertView.findViewById(R.id.stickerItemTitle);
      viewHolder.stickerCategoryLayout = (RelativeLayout) convertView.findViewById(R.id.stickerCategoryLayout);
      viewHolder.stickerThumbnail = (ImageView) convertView.findViewById(R.id.stickerThumbnail);
      viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.selectCheckbox);
      // The listener is attached once per inflated row. It reads the row's current position from
      // the tag set on every bind, because recycled rows show different items.
      viewHolder.stickerCategoryLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Integer pos = (Integer) v.getTag();
          if (pos != null) {
            // keep at least one category enabled
            if (getSelectedCount() == 1 && getItem(pos).isSelected) {
              NemoUIs.showToast(activity, R.string.sticker_select_at_least);
              return;
            }
            getItem(pos).setSelected(getItem(pos).isSelected ? false : true);
            updated();
          }
        }
      });
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    CategoryItem categoryItem = getItem(position);
    viewHolder.stickerTitleTextView.setText(categoryItem.packageDto.getTitle());
    viewHolder.checkbox.setChecked(categoryItem.isSelected);
    viewHolder.stickerCategoryLayout.setTag(position);
    LoadableImage loadableImage;
    if (loadableImageMap.containsKey(categoryItem.categoryDto)) {
      loadableImage = loadableImageMap.get(categoryItem.categoryDto);
    } else {
      loadableImage = categoryItem.createThumbnail();
      loadableImageMap.put(categoryItem.categoryDto, loadableImage);
    }
    imageLoader.loadImage(viewHolder.stickerThumbnail, loadableImage);
    return convertView;
  }

  /**
   * Removes the item and inserts it at the target index, so moving A to 2 in [A, B, C] gives [B,
   * C, A]. Removal matches by category, as equals does.
   */
  public void move(CategoryItem item, int to) {
    categoryItems.remove(item);
    categoryItems.add(to, item);
    updated();
  }

  /**
   * Persists the whole order and every disabled code after each change, replacing the lists saved
   * before.
   */
  private void updated() {
    notifyDataSetChanged();
    List<String> sortedCategories = new ArrayList<String>();
    List<String> disabledCategories = new ArrayList<String>();
    for (CategoryItem item : categoryItems) {
      sortedCategories.add(item.categoryDto.getCode());
      if (!item.isSelected()) {
        disabledCategories.add(item.categoryDto.getCode());
      }
    }
    NemoManagers.pref.setSortedStickerCategories(sortedCategories);
    NemoManagers.pref.setDisabledStickerCategories(disabledCategories);
  }

  /**
   * Row model holding a category, its representative package and whether the category is enabled.
   * Equality and hash use the category alone and ignore the package and enabled state.
   */
  static class CategoryItem {
    final StickerCategoryDto categoryDto;
    final StickerPackageDto packageDto;
    private boolean isSelected;

    public CategoryItem(StickerCategoryDto categoryDto, StickerPackageDto packageDto, boolean isSelected) {
      this.categoryDto = categoryDto;
      this.packageDto = packageDto;
      this.isSelected = isSelected;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((categoryDto == null) ? 0 : categoryDto.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      CategoryItem other = (CategoryItem) obj;
      if (categoryDto == null) {
        if (other.categoryDto != null) return false;
      } else if (!categoryDto.equals(other.categoryDto)) return false;
      return true;
    }

    /**
     * Uses the category's own thumbnail when its path is not blank. Otherwise it uses the first
     * sticker of the package, which needs at least one sticker.
     */
    public LoadableImage createThumbnail() {
      if (StringUtils.isBlank(categoryDto.getThumbnailPath())) {
        return new StickerThumbnail(packageDto.getStickers().get(0));
      } else {
        return new StickerCategoryThumbnail(categoryDto);
      }
    }

    public final boolean isSelected() {
      return isSelected;
    }

    public final void setSelected(boolean isSelected) {
      this.isSelected = isSelected;
    }

  }
}
