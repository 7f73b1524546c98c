/*
 * Pairs an emoji button with an emoji picker and switches the input area between the picker and
 * the soft keyboard. Opening the picker selects the button and hides the keyboard, and closing it
 * deselects the button and toggles the keyboard back.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

public class EmojiToolBar extends LinearLayout {

  private final EmojiPicker emojiPicker;
  private final ImageButton emojiBtn;

  public EmojiToolBar(Context context) {
    this(context, null);
  }
  
  
  public void setOnEmojiSelectListener(EmojiPicker.OnEmojiSelectListener onEmojiSelectListener) {
    emojiPicker.setOnEmojiSelectListener(onEmojiSelectListener);
  }


  public EmojiToolBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.widget_emoji_toolbar, this, true);
    emojiPicker = (EmojiPicker) findViewById(R.id.emojiPicker);
    emojiBtn = (ImageButton) findViewById(R.id.emojiBtn);
    
    emojiBtn.setOnClickListener(v -> {
        v.requestFocus();
        // Captured before collapsing, because the collapse itself sets the picker to GONE.
        boolean openEmoji = emojiPicker.getVisibility() == View.GONE;
        clearAdnCollapseAll();
        if (!openEmoji) {
          NemoUIs.toggleKeyboard(getContext(), emojiPicker.getWindowToken());
        } else {
          emojiPicker.setVisibility(View.VISIBLE);
          emojiBtn.setSelected(true);
          NemoUIs.hideKeyboard(getContext(), emojiPicker.getWindowToken());
        }
    });
  }

  /**
   * True only while the picker is VISIBLE, which the toggle and collapse here keep in step with
   * the button's selected state.
   */
  public boolean isPickerOpened() {
    return emojiPicker.getVisibility() == View.VISIBLE;
  }


  /**
   * Only resets the button and hides the picker; the keyboard is left as it is.
   */
  public void clearAdnCollapseAll() {
    emojiBtn.setSelected(false);
    emojiPicker.setVisibility(View.GONE);
  }
}
