/*
 * Combines sections, each with a title, an icon, a child adapter, a tag and an optional header
 * button listener, into one flat position space. Every lookup walks the sections in the order they
 * were added, subtracting each section's size until the position falls inside one; position 0 of a
 * section is its header and the rest map to child position minus one. A section's size is 0 while
 * it is hidden or its adapter is empty, so it takes no positions at all. One shared observer is
 * registered on every child, so any child change refreshes the combined list.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts several adapters one after another in one list, each under a header with a title and an
 * icon, and optionally a close button. A section is known by its tag; a hidden section, and a
 * section with no items, shows nothing, not even its header. Headers have view type 0 and are not
 * enabled; the items of each section keep their own view types, shifted past those before them.
 */
public class SeparatedListAdapter extends BaseAdapter {

  /**
   * Headers use type 0; the types of the child adapters are numbered from 1 upward.
   */
  private static final int TYPE_HEADER = 0;

  private static final class Section {
    final String title;
    final int iconResId;
    final Adapter adapter;
    final String tag;
    final View.OnClickListener headerButtonListener;
    /**
     * The only mutable field; changing it changes size() and therefore every position after this
     * section.
     */
    boolean hidden;

    Section(String title, int iconResId, Adapter adapter, String tag, View.OnClickListener headerButtonListener) {
      this.title = title;
      this.iconResId = iconResId;
      this.adapter = adapter;
      this.tag = tag;
      this.headerButtonListener = headerButtonListener;
    }

    /** Header plus items; 0 when the section shows nothing. */
    int size() {
      // A section with 3 items takes 4 positions; an empty or hidden one takes 0.
      return hidden || adapter.isEmpty() ? 0 : adapter.getCount() + 1;
    }
  }

