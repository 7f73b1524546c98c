/*
 * Emoji decoration panel: showProperty remembers the emoji code and previews it at 48 dp (96 px at
 * density 2), and createProperty puts that code back on the edited transform, so this panel never
 * changes which emoji it is.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.util.NemoUIs;

/**
 * Panel editing a selected emoji decoration.
 */
public class PaintEmojiWidget extends PaintDecorationWidget<PaintEmojiProperty> {

  private static final int PREVIEW_SIZE_DP = 48;

  private String emojiCode;

  public PaintEmojiWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.view_paint_emoji_widget;
  }

  @Override
  PaintEmojiProperty createProperty(PaintDecorationProperty transform) {
    return new PaintEmojiProperty(transform, emojiCode);
  }

  @Override
  void showProperty(PaintEmojiProperty property) {
    // Kept so that save returns the same emoji that was shown.
    emojiCode = property.getEmojiCode();
    ImageView preview = (ImageView) findViewById(R.id.decorationPreview);
    preview.setImageDrawable(EmojiUtil.getEmojiDrawable(getContext(), property.getEmojiCode(),
        (int) (PREVIEW_SIZE_DP * NemoUIs.getDensity(getContext()))));
  }
}
