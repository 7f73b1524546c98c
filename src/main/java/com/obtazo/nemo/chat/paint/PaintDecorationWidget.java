/*
 * Base of the decoration editing panels: a subclass supplies the layout, shows its own fields in
 * showProperty and adds them back in createProperty. setProperty loads a decoration's scale and
 * rotation into two seek bars. Save builds a new property from the stored position and item index
 * plus the bar values, while delete and cancel hand back the stored property unchanged. A listener
 * is called only when both it and the property are non-null.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.widget.ChattingWidget;

/**
 * Bottom panel editing the scale and rotation of a selected decoration, with save, delete and
 * cancel buttons that hand the property to their listeners.
 */
abstract class PaintDecorationWidget<T extends PaintDecorationProperty> extends ChattingWidget {

  private static final float MIN_SCALE = 0.5f;
  /**
   * Scale progress 0 to 100 maps to 0.5 + progress × 0.025, that is 0.5 to 3.0; progress 20 is
   * scale 1.0.
   */
  private static final float SCALE_STEP = 0.025f;

  private final SeekBar scaleSeekBar;
  private final SeekBar rotationSeekBar;
  private T property;
  private OnPropertyListener<T> onSaveListener;
  private OnPropertyListener<T> onDeleteListener;
  private OnPropertyListener<T> onCancelListener;

  PaintDecorationWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(getLayoutResId(), this);
    scaleSeekBar = (SeekBar) findViewById(R.id.decorationScaleSeekBar);
    scaleSeekBar.setMax(100);
    rotationSeekBar = (SeekBar) findViewById(R.id.decorationRotationSeekBar);
    // Rotation progress 0 to 360 stands for -180 to 180 degrees, shifted by 180.
    rotationSeekBar.setMax(360);
    findViewById(R.id.decorationSaveBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Position and item index come from the property given to setProperty, so setProperty must
        // run before save is pressed; only scale and rotation come from the bars.
        fire(onSaveListener, createProperty(new PaintDecorationProperty(property.getX(), property.getY(),
            MIN_SCALE + scaleSeekBar.getProgress() * SCALE_STEP, rotationSeekBar.getProgress() - 180,
            property.getPaintItemIndex())));
      }
    });
    findViewById(R.id.decorationDeleteBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fire(onDeleteListener, property);
      }
    });
    findViewById(R.id.decorationCancelBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fire(onCancelListener, property);
      }
    });
  }

  protected abstract int getLayoutResId();

  /** The edited property: the given transform plus what the panel holds. */
  abstract T createProperty(PaintDecorationProperty transform);

  /** Shows what the property holds besides its transform. */
  abstract void showProperty(T property);

  public void setProperty(T property) {
    this.property = property;
    // Inverse of the save mapping: scale 1.5 gives progress 40 and rotation -90 gives progress 90.
    scaleSeekBar.setProgress(Math.round((property.getScale() - MIN_SCALE) / SCALE_STEP));
    rotationSeekBar.setProgress(Math.round(property.getRotation()) + 180);
    showProperty(property);
  }

  public void setOnSaveListener(OnPropertyListener<T> listener) {
    this.onSaveListener = listener;
  }

  public void setOnDeleteListener(OnPropertyListener<T> listener) {
    this.onDeleteListener = listener;
  }

  public void setOnCancelListener(OnPropertyListener<T> listener) {
    this.onCancelListener = listener;
  }

  @Override
  protected void onOpen(boolean secretMode) {
    super.onOpen(secretMode);
    setVisibility(VISIBLE);
  }

  @Override
  protected void onClose() {
    setVisibility(GONE);
  }

  private void fire(OnPropertyListener<T> listener, T value) {
    // With no listener set, or no property yet, the button does nothing.
    if (listener != null && value != null) {
      listener.onProperty(value);
    }
  }
}