  private final List<Section> sections = new ArrayList<Section>();
  /**
   * A change in any child is passed on as a change of the whole list, because the positions of
   * every later section can shift.
   */
  private final DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      notifyDataSetInvalidated();
    }
  };

  public SeparatedListAdapter() {
  }

  public void addAdapter(String title, int iconResId, Adapter adapter, String tag) {
    addAdapter(title, iconResId, adapter, tag, null);
  }

  public void addAdapter(String title, int iconResId, Adapter adapter, String tag, View.OnClickListener headerButtonListener) {
    // Sections keep the order they were added in; if two share a tag, lookups by tag find only the
    // first.
    sections.add(new Section(title, iconResId, adapter, tag, headerButtonListener));
    adapter.registerDataSetObserver(observer);
    notifyDataSetChanged();
  }

  public void showAdapter(String tag) {
    setHidden(tag, false);
  }

  public void hideAdapter(String tag) {
    setHidden(tag, true);
  }

  private void setHidden(String tag, boolean hidden) {
    Section section = findSection(tag);
    // An unknown tag, or a state that is already set, changes nothing and sends no notification.
    if (section != null && section.hidden != hidden) {
      section.hidden = hidden;
      notifyDataSetChanged();
    }
  }

  /**
   * The number of items of the tagged section, hidden or not; 0 for an unknown tag.
   */
  public int getCount(String tag) {
    Section section = findSection(tag);
    // Counts the child's items even while the section is hidden or shows nothing.
    return section == null ? 0 : section.adapter.getCount();
  }

  /**
   * The tag of the section the position lies in; null past the end.
   */
  public String getAdapterTag(int position) {
    // With sections of size 4, 0 and 3, position 5 passes the first (5 - 4 = 1), skips the empty
    // one and lands in the third.
    for (Section section : sections) {
      int size = section.size();
      if (position < size) {
        return section.tag;
      }
      position -= size;
    }
    return null;
  }

  private Section findSection(String tag) {
    for (Section section : sections) {
      if (section.tag.equals(tag)) {
        return section;
      }
    }
    return null;
  }

  @Override
  public int getCount() {
    int count = 0;
    for (Section section : sections) {
      count += section.size();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    for (Section section : sections) {
      int size = section.size();
      // size > 0 keeps position 0 from matching an empty or hidden section, so the walk goes on to
      // the next one.
      if (position == 0 && size > 0) {
        return section.title;
      }
      if (position < size) {
        // The header takes offset 0, so the child's items start at offset 1.
        return section.adapter.getItem(position - 1);
      }
      position -= size;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // The id is the flat position, so ids shift whenever a section is shown, hidden or changes
    // size.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Every section is counted, hidden or empty, so the count does not change when sections are
    // hidden; ListView expects that. Two children with 1 and 2 types give 1 + 1 + 2 = 4.
    int count = 1;
    for (Section section : sections) {
      count += section.adapter.getViewTypeCount();
    }
    return count;
  }

  @Override
  public int getItemViewType(int position) {
    int typeOffset = 1;
    for (Section section : sections) {
      int size = section.size();
      if (position == 0 && size > 0) {
        return TYPE_HEADER;
      }
      if (position < size) {
        int type = section.adapter.getItemViewType(position - 1);
        // Negative types, such as IGNORE_ITEM_VIEW_TYPE, pass through unshifted so their views are
        // still not recycled. Otherwise the type is shifted past the types before it: in the
        // example above, the second child's types 0 and 1 become 2 and 3.
        return type < 0 ? type : typeOffset + type;
      }
      position -= size;
      // Hidden and empty sections still use up their type range, matching getViewTypeCount.
      typeOffset += section.adapter.getViewTypeCount();
    }
    return IGNORE_ITEM_VIEW_TYPE;
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Headers are disabled, so not every item is enabled.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    for (Section section : sections) {
      int size = section.size();
      if (position == 0 && size > 0) {
        return false;
      }
      if (position < size) {
        // Only a BaseAdapter child is asked whether an item is enabled; any other child's items
        // count as enabled.
        return section.adapter instanceof BaseAdapter ? ((BaseAdapter) section.adapter).isEnabled(position - 1) : true;
      }
      position -= size;
    }
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    for (Section section : sections) {
      int size = section.size();
      if (position == 0 && size > 0) {
        return getHeaderView(section, convertView, parent);
      }
      if (position < size) {
        // Because each child has its own range of types, the recycled view passed here came from
        // this same child.
        return section.adapter.getView(position - 1, convertView, parent);
      }
      position -= size;
    }
    return null;
  }

  private View getHeaderView(Section section, View convertView, ViewGroup parent) {
    // A recycled header is rebound rather than rebuilt.
    HeaderView header = convertView instanceof HeaderView ? (HeaderView) convertView : new HeaderView(parent.getContext());
    header.bind(section);
    return header;
  }

  private static final class HeaderView extends LinearLayout {
    private final ImageView icon;
    private final TextView title;
    private final ImageButton button;

    HeaderView(Context context) {
      super(context);
      float density = context.getResources().getDisplayMetrics().density;
      // An 8 dp padding, halved at top and bottom, keeps headers compact.
      int padding = Math.round(8 * density);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(padding, padding / 2, padding, padding / 2);
      icon = new ImageView(context);
      title = new TextView(context);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setPadding(padding, 0, padding, 0);
      button = new ImageButton(context);
      button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      // Removing the background leaves only the close icon, with no button frame.
      button.setBackgroundDrawable(null);
      int iconSide = Math.round(24 * density);
      addView(icon, new LayoutParams(iconSide, iconSide));
      // Width 0 with weight 1 lets the title fill the space between the icon and the button.
      addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void bind(Section section) {
      icon.setImageResource(section.iconResId);
      title.setText(section.title);
      button.setOnClickListener(section.headerButtonListener);
      // The close button shows only for sections that were given a listener.
      button.setVisibility(section.headerButtonListener == null ? View.GONE : View.VISIBLE);
    }
  }
}
