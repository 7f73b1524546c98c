/*
 * Keeps every painting step in one history list: strokes and pasted bitmaps are rasterised into an
 * offscreen layer by replaying the list in redrawLayer, while emoji, sticker and text decorations
 * are drawn over it on each onDraw so they can still be moved and edited. The layer has its own
 * pixel size, set by initPaint, and onDraw and onTouchEvent scale between it and the view. In
 * brush and eraser modes touches build strokes; in decoration mode a tap edits or starts a
 * decoration, a drag moves one and a long press on empty space starts a text. Edits leave through
 * the listeners as property objects and come back through the complete and update methods, matched
 * to items by history index.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.model.sticker.StickerDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger-painting canvas: brush and eraser strokes and pasted pictures are drawn on a bitmap layer,
 * emoji, sticker and text decorations float above it. Every step is kept in a history for undo.
 */
public class PaintView extends View {

  public enum PaintMode {
    BRUSH, ERASER, DECORATION
  }

  public interface OnPaintChangedListener {
    void onPaintChanged(PaintView paintView, boolean addingPoint);
  }

  /**
   * Chosen by the index given to changeGraphicsWidth and changeEraserWidth, which must be 0 to 3.
   */
  private static final float[] BRUSH_WIDTHS_DP = {1.5f, 3f, 6f, 12f};
  private static final float[] ERASER_WIDTHS_DP = {6f, 12f, 24f, 48f};
  /**
   * Pasting stops being offered once three visible pasted bitmaps are in the history.
   */
  private static final int MAX_PASTE = 3;
  private static final int EMOJI_SIZE_DP = 48;
  private static final int TEXT_SIZE_SP = 20;
  /**
   * Item index of a property that has no history item yet; getDecoration rejects it, so a text
   * update carrying it creates a new text.
   */
  private static final int NEW_ITEM_INDEX = -1;

  /**
   * The history, oldest first; a property's paintItemIndex is a position in this list.
   */
  private final List<PaintItem> items = new ArrayList<PaintItem>();
  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final float density;
  private final int touchSlop;
  /**
   * Holds strokes and pasted bitmaps; null until initPaint, and onDraw, onTouchEvent and
   * redrawLayer do nothing while it is null.
   */
  private Bitmap layer;
  private Canvas layerCanvas;
  private PaintMode mode = PaintMode.BRUSH;
  private int brushColor = Color.BLACK;
  private float brushWidth;
  private float eraserWidth;
  private boolean enablePaint = true;

  /**
   * The stroke between ACTION_DOWN and ACTION_UP; it is already in the history, so each redraw
   * shows it while it grows.
   */
  private PaintStroke currentStroke;
  private TransformablePaintItem touchedItem;
  private float downX;
  private float downY;
  private float lastX;
  private float lastY;
  private boolean moved;
  private boolean longPressed;
  /**
   * Posted on ACTION_DOWN over empty space in decoration mode; when it fires it asks for a new,
   * empty text at the press point with the brush colour and the first bubble style.
   */
  private final Runnable longPress = new Runnable() {
    @Override
    public void run() {
      longPressed = true;
      if (onSelectPaintTextListener != null) {
        onSelectPaintTextListener.onProperty(new PaintTextProperty(
            new PaintDecorationProperty((int) downX, (int) downY, 1f, 0f, NEW_ITEM_INDEX), "", brushColor, 0));
      }
    }
  };

  private OnPaintChangedListener onPaintChangedListener;
  private PaintWidget.OnPrepareCreatingDecorationListener onPrepareCreatingDecorationListener;
  private OnPropertyListener<PaintEmojiProperty> onEditPaintEmojiListener;
  private OnPropertyListener<PaintStickerProperty> onEditPaintStickerListener;
  private OnPropertyListener<PaintTextProperty> onSelectPaintTextListener;

  public PaintView(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = context.getResources().getDisplayMetrics().density;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    // The defaults use the third width: at density 2 the brush is 12 px and the eraser 48 px.
    brushWidth = BRUSH_WIDTHS_DP[2] * density;
    eraserWidth = ERASER_WIDTHS_DP[2] * density;
  }

  /**
   * (Re)creates the layer at the given size and redraws the history onto it.
   */
  public void initPaint(int width, int height) {
    // Both sizes are clamped to at least 1 because a bitmap cannot be created with a zero
    // dimension; the existing history is then replayed onto the new layer.
    layer = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    layerCanvas = new Canvas(layer);
    redrawLayer();
  }

