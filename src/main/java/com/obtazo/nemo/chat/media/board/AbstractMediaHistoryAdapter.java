/*
 * Shows a chat group's downloaded media as a list grouped into three sections: received this
 * month, earlier this year, and older. Each list row is either a section title or a row of up to
 * columnCount items. Pages of messages arrive through add(), which appends them, advances the
 * paging state when a page comes back short, then re-sorts every loaded message into the three
 * sections and recounts rows. Subclasses supply the message type and draw media rows, using
 * getMediaMessage to turn a list position and column into a message.
 */
package com.obtazo.nemo.chat.media.board;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class AbstractMediaHistoryAdapter<T extends AbstractMediaMessage> extends BaseAdapter {
  /**
   * Every message loaded so far, across all pages, in load order; add() rebuilds the three section
   * lists from it each time.
   */
  private final List<T> messages = Collections.synchronizedList(new ArrayList<T>());

  /**
   * Where the next page comes from: the message table first, then the archive, and in DONE there
   * is nothing left to load.
   */
  public enum State {
    MESSAGES, ARCHIVED, DONE;
  }

  private State state = State.MESSAGES;
  /**
   * Value of messages.size() at the moment the state left MESSAGES, so archive offsets count only
   * archived messages.
   */
  private int messageCountInMessageTable;
  /**
   * Media rows in each section, not counting that section's title row.
   */
  private int monthLines;
  private int yearLines;
  private int otherLines;
  private List<T> picInThisMonth;
  private List<T> picInThisYear;
  private List<T> picOther;

  protected final MediaShareBoardActivity activity;
  protected final int columnCount;
  protected final ImageLoader imageLoader;
  protected final LayoutInflater layoutInflater;

  public AbstractMediaHistoryAdapter(MediaShareBoardActivity activity, int columnCount, ImageLoader imageLoader) {
    this.activity = activity;
    this.columnCount = columnCount;
    this.imageLoader = imageLoader;
    layoutInflater = LayoutInflater.from(activity);
  }

  public void add(List<T> list) {
    messages.addAll(list);
    // A page shorter than PAGE, including an empty one, means the current source is used up. So a
    // short message-table page switches to the archive, and a short archive page ends loading.
    if (list.size() < MediaHistoryFragment.PAGE) {
      nextState();
    }
    Calendar now = Calendar.getInstance();
    picInThisMonth = new ArrayList<T>();
    picInThisYear = new ArrayList<T>();
    picOther = new ArrayList<T>();
    for (T m : messages) {
      if (canBeDisplayed(m)) {
        Date date = m.getReceiveTime();
        // Both cutoffs are midnight at the start of the current month and of January 1st of the
        // current year. A date after the first goes to the month section, a date after only the
        // second goes to the year section, and anything else goes to others.
        if (date.after(new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1).getTime())) {
          picInThisMonth.add(m);
        } else if (date.after(new GregorianCalendar(now.get(Calendar.YEAR), 0, 1).getTime())) {
          picInThisYear.add(m);
        } else {
          picOther.add(m);
        }
      }
    }
    // number of rows per section, rounding up partially filled rows
    monthLines = picInThisMonth.size() / columnCount + (picInThisMonth.size() % columnCount > 0 ? 1 : 0);
    yearLines = picInThisYear.size() / columnCount + (picInThisYear.size() % columnCount > 0 ? 1 : 0);
    otherLines = picOther.size() / columnCount + (picOther.size() % columnCount > 0 ? 1 : 0);
    notifyDataSetChanged();
  }

  /**
   * Messages with no asset path, or whose file is missing on disk, are left out of every section
   * and so are never drawn.
   */
  protected boolean canBeDisplayed(T message) {
    LocalKeyPath assetLocalKeyPath = message.getAssetLocalKeyPath();
    if (assetLocalKeyPath == null) {
      return false;
    }
    return Files.exists(assetLocalKeyPath.toFile(NemoManagers.nemoFileService));
  }

  @Override
  public int getCount() {
    // The 3 is one title row per section, and titles show even when a section is empty. With 4
    // columns and 10, 5 and 2 items there are 3, 2 and 1 rows, so the count is 9.
    return monthLines + yearLines + otherLines + 3;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  // 0: section title row, 1: media row
  @Override
  public int getItemViewType(int position) {
    // For monthLines 3 and yearLines 2, the title rows are positions 0, 4 and 7. Everything else
    // is a media row.
    if (position == 0 || position == monthLines + 1 || position == monthLines + 1 + yearLines + 1) {
      return 0;
    }
    return 1;
  }

  protected T getMediaMessage(int position, int i) {
    T m = null;
    if (position <= monthLines) {
      // Rows after each title are numbered from zero and scaled by columnCount. With monthLines 3,
      // yearLines 2 and 4 columns, position 6 column 1 falls in the year branch, and index is
      // (6-2-3)*4+1 = 5. Slots past the end of a partly filled last row return null.
      int index = (position - 1) * columnCount + i;
      if (index < picInThisMonth.size()) {
        m = picInThisMonth.get(index);
      }
    } else if (position <= monthLines + 1 + yearLines) {
      int index = (position - 2 - monthLines) * columnCount + i;
      if (index < picInThisYear.size()) {
        m = picInThisYear.get(index);
      }
    } else {
      int index = (position - 3 - monthLines - yearLines) * columnCount + i;
      if (index < picOther.size()) {
        m = picOther.get(index);
      }
    }
    return m;
  }

  public abstract Class<T> getMessageType();

  /**
   * Offset into the current source. While reading the message table it is everything loaded. In
   * ARCHIVED it subtracts the count recorded at the switch, so the archive query starts from its
   * own zero.
   */
  public int getOffset() {
    if (state == State.MESSAGES) {
      return messages.size();
    } else if (state == State.ARCHIVED) {
      return messages.size() - messageCountInMessageTable;
    }
    throw new RuntimeException("should not query messages in DONE state");
  }

  public final State getState() {
    return state;
  }

  private View getTitleView(int position, View convertView, ViewGroup viewGroup) {
    TextView title;
    if (convertView == null) {
      title = (TextView) layoutInflater.inflate(R.layout.item_show_recent_title, viewGroup, false);
      convertView = title;
    } else {
      title = (TextView) convertView;
    }
    if (position == 0) {
      title.setText(R.string.in_one_month);
    } else if (position == monthLines + 1) {
      title.setText(R.string.in_one_year);
    } else if (position == monthLines + 1 + yearLines + 1) {
      title.setText(R.string.others);
    }
    return convertView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup viewGroup) {
    switch (getItemViewType(position)) {
    case 0:
      convertView = getTitleView(position, convertView, viewGroup);
      break;
    case 1:
      convertView = getMediaView(position, convertView, viewGroup, true);
      break;
    }
    return convertView;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  protected abstract View getMediaView(int position, View convertView, ViewGroup viewGroup, boolean includeOnClickListener);

  /**
   * Called by add() after the page has been appended, so the recorded count includes the short
   * page that ended the message table.
   */
  private final void nextState() {
    if (state == State.MESSAGES) {
      state = State.ARCHIVED;
      messageCountInMessageTable = messages.size();
    } else if (state == State.ARCHIVED) {
      state = State.DONE;
    }
  }

}
