/*
 * Builds the whole look as the background. init takes the drawable set by the ImageButton
 * constructor and clears it as the image. It then calls updateBackground, which layers a
 * pressed-aware accent circle under that icon, centred. onMeasure fixes both sides at 56dp
 * whatever the parent's specs. Because updateBackground runs from the constructor, a subclass
 * overriding getIconDrawable or setBackgroundCompat is called before its own fields are set.
 */
package com.obtazo.nemo.widget.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.obtazo.nemo.R;

/**
 * Round 56dp action button: a circle in the theme's accent colour (darker while pressed) with the
 * icon from android:src centred on it. Subclasses may supply another icon or background.
 */
public class FloatingActionButton extends ImageButton {

  private static final int SIZE_DP = 56;
  private static final int DEFAULT_COLOR = 0xFFFF4081;

  private Drawable icon;

  public FloatingActionButton(Context context) {
    this(context, null);
  }

  public FloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    icon = getDrawable();
    setImageDrawable(null);
    updateBackground();
  }

  protected Drawable getIconDrawable() {
    return icon;
  }

  protected void updateBackground() {
    TypedValue accent = new TypedValue();
    // Falls back to DEFAULT_COLOR when the theme does not resolve colorAccent.
    int color = getContext().getTheme().resolveAttribute(R.attr.colorAccent, accent, true) ? accent.data : DEFAULT_COLOR;
    StateListDrawable circle = new StateListDrawable();
    // The pressed state is added first because a StateListDrawable uses the first set that
    // matches, and the empty set matches every state.
    circle.addState(new int[] {android.R.attr.state_pressed}, circle(darken(color)));
    circle.addState(new int[0], circle(color));
    Drawable iconDrawable = getIconDrawable();
    if (iconDrawable == null) {
      setBackgroundCompat(circle);
      return;
    }
    LayerDrawable layers = new LayerDrawable(new Drawable[] {circle, iconDrawable});
    int size = sizePx();
    // Insets centre the icon in the square. Example: at density 2 the button is 112px, so a 48px
    // icon gets 32px on each side; an icon larger than the button gets 0.
    int insetX = Math.max(0, (size - iconDrawable.getIntrinsicWidth()) / 2);
    int insetY = Math.max(0, (size - iconDrawable.getIntrinsicHeight()) / 2);
    layers.setLayerInset(1, insetX, insetY, insetX, insetY);
    setBackgroundCompat(layers);
  }

  protected void setBackgroundCompat(Drawable drawable) {
    setBackground(drawable);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(sizePx(), sizePx());
  }

  private int sizePx() {
    return Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
  }

  private static Drawable circle(int color) {
    ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
    drawable.getPaint().setColor(color);
    return drawable;
  }

  private static int darken(int color) {
    // Scales each colour channel to four fifths and keeps alpha; 0xFF646464 becomes 0xFF505050.
    int r = (color >> 16 & 0xFF) * 4 / 5;
    int g = (color >> 8 & 0xFF) * 4 / 5;
    int b = (color & 0xFF) * 4 / 5;
    return (color & 0xFF000000) | r << 16 | g << 8 | b;
  }
}