  public void switchMode(PaintMode mode) {
    this.mode = mode;
  }

  public boolean isPaintMode(PaintMode mode) {
    return this.mode == mode;
  }

  public void setBrushColor(int color) {
    this.brushColor = color;
  }

  public void changeGraphicsWidth(int actionId) {
    brushWidth = BRUSH_WIDTHS_DP[actionId] * density;
  }

  public void changeEraserWidth(int actionId) {
    eraserWidth = ERASER_WIDTHS_DP[actionId] * density;
  }

  public void setEnablePaint(boolean enablePaint) {
    this.enablePaint = enablePaint;
  }

  public void undo() {
    if (!items.isEmpty()) {
      // The newest entry is removed and told to undo, then the layer is rebuilt without it; a
      // removed decoration is gone from the next draw.
      items.remove(items.size() - 1).undo();
      redrawLayer();
      notifyChanged(false);
    }
  }

  public void clear() {
    // Unlike undo, entries are dropped without their undo being called.
    items.clear();
    redrawLayer();
    notifyChanged(false);
  }

  public boolean isBlank() {
    // Blank means no entry in the history reports itself visible.
    for (PaintItem item : items) {
      if (item.isVisible()) {
        return false;
      }
    }
    return true;
  }

  public boolean hasAnyItem() {
    return !items.isEmpty();
  }

  public boolean hasDecoration() {
    for (PaintItem item : items) {
      if (item instanceof TransformablePaintItem && item.isVisible()) {
        return true;
      }
    }
    return false;
  }

  public int getNumberOfPaintText() {
    return countVisible(TextItem.class);
  }

  public int getNumberOfPaintSticker() {
    return countVisible(StickerItem.class);
  }

  public boolean isPastable() {
    // With MAX_PASTE at 3, two visible pasted bitmaps still allow a paste, three do not.
    return countVisible(PaintBitmap.class) < MAX_PASTE;
  }

  /** JPEG once a picture has been pasted, else PNG. */
  public Bitmap.CompressFormat getCompressFormat() {
    for (PaintItem item : items) {
      // Every pasted bitmap counts here, visible or not.
      if (item instanceof PaintBitmap && ((PaintBitmap) item).getCompressFormat() == Bitmap.CompressFormat.JPEG) {
        return Bitmap.CompressFormat.JPEG;
      }
    }
    return Bitmap.CompressFormat.PNG;
  }

  /** The painting over a white background, at the canvas size. */
  public Bitmap takeSnapshot() {
    // Uses the layer size, not the view size, and needs initPaint to have run; white goes
    // underneath because eraser strokes leave transparent pixels.
    Bitmap snapshot = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(snapshot);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(layer, 0, 0, bitmapPaint);
    paintDecorations(canvas);
    return snapshot;
  }

  public void paste(Bitmap bitmap) {
    // paste records PNG and pastePicture records JPEG, which decides getCompressFormat.
    addBitmap(bitmap, Bitmap.CompressFormat.PNG);
  }

  public void pastePicture(Bitmap bitmap) {
    addBitmap(bitmap, Bitmap.CompressFormat.JPEG);
  }

  public void completeCreateEmoji(String emojiCode, PaintDecorationProperty property) {
    addDecoration(new EmojiItem(getContext(), property, emojiCode, (int) (EMOJI_SIZE_DP * density)));
  }

  public void completeCreateSticker(StickerDto sticker, PaintDecorationProperty property) {
    List<Bitmap> bitmaps = NemoManagers.stickerManager.getStickerBitmaps(sticker, density);
    // Nothing is added when the sticker manager returns no bitmaps; otherwise the first bitmap is
    // drawn.
    if (!bitmaps.isEmpty()) {
      addDecoration(new StickerItem(property, sticker, bitmaps.get(0)));
    }
  }

  public void deleteDecoration(int paintItemIndex) {
    TransformablePaintItem item = getDecoration(paintItemIndex);
    if (item != null) {
      // Deletion is appended as its own entry wrapping the item instead of removing the item, so
      // later indexes stay valid and undo removes that entry like any other step.
      items.add(new DeletedTransformablePaintItem(item));
      notifyChanged(false);
    }
  }

