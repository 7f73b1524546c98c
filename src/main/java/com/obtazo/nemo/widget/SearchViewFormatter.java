/*
 * Collects the settings through chained setters, then format applies them to a SearchView by
 * looking up its inner views by their appcompat ids. An id or colour of 0 and a null hint mean
 * "not set", and that part is left as it was. The plate background and the button and close icons
 * are applied before the text field is checked, so they still change when the text field cannot be
 * found. With an inside icon, the hint is built as a span on the text field rather than set
 * through the SearchView.
 */
package com.obtazo.nemo.widget;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Restyles an appcompat SearchView through its inner views: hint, text colours, icons and the
 * background of the text field. Only what was set is changed.
 */
public class SearchViewFormatter {

  /**
   * null keeps the hint the SearchView already has.
   */
  private String searchHintText;
  /**
   * Colour resource ids; 0 means unset and leaves that colour alone.
   */
  private int searchHintColorResource;
  private int searchTextColorResource;
  /**
   * Drawable resource for the search icon; 0 leaves the icon and the hint alone.
   */
  private int searchIconResource;
  private boolean searchIconInside;
  /**
   * Drawable resource for the text field's plate; 0 leaves its background alone.
   */
  private int searchBackGroundResource;
  /**
   * Drawable resource for the close button; 0 leaves it alone.
   */
  private int searchCloseIconResource;

  public SearchViewFormatter() {
  }

  /**
   * Each setter returns this, so the settings can be chained before one format call.
   */
  public SearchViewFormatter setSearchHintText(String searchHintText) {
    this.searchHintText = searchHintText;
    return this;
  }

  public SearchViewFormatter setSearchHintColorResource(int searchHintColorResource) {
    this.searchHintColorResource = searchHintColorResource;
    return this;
  }

  public SearchViewFormatter setSearchTextColorResource(int searchTextColorResource) {
    this.searchTextColorResource = searchTextColorResource;
    return this;
  }

  /**
   * The icon of the collapsed search button; with inside, the icon also leads the hint in the
   * text field.
   */
  public SearchViewFormatter setSearchIconResource(int searchIconResource, boolean inside) {
    this.searchIconResource = searchIconResource;
    this.searchIconInside = inside;
    return this;
  }

  public SearchViewFormatter setSearchBackGroundResource(int searchBackGroundResource) {
    this.searchBackGroundResource = searchBackGroundResource;
    return this;
  }

  public SearchViewFormatter setSearchCloseIconResource(int searchCloseIconResource) {
    this.searchCloseIconResource = searchCloseIconResource;
    return this;
  }

  public void format(SearchView searchView) {
    // Views that cannot be found are skipped, so the call goes on if the SearchView's inner layout
    // lacks one of them.
    TextView text = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    if (searchBackGroundResource != 0) {
      View plate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
      if (plate != null) {
        plate.setBackgroundResource(searchBackGroundResource);
      }
    }
    if (searchIconResource != 0) {
      ImageView button = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button);
      if (button != null) {
        button.setImageResource(searchIconResource);
      }
    }
    if (searchCloseIconResource != 0) {
      ImageView close = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
      if (close != null) {
        close.setImageResource(searchCloseIconResource);
      }
    }
    // Text colours and the hint need the text field; the icons and background above are already
    // applied by now.
    if (text == null) {
      return;
    }
    if (searchTextColorResource != 0) {
      // ContextCompat.getColor turns the resource id into a colour value for the SearchView's
      // theme.
      text.setTextColor(ContextCompat.getColor(searchView.getContext(), searchTextColorResource));
    }
    if (searchHintColorResource != 0) {
      text.setHintTextColor(ContextCompat.getColor(searchView.getContext(), searchHintColorResource));
    }
    if (searchIconInside && searchIconResource != 0) {
      // Set on the text field itself, so SearchView adds no icon of its own to the hint.
      CharSequence hint = searchHintText != null ? searchHintText : searchView.getQueryHint();
      Drawable icon = ContextCompat.getDrawable(searchView.getContext(), searchIconResource);
      // The icon is 1.25 times the text size; with 32 px text it is a 40 px square.
      int side = Math.round(text.getTextSize() * 1.25f);
      // ImageSpan draws the drawable at its bounds, so they must be set first.
      icon.setBounds(0, 0, side, side);
      // The icon takes the middle of three spaces (index 1 to 2), leaving a space on each side
      // before the hint.
      SpannableStringBuilder builder = new SpannableStringBuilder("   ");
      builder.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (hint != null) {
        builder.append(hint);
      }
      text.setHint(builder);
    } else if (searchHintText != null) {
      // Without an inside icon, the hint goes through the SearchView's own query hint.
      searchView.setQueryHint(searchHintText);
    }
  }
}
