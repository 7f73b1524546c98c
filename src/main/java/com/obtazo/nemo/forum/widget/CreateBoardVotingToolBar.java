/*
 * Stacks a row of buttons above an emoji picker panel, both inflated from one layout, and lets the
 * emoji button open and close the panel. Panel visibility and button selection move together:
 * collapsing hides the picker and deselects every child of the button container, and opening marks
 * the tapped button as the only selected child. Emoji picks are passed straight through to the
 * picker's listener.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;

public class CreateBoardVotingToolBar extends LinearLayout {

  private final ViewGroup buttonContainer;
  private final EmojiPicker emojiPicker;
  private View emojiBtn;

  public boolean isExpand() {
    return emojiPicker.getVisibility() == View.VISIBLE;
  }

  public CreateBoardVotingToolBar(Context context) {
    this(context, null);
  }
  
  
  public void setOnEmojiSelectListener(EmojiPicker.OnEmojiSelectListener onEmojiSelectListener) {
    emojiPicker.setOnEmojiSelectListener(onEmojiSelectListener);
  }


  public CreateBoardVotingToolBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    LayoutInflater
    .from(context)
    .inflate(R.layout.widget_create_board_voting_toolbar, this, true);
    buttonContainer = (ViewGroup) findViewById(R.id.buttonContainer);
    emojiPicker = (EmojiPicker) findViewById(R.id.emojiPicker);
    emojiBtn = findViewById(R.id.emojiBtn);
    
    emojiBtn.setOnClickListener(v -> {
        // Read before collapsing, because the collapse sets the picker to GONE and would make this
        // check true on every tap.
        boolean openEmoji = emojiPicker.getVisibility() == View.GONE;
        clearAdnCollapseAll();
        if (openEmoji) {
          emojiPicker.setVisibility(View.VISIBLE);
          // Only direct children of the container are matched, so if the emoji button sits
          // elsewhere no child ends up selected.
          setButtonSelected(v);
        }
      });
  }


  public void clearAdnCollapseAll() {
    deselectAllButtons();
    emojiPicker.setVisibility(View.GONE);
  }
  
  private void deselectAllButtons() {
    for (int i = 0; i < buttonContainer.getChildCount(); i++) {
      buttonContainer.getChildAt(i).setSelected(false);
    }
  }
  
  private void setButtonSelected(View button) {
    for (int i = 0; i < buttonContainer.getChildCount(); i++) {
      View subView = buttonContainer.getChildAt(i);
      subView.setSelected(subView.equals(button));
    }
  }

  public void setEmojiBtnEnable(boolean enable) {
    emojiBtn.setEnabled(enable);
  }
}