  public void updatePaintEmojiProperty(PaintEmojiProperty property) {
    updateTransform(property);
  }

  public void updatePaintStickewrProperty(PaintStickerProperty property) {
    updateTransform(property);
  }

  /** A property without an item (a new text) adds the text, unless it is empty. */
  public void updatePaintTextProperty(PaintTextProperty property) {
    TransformablePaintItem item = getDecoration(property.getPaintItemIndex());
    // An index that points at a text item updates it in place; any other index, such as
    // NEW_ITEM_INDEX, leads to a new text.
    if (item instanceof TextItem) {
      ((TextItem) item).set(property);
      updateTransform(property);
    } else if (property.getText() != null && property.getText().length() > 0) {
      // Text size in pixels: 20 sp at a scaled density of 3 is 60.
      TextItem textItem = new TextItem(getContext(), property, TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
      textItem.set(property);
      addDecoration(textItem);
    }
  }

  public void setOnPaintChangedListener(OnPaintChangedListener listener) {
    this.onPaintChangedListener = listener;
  }

  public void setOnPrepareCreatingDecorationListener(PaintWidget.OnPrepareCreatingDecorationListener listener) {
    this.onPrepareCreatingDecorationListener = listener;
  }

  public void setOnEditPaintEmojiListener(OnPropertyListener<PaintEmojiProperty> listener) {
    this.onEditPaintEmojiListener = listener;
  }

  public void setOnEditPaintStickerListener(OnPropertyListener<PaintStickerProperty> listener) {
    this.onEditPaintStickerListener = listener;
  }

  public void setOnSelectPaintTextListener(OnPropertyListener<PaintTextProperty> listener) {
    this.onSelectPaintTextListener = listener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (layer == null) {
      return;
    }
    int saved = canvas.save();
    // Layer pixels are stretched to the view: a 500 px wide layer in a 1000 px wide view is scaled
    // by 2, and decorations, kept in layer coordinates, get the same scale.
    canvas.scale(getWidth() / (float) layer.getWidth(), getHeight() / (float) layer.getHeight());
    canvas.drawBitmap(layer, 0, 0, bitmapPaint);
    paintDecorations(canvas);
    canvas.restoreToCount(saved);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!enablePaint || layer == null) {
      return false;
    }
    // The inverse mapping into layer coordinates: a touch at x 300 in that view lands at x 150 on
    // the layer.
    float x = event.getX() * layer.getWidth() / getWidth();
    float y = event.getY() * layer.getHeight() / getHeight();
    if (mode == PaintMode.DECORATION) {
      onDecorationTouch(event, x, y);
    } else {
      onStrokeTouch(event, x, y);
    }
    return true;
  }

