package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support SwipeRefreshLayout under the name the layouts use.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

  public CustomSwipeRefreshLayout(Context context) {
    super(context);
  }

  public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
