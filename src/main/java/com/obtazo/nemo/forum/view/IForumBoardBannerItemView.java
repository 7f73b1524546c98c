/*
 * Base for banner views whose content is filled in by a later updateView call.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class IForumBoardBannerItemView extends FrameLayout {
  public IForumBoardBannerItemView(Context context) {
    super(context);
  }

  public abstract void updateView();
}