  private void onStrokeTouch(MotionEvent event, float x, float y) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Eraser strokes take the eraser width and clear pixels; the brush colour is passed either
        // way.
        currentStroke = new PaintStroke(mode == PaintMode.ERASER ? eraserWidth : brushWidth, brushColor,
            mode == PaintMode.ERASER);
        currentStroke.path.moveTo(x, y);
        // A tiny segment so that a tap with no movement still paints a round dot.
        currentStroke.path.lineTo(x + 0.1f, y);
        items.add(currentStroke);
        break;
      case MotionEvent.ACTION_MOVE:
        if (currentStroke != null) {
          // Smooths with a quadratic curve whose control point is the previous touch and whose end
          // is the midpoint: moving from (10,10) to (20,10) ends the curve at (15,10).
          currentStroke.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (currentStroke != null) {
          // Finishes at the lift point, which the last midpoint fell short of.
          currentStroke.path.lineTo(x, y);
          currentStroke = null;
        }
        break;
      default:
        // Other actions, including extra pointers, change nothing and skip the redraw below.
        return;
    }
    lastX = x;
    lastY = y;
    // The whole layer is rebuilt from the history at every handled event, and the listener is told
    // that a point was added.
    redrawLayer();
    notifyChanged(true);
  }

  private void onDecorationTouch(MotionEvent event, float x, float y) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = x;
        downY = lastY = y;
        moved = false;
        longPressed = false;
        // The topmost decoration under the finger, if any; the long press can only start over
        // empty space.
        touchedItem = findDecorationAt(x, y);
        if (touchedItem == null) {
          postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Movement within the touch slop still counts as a tap; beyond it the gesture becomes a
        // drag and the long press is cancelled.
        if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
          moved = true;
          removeCallbacks(longPress);
        }
        if (moved && touchedItem != null) {
          // Moves by whole pixels between events and only invalidates, since decorations are not
          // part of the layer.
          touchedItem.moveBy((int) (x - lastX), (int) (y - lastY));
          lastX = x;
          lastY = y;
          invalidate();
        }
        break;
      case MotionEvent.ACTION_UP:
        removeCallbacks(longPress);
        // A drag or a fired long press is not a tap; the listener hears of it only when an item
        // was dragged.
        if (moved || longPressed) {
          if (touchedItem != null) {
            notifyChanged(false);
          }
        } else if (touchedItem != null) {
          editDecoration(touchedItem);
        } else if (onPrepareCreatingDecorationListener != null) {
          onPrepareCreatingDecorationListener.onPrepare(
              new PaintDecorationProperty((int) x, (int) y, 1f, 0f, NEW_ITEM_INDEX));
        }
        touchedItem = null;
        break;
      case MotionEvent.ACTION_CANCEL:
        removeCallbacks(longPress);
        touchedItem = null;
        break;
      default:
        break;
    }
  }

  private void editDecoration(TransformablePaintItem item) {
    // The history index travels with the property so the later update finds the same item.
    PaintDecorationProperty property = item.getProperty(items.indexOf(item));
    if (item instanceof EmojiItem && onEditPaintEmojiListener != null) {
      onEditPaintEmojiListener.onProperty(new PaintEmojiProperty(property, ((EmojiItem) item).code));
    } else if (item instanceof StickerItem && onEditPaintStickerListener != null) {
      onEditPaintStickerListener.onProperty(new PaintStickerProperty(property, ((StickerItem) item).sticker));
    } else if (item instanceof TextItem && onSelectPaintTextListener != null) {
      TextItem text = (TextItem) item;
      onSelectPaintTextListener.onProperty(new PaintTextProperty(property, text.text, text.paint.getColor(), text.bubbleStyleIndex));
    }
  }

  private TransformablePaintItem findDecorationAt(float x, float y) {
    // Searches newest first, because later decorations are painted over earlier ones.
    for (int i = items.size() - 1; i >= 0; i--) {
      PaintItem item = items.get(i);
      if (item instanceof TransformablePaintItem && item.isVisible() && ((TransformablePaintItem) item).contains(x, y)) {
        return (TransformablePaintItem) item;
      }
    }
    return null;
  }

  private TransformablePaintItem getDecoration(int paintItemIndex) {
    // Rejects an index out of range or one pointing at a stroke, a pasted bitmap or any other
    // non-decoration entry.
    if (paintItemIndex >= 0 && paintItemIndex < items.size() && items.get(paintItemIndex) instanceof TransformablePaintItem) {
      return (TransformablePaintItem) items.get(paintItemIndex);
    }
    return null;
  }

  private void updateTransform(PaintDecorationProperty property) {
    TransformablePaintItem item = getDecoration(property.getPaintItemIndex());
    if (item != null) {
      item.setTransform(property);
      notifyChanged(false);
    }
  }

  private void addDecoration(TransformablePaintItem item) {
    items.add(item);
    notifyChanged(false);
  }

  private void addBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
    if (bitmap != null) {
      items.add(new PaintBitmap(bitmap, bitmapPaint, format));
      redrawLayer();
      notifyChanged(false);
    }
  }

  private int countVisible(Class<? extends PaintItem> type) {
    int count = 0;
    for (PaintItem item : items) {
      if (type.isInstance(item) && item.isVisible()) {
        count++;
      }
    }
    return count;
  }

  private void redrawLayer() {
    if (layer == null) {
      return;
    }
    // Rebuilds from transparent and replays strokes and bitmaps in order, so an eraser stroke
    // clears only what came before it.
    layer.eraseColor(Color.TRANSPARENT);
    for (PaintItem item : items) {
      if (!(item instanceof TransformablePaintItem) && item.isVisible()) {
        item.paint(layerCanvas);
      }
    }
    invalidate();
  }

  private void paintDecorations(Canvas canvas) {
    for (PaintItem item : items) {
      // Paints onto whichever canvas is given: the view's in onDraw or the snapshot's in
      // takeSnapshot.
      if (item instanceof TransformablePaintItem) {
        item.paint(canvas);
      }
    }
  }

  private void notifyChanged(boolean addingPoint) {
    // Invalidates even when the layer is unchanged, because decoration changes only show up in
    // onDraw.
    invalidate();
    if (onPaintChangedListener != null) {
      onPaintChangedListener.onPaintChanged(this, addingPoint);
    }
  }

  private static final class PaintStroke implements PaintItem {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PaintStroke(float width, int color, boolean eraser) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(width);
      paint.setColor(color);
      if (eraser) {
        // CLEAR turns the covered layer pixels transparent, so the colour has no effect for an
        // eraser.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      }
    }

    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public void paint(Canvas g) {
      g.drawPath(path, paint);
    }

    /**
     * Nothing to do here: redrawLayer simply leaves a removed stroke out.
     */
    @Override
    public void undo() {
    }
  }

  private static final class EmojiItem extends TransformablePaintItem {
    private final String code;
    private final Drawable drawable;
    private final int size;

    EmojiItem(Context context, PaintDecorationProperty property, String code, int size) {
      super(property);
      this.code = code;
      this.size = size;
      this.drawable = EmojiUtil.getEmojiDrawable(context, code, size);
    }

    @Override
    int getWidth() {
      return size;
    }

    @Override
    int getHeight() {
      return size;
    }

    @Override
    void paintCentred(Canvas g) {
      if (drawable != null) {
        // Centres the emoji on the origin; for an odd size such as 49 the bounds run from -24 to
        // 25, keeping the full width.
        drawable.setBounds(-size / 2, -size / 2, size - size / 2, size - size / 2);
        drawable.draw(g);
      }
    }
  }

  private static final class StickerItem extends TransformablePaintItem {
    private final StickerDto sticker;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    StickerItem(PaintDecorationProperty property, StickerDto sticker, Bitmap bitmap) {
      super(property);
      this.sticker = sticker;
      this.bitmap = bitmap;
    }

    @Override
    int getWidth() {
      return bitmap.getWidth();
    }

    @Override
    int getHeight() {
      return bitmap.getHeight();
    }

    @Override
    void paintCentred(Canvas g) {
      // Centres the bitmap on the origin.
      g.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
    }
  }

  private static final class TextItem extends TransformablePaintItem {
    private final Context context;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int bubbleStyleIndex;
    private Rect bounds = new Rect();

    TextItem(Context context, PaintDecorationProperty property, float textSize) {
      super(property);
      this.context = context;
      paint.setTextSize(textSize);
    }

    /**
     * Recomputes the bounds after each change: the text box is centred on the origin and then
     * enlarged by the bubble style; ascent -40 and descent 10 give a box from -25 to 25
     * vertically.
     */
    void set(PaintTextProperty property) {
      text = property.getText();
      bubbleStyleIndex = property.getBubbleStyleIndex();
      paint.setColor(property.getColor());
      Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
      int width = (int) Math.ceil(paint.measureText(text));
      Rect textRect = new Rect(-width / 2, metrics.ascent / 2 - metrics.descent / 2, width - width / 2,
          metrics.descent / 2 - metrics.ascent / 2);
      bounds = PaintBubbleStyle.ALL_STYLES.get(bubbleStyleIndex).wrapRect(context, textRect);
    }

    @Override
    int getWidth() {
      // Twice the larger half, so a lopsided bubble still gets a box centred on the origin: left
      // -60 and right 70 give 140.
      return 2 * Math.max(-bounds.left, bounds.right);
    }

    @Override
    int getHeight() {
      return 2 * Math.max(-bounds.top, bounds.bottom);
    }

    @Override
    void paintCentred(Canvas g) {
      // Rebuilds the same text box as set, so the bubble is drawn around the text.
      Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
      int width = (int) Math.ceil(paint.measureText(text));
      Rect textRect = new Rect(-width / 2, metrics.ascent / 2 - metrics.descent / 2, width - width / 2,
          metrics.descent / 2 - metrics.ascent / 2);
      PaintBubbleStyle.ALL_STYLES.get(bubbleStyleIndex).drawWrapRect(context, g, textRect);
      // Baseline at the box top minus the ascent: a top of -25 with ascent -40 puts it at 15.
      g.drawText(text, textRect.left, textRect.top - metrics.ascent, paint);
    }
  }
}
