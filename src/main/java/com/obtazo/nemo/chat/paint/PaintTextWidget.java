/*
 * Text decoration panel: showProperty fills the text field, its colour and the bubble style, the
 * style button steps through PaintBubbleStyle.ALL_STYLES, and createProperty returns the trimmed
 * text with the kept colour and the current style.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

/**
 * Panel editing a text decoration: its text, bubble style, scale and rotation.
 */
public class PaintTextWidget extends PaintDecorationWidget<PaintTextProperty> {

  private final EditText textEditText;
  /**
   * Taken only from the shown property; this panel has no control that changes it.
   */
  private int color;
  private int bubbleStyleIndex;

  public PaintTextWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    textEditText = (EditText) findViewById(R.id.paintTextEditText);
    findViewById(R.id.bubbleStyleBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Wraps around: with three styles, index 2 steps to 0.
        showBubbleStyle((bubbleStyleIndex + 1) % PaintBubbleStyle.ALL_STYLES.size());
      }
    });
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.view_paint_text_widget;
  }

  @Override
  PaintTextProperty createProperty(PaintDecorationProperty transform) {
    // Leading and trailing spaces are dropped; a new text left empty is then not added by
    // PaintView.updatePaintTextProperty.
    return new PaintTextProperty(transform, textEditText.getText().toString().trim(), color, bubbleStyleIndex);
  }

  @Override
  void showProperty(PaintTextProperty property) {
    color = property.getColor();
    textEditText.setText(property.getText());
    textEditText.setTextColor(color);
    // Puts the caret after the existing text.
    textEditText.setSelection(textEditText.length());
    showBubbleStyle(property.getBubbleStyleIndex());
  }

  @Override
  protected void onClose() {
    // Hides the soft keyboard used by the text field before the panel itself is hidden.
    NemoUIs.hideKeyboard(getContext(), textEditText.getWindowToken());
    super.onClose();
  }

  private void showBubbleStyle(int index) {
    bubbleStyleIndex = index;
    PaintBubbleStyle.ALL_STYLES.get(index).apply(textEditText);
  }
}
