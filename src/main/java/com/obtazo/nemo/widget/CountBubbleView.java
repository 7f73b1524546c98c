/*
 * A bold, centred, one-line TextView that shows a count. It gets a red pill background and white
 * text only when construction left it without a background. setCount hides the view for counts of
 * 0 or less; larger counts are shown, with anything above 99 capped.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A small red bubble with a count in it, hidden while the count is 0; counts above 99 show "99+".
 * A background set in the layout replaces the red bubble.
 */
public class CountBubbleView extends TextView {

  public CountBubbleView(Context context) {
    super(context);
    init();
  }

  public CountBubbleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CountBubbleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // The super constructor has already applied any background from attributes, so the red bubble
    // and white text are only the fallback.
    if (getBackground() == null) {
      GradientDrawable bubble = new GradientDrawable();
      bubble.setColor(Color.RED);
      // The radius is far above half of any likely height, so both ends come out fully round.
      bubble.setCornerRadius(100 * getResources().getDisplayMetrics().density);
      setBackgroundDrawable(bubble);
      setTextColor(Color.WHITE);
    }
    int padding = Math.round(5 * getResources().getDisplayMetrics().density);
    setPadding(padding, 0, padding, 0);
    // With a 18 dp minimum width, a single digit shows as a circle rather than a narrow oval.
    setMinWidth(Math.round(18 * getResources().getDisplayMetrics().density));
    setGravity(Gravity.CENTER);
    setTypeface(getTypeface(), Typeface.BOLD);
    setSingleLine(true);
  }

  public void setCount(long count) {
    // The old text is kept while hidden; it is replaced on the next positive count.
    if (count <= 0) {
      setVisibility(View.GONE);
    } else {
      setText(count > 99 ? "99+" : String.valueOf(count));
      setVisibility(View.VISIBLE);
    }
  }
}
