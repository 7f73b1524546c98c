/*
 * Base chat-row view that the message views below extend. The constructor inflates a shared frame
 * into this layout. init() must be called next: it looks up the date divider and unread tag, then
 * lets the subclass build its body inside messageBodyLayout. update() has the subclass refresh the
 * body and then writes the received date into the divider. Text sizes come from the user's font
 * size preference minus one of the constants below.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;

import java.text.SimpleDateFormat;

public abstract class AbstractMessageView extends RelativeLayout {

  /**
   * Each of these is subtracted in sp from the preferred font size. For example, a preference of
   * 16 gives a 10 sp date divider and a 14 sp system text.
   */
  protected static final int FONT_DIZE_DIFF_BETWEEN_TICKER_TEXT_AND_TEXT = 10;
  protected static final int FONT_DIZE_DIFF_BETWEEN_BIG_MEDIA_TEXT_AND_TEXT = 4;
  protected static final int FONT_DIZE_DIFF_BETWEEN_SENDER_NAME_AND_TEXT = 4;
  protected static final int FONT_SIZE_DIFF_BETWEEN_CREATE_TIME_AND_TEXT = 8;
  protected static final int FONT_DIZE_DIFF_BETWEEN_DATE_DIVIDER_AND_TEXT = 6;
  protected static final int FONT_DIZE_DIFF_BETWEEN_SYSTEM_TEXT_AND_TEXT = 2;


  private TextView dateDividerTextView;
  private View unreadMessageTag;

  /**
   * Only year, month and day are formatted, so messages received on the same day produce identical
   * divider text.
   */
  final SimpleDateFormat receiveTimeFormat = new SimpleDateFormat("yyyy/MM/dd");


  protected Context context;

  public AbstractMessageView(Context context) {
    super(context);
    this.context = context;
    // Keeps child views from taking focus, so the row itself stays the focus target even when its
    // body holds buttons.
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    LayoutInflater.from(context).inflate(R.layout.item_message_view, this);
  }

  /**
   * Must run once before the visibility setters or update(), because they use fields first
   * assigned here. The body is built last, after the shared frame is wired.
   */
  public void init() {
    unreadMessageTag = findViewById(R.id.unreadMessageTag);
    dateDividerTextView = (TextView) findViewById(R.id.dateDividerTextView);
    dateDividerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - FONT_DIZE_DIFF_BETWEEN_DATE_DIVIDER_AND_TEXT);

    ViewGroup root = (ViewGroup) findViewById(R.id.messageBodyLayout);
    initMessageBody(root);
  }
    
  /**
   * Empty hook that subclasses may override.
   */
  public void onRecycle() {
  }

  public abstract void initMessageBody(ViewGroup root);

  public void setDateDividerVisibility(int visibility) {
    dateDividerTextView.setVisibility(visibility);
  }

  public void setUnreadMessageTagVisibility(int visibility) {
    unreadMessageTag.setVisibility(visibility);
  }

  public void update(DomainMessage message) {
    updateMessageBody(message);
    // The body is refreshed before the divider text. The divider shows the receive time, not the
    // send time.
    dateDividerTextView.setText(receiveTimeFormat.format(message.getReceiveTime()));
  }

  abstract void updateMessageBody(DomainMessage message);
}
