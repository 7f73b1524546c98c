/*
 * Shows an emoji grid with two category tabs and loads the face category first. Each tab tap
 * reloads the grid with the category name stored in that tab's tag and makes that tab the only
 * selected one, while grid picks are handed to whatever listener is set at the moment of the pick.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.widget.emoji.EmojiGrid;

public class EmojiPicker extends FrameLayout {
  
  public interface OnEmojiSelectListener {
    void onEmojiSelected(String emojiCode);
  }
  
  private OnEmojiSelectListener onEmojiSelectListener;
  
  public EmojiPicker(Context context) {
    this(context, null);
  }

  public EmojiPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public EmojiPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_emoji_picker, this, true);
    EmojiGrid emojiGrid = (EmojiGrid) findViewById(R.id.emojiGrid);
    View emojiLineTab = findViewById(R.id.emojiLineTab);
    View emojiFaceTab = findViewById(R.id.emojiFaceTab);
    
    // The listener field is read on each pick, so a listener set after construction still takes
    // effect, and picks made while it is null are dropped.
    emojiGrid.init(emojiCode -> {
      if (onEmojiSelectListener != null) {
        onEmojiSelectListener.onEmojiSelected(emojiCode);
      }
    });

    emojiFaceTab.setOnClickListener(v -> {
        // The tag must be a String, or this cast throws.
        emojiGrid.updateGrid((String) v.getTag());
        emojiFaceTab.setSelected(true);
        emojiLineTab.setSelected(false);
    });
    
    emojiLineTab.setOnClickListener(v -> {
        emojiGrid.updateGrid((String) v.getTag());
        emojiLineTab.setSelected(true);
        emojiFaceTab.setSelected(false);
    });
    emojiFaceTab.setSelected(true);
    emojiGrid.updateGrid(EmojiUtil.EmojiType.FACE.name());
    
  }

  public void setOnEmojiSelectListener(OnEmojiSelectListener onEmojiSelectListener) {
    this.onEmojiSelectListener = onEmojiSelectListener;
  }
}
