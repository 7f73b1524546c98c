/*
 * Builds the chat drawing panel: it inflates a layout holding a PaintView, sizes the canvas from
 * the screen, and wires toolbar buttons to PaintView modes, undo, clear and send. When PaintView
 * reports that an emoji, sticker or text item was picked, the host fills the matching editor
 * widget and asks onSwitchWidget to show it; save, delete and cancel in that editor write back to
 * PaintView and switch back to PAINT. Expected order: construct, call updateSecretMode before the
 * brush or eraser popups are used, call the init*Widget methods before items are edited, then
 * onOpen, which sets up the canvas once. Pictures enter through paste or pastePicture, scaled to
 * the canvas size.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.sticker.model.VisibleSticker;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;
import java.util.List;

import net.londatiga.android.BrushsQuickAction;

import org.apache.commons.io.FileUtils;

public class PaintWidget extends ChattingWidget {

  /**
   * Fixed-name scratch file resolved through the file service; pastePicture reads it, and the
   * constructor deletes it.
   */
  public static File getTempPictureFile() {
    return PictureMessage.createLocalKeyPath(false, "temp-picture.png").toFile(NemoManagers.nemoFileService);
  }

  /**
   * Returns null when the file is null, missing, empty or not decodable. Otherwise the decoded
   * image comes back over a white background.
   */
  private static Bitmap applyBackground(File file) {
    Bitmap out = null;
    if (file != null && file.exists() && file.length() > 0) {
    	Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
      if (bitmap != null) {
        // Transparent pixels of the decoded image come out white because the copy is drawn over a
        // white fill.
        out = createBitmapWithBackground(bitmap, Color.WHITE);
      }
    }
    return out;
  }

  /**
   * Makes an opaque ARGB_8888 copy the same size as the source: the canvas is filled with the
   * colour first and the source is drawn on top at the origin, so partly transparent pixels blend
   * with that colour.
   */
  private static Bitmap createBitmapWithBackground(Bitmap source, int color) {
    Bitmap paintWithBgBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(paintWithBgBitmap);
    canvas.drawColor(color);
    canvas.drawBitmap(source, 0.0f, 0.0f, new Paint());
    return paintWithBgBitmap;
  }
  
  /**
   * Set only through setOnPictureBtnClicked; the picture button calls it only while the paint view
   * still accepts pastes.
   */
  private View.OnClickListener onPictureBtnClicked;
  private ImageButton clearBtn;
  private ImageButton closeBtn;
  private ImageButton decorationBtn;
  private ImageButton pictureBtn;
  private ImageButton eraserBtn;
  private ImageButton brushBtn;
  private ImageButton sendBtn;
  private ImageButton undoBtn;
  protected final PaintView paintView;
  /**
   * Package-private and may be null; the send button does nothing until it is set.
   */
  OnSendBtnClicked onSendBtnClicked;
  /**
   * Both brush popups stay null until updateSecretMode runs updateQuickAction, so the brush and
   * eraser buttons and onClose rely on that call happening first.
   */
  private BrushsQuickAction paintBrushsAction;
  private BrushsQuickAction eraserBrushsAction;
  private BrushsQuickAction.OnActionItemClickListener paintBrushOnActionItem;
  private BrushsQuickAction.OnActionItemClickListener eraserBrushsOnActionItem;
  /**
   * Flips to true on the first onOpen; until then the PaintView has not been given its canvas
   * size.
   */
  private boolean hasPaintViewInited;
  /**
   * In every assignment shown this pair equals canvasWidth and canvasHeight; paste scales to it,
   * while pastePicture scales to the canvas fields.
   */
  private int targetWidth;
  private int targetHeight;
  /**
   * Pixel size handed to PaintView.initPaint; set from the screen in the constructor and replaced
   * by changeCanvasRect.
   */
  private int canvasWidth;
  private int canvasHeight;
  private OnOpenEmojiWidget onOpenEmojiWidget;
  private PaintEmojiWidget paintEmojiWidget;
  private PaintStickerWidget paintStickerWidget;
  private PaintTextWidget paintTextWidget;
  /**
   * No-op default so the editor listeners can call it before a host sets a real one;
   * setOnSwitchWidget does not reject null.
   */
  private OnSwitchWidget onSwitchWidget = new OnSwitchWidget() {
    @Override
    public void onSwitchWidget(Widget type) {
      // default implementation
    }
  };
  protected SecretMaskView secretMaskView;
  protected View paintWidgetBottom;
  private ColorSelectorWidget colorSelectorWidget;
  protected TextView modeHint;
  /**
   * No-op default; the setter ignores null, so the throttled run() call in OnPaintChangedListener
   * always has a target.
   */
  private Runnable onPaintDrawingListener = new Runnable() {

    @Override
    public void run() {
      // default do nothing
    }
  };

  public PaintWidget(final Context context, AttributeSet attrs) {
    super(context, attrs);

    // Clears any leftover picture so pastePicture returns false until a new file has been written
    // for this widget.
    FileUtils.deleteQuietly(getTempPictureFile());
    // Subclasses may supply another layout through getLayoutResId, but it must hold every id
    // looked up below because the results are cast and used directly.
    LayoutInflater.from(context).inflate(getLayoutResId(), this);

    paintView = (PaintView) findViewById(R.id.paintView);
    secretMaskView = (SecretMaskView) findViewById(R.id.secretMaskView);
    modeHint = (TextView) findViewById(R.id.modeHint);
    paintWidgetBottom = findViewById(R.id.paintWidgetBottom);
    
    // Only the height is forced here; the paint view keeps the width its layout gives it until
    // changeCanvasRect sets both.
    Pair<Integer, Integer> tmpPair = calcScaledCanvasSize();
    canvasWidth = tmpPair.first;
    canvasHeight = tmpPair.second;
    
    ViewGroup.LayoutParams lp = paintView.getLayoutParams();
    lp.height = canvasHeight;
    
    targetHeight = canvasHeight;
    targetWidth = canvasWidth;

    // Builds only the two width listeners; the popups that use them are created later in
    // updateQuickAction.
    initQuickAction(context);

    eraserBtn = (ImageButton) findViewById(R.id.eraserBtn);
    decorationBtn = (ImageButton) findViewById(R.id.decorationBtn);
    brushBtn = (ImageButton) findViewById(R.id.brushBtn);
    decorationBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        paintView.switchMode(PaintView.PaintMode.DECORATION);
        refreshButtonsState();
      }
    });
    eraserBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        paintView.switchMode(PaintView.PaintMode.ERASER);
        // The mode switch happens before the popup opens, so picking a width in it applies to the
        // eraser.
        eraserBrushsAction.show(v);
        refreshButtonsState();
      }
    });
    brushBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        paintView.switchMode(PaintView.PaintMode.BRUSH);
        paintBrushsAction.show(v);
        refreshButtonsState();
      }
    });
    pictureBtn = (ImageButton) findViewById(R.id.pictureBtn);
    pictureBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Paste limit is checked on the click, before the host listener runs, so the host never
        // starts a picture pick once the limit is reached.
        if (!isPastable()) {
          Toast.makeText(context, R.string.warning_over_paste_limit, Toast.LENGTH_SHORT).show();
        } else {
          if (onPictureBtnClicked != null) {
            onPictureBtnClicked.onClick(v);
          }
        }
      }
    });
    undoBtn = (ImageButton) findViewById(R.id.undoBtn);
    undoBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        paintView.undo();
        refreshButtonsState();
      }
    });
    closeBtn = (ImageButton) findViewById(R.id.closeGraphicsBtn);
    clearBtn = (ImageButton) findViewById(R.id.clearBtn);
    clearBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Clearing needs confirmation; only the positive button calls clear(), and cancel leaves
        // the drawing untouched.
        CustomAlertDialogBuilder.create(context).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            clear();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        }).setMessage(R.string.confirm_clear_paint_dialog_title).show();
      }
    });
    // One listener instance is shared by PaintView and the send button so a send can reset its
    // throttle timer.
    final OnPaintChangedListener onPaintChangedListener = new OnPaintChangedListener();
    sendBtn = (ImageButton) findViewById(R.id.sendBtn);
    sendBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	  // A blank drawing or a missing callback makes the click a no-op, matching
    	  // refreshButtonsState, which disables the button while blank.
    	  if (onSendBtnClicked == null || paintView.isBlank()) {
          return;
      	}
        onSendBtnClicked.onSendBtnClicked(paintView.takeSnapshot(), paintView.getCompressFormat(),
        		paintView.getNumberOfPaintText(), paintView.getNumberOfPaintSticker());
        // Zeroing the timer makes the next drawn point fire onPaintDrawingListener at once instead
        // of waiting out the 8 second gap.
        onPaintChangedListener.resetTime();
      }
    });
    refreshButtonsState();
    paintView.setOnPaintChangedListener(onPaintChangedListener);
    // Starting a decoration hands the host a context that wraps the pending property; the host
    // later returns it to completeCreateEmoji or completeCreateSticker.
    paintView.setOnPrepareCreatingDecorationListener(new OnPrepareCreatingDecorationListener() {

      @Override
      public void onPrepare(PaintDecorationProperty property) {
        onOpenEmojiWidget.onOpen(new CreatePaintDecorationContext(property));
      }
    });
    colorSelectorWidget = (ColorSelectorWidget)findViewById(R.id.colorSelectorWidget);
    colorSelectorWidget.setOnColorSelectedListener(new ColorSelectorWidget.OnColorSelectedListener() {
      
      @Override
      public void onColorSelected(int color) {
        // Choosing any colour also leaves eraser or decoration mode, so the colour applies to the
        // next stroke.
        paintView.switchMode(PaintView.PaintMode.BRUSH);
        paintView.setBrushColor(color);
        refreshButtonsState();
      }
    });
  }

  /**
   * Carries the pending decoration property through the emoji picker as its selection context, so
   * the result can be placed where PaintView asked.
   */
  public static class CreatePaintDecorationContext implements EmojiWidget.SelectionContext {
    private final PaintDecorationProperty property;

    public CreatePaintDecorationContext(PaintDecorationProperty property) {
      this.property = property;
    }

    public PaintDecorationProperty getProperty() {
      return property;
    }
  }

  /**
   * Needs paintEmojiWidget set first; initPaintEmojiWidget assigns it just before calling this.
   */
  private void buildPaintEmojiWidget() {
    paintView.setOnEditPaintEmojiListener(new OnPropertyListener<PaintEmojiProperty>() {
      @Override
      public void onProperty(PaintEmojiProperty property) {
        paintEmojiWidget.setProperty(property);
        onSwitchWidget.onSwitchWidget(Widget.PAINT_EMOJI);
      }
    });
    paintEmojiWidget.setOnSaveListener(new OnPropertyListener<PaintEmojiProperty>() {
      @Override
      public void onProperty(PaintEmojiProperty property) {
        paintView.updatePaintEmojiProperty(property);
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
      }
    });
    // Deletion goes by the item index stored in the property, after the view has been switched
    // back to PAINT.
    paintEmojiWidget.setOnDeleteListener(new OnPropertyListener<PaintEmojiProperty>() {
      @Override
      public void onProperty(PaintEmojiProperty property) {
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
        paintView.deleteDecoration(property.getPaintItemIndex());
      }
    });
    paintEmojiWidget.setOnCancelListener(new OnPropertyListener<PaintEmojiProperty>() {
      @Override
      public void onProperty(PaintEmojiProperty property) {
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
      }
    });
  }

  private void buildPaintStickerWidget() {
    paintView.setOnEditPaintStickerListener(new OnPropertyListener<PaintStickerProperty>() {
      @Override
      public void onProperty(PaintStickerProperty paintStickerProperty) {
        paintStickerWidget.setProperty(paintStickerProperty);
        onSwitchWidget.onSwitchWidget(Widget.PAINT_STICKER);
      }
    });
    paintStickerWidget.setOnSaveListener(new OnPropertyListener<PaintStickerProperty>() {
      @Override
      public void onProperty(PaintStickerProperty paintStickerProperty) {
        paintView.updatePaintStickewrProperty(paintStickerProperty);
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
      }
    });
    paintStickerWidget.setOnDeleteListener(new OnPropertyListener<PaintStickerProperty>() {
      @Override
      public void onProperty(PaintStickerProperty paintStickerProperty) {
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
        paintView.deleteDecoration(paintStickerProperty.getPaintItemIndex());
      }
    });
    paintStickerWidget.setOnCancelListener(new OnPropertyListener<PaintStickerProperty>() {
      @Override
      public void onProperty(PaintStickerProperty paintStickerProperty) {
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
      }
    });
  }

  private void buildPaintTextWidget() {
    paintView.setOnSelectPaintTextListener(new OnPropertyListener<PaintTextProperty>() {
      @Override
      public void onProperty(PaintTextProperty property) {
        paintTextWidget.setProperty(property);
        onSwitchWidget.onSwitchWidget(Widget.PAINT_TEXT);
      }
    });
    paintTextWidget.setOnSaveListener(new OnPropertyListener<PaintTextProperty>() {
      @Override
      public void onProperty(PaintTextProperty property) {
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
        paintView.updatePaintTextProperty(property);
      }
    });
    paintTextWidget.setOnDeleteListener(new OnPropertyListener<PaintTextProperty>() {
      @Override
      public void onProperty(PaintTextProperty property) {

        onSwitchWidget.onSwitchWidget(Widget.PAINT);
        paintView.deleteDecoration(property.getPaintItemIndex());
      }
    });
    paintTextWidget.setOnCancelListener(new OnPropertyListener<PaintTextProperty>() {
      @Override
      public void onProperty(PaintTextProperty property) {
        onSwitchWidget.onSwitchWidget(Widget.PAINT);
      }
    });
  }

  /**
   * Refresh follows the clear so undo, clear, send and eraser buttons drop to their empty state.
   */
  public void clear() {
    paintView.clear();
    refreshButtonsState();
  }

  /**
   * Hides both width popups; each must exist already, which updateSecretMode ensures.
   */
  private void closeAction() {
    eraserBrushsAction.dismiss();
    paintBrushsAction.dismiss();
  }

  public void completeCreateEmoji(String emojiCode, PaintDecorationProperty property) {
    paintView.completeCreateEmoji(emojiCode, property);
  }

  /**
   * Returns true only when the sticker was placed; a false result has already shown the user a
   * toast.
   */
  public boolean completeCreateSticker(String stickerCode, PaintDecorationProperty property) {
    VisibleSticker visibleSticker = NemoManagers.stickerManager.findVisibleSticker(stickerCode, true);
    StickerDto stickerDto = visibleSticker.getStickerDto();
    // The sticker must be both found and carry a DTO; otherwise nothing is placed.
    if (!visibleSticker.isFound() || stickerDto == null) {
      NemoUIs.showToast(getContext(), R.string.sticker_can_not_visible);
      return false;
    }

    float scale = getResources().getDisplayMetrics().density;
    // Bitmaps are asked for at the screen density only to check they are on the device; an empty
    // list starts a download and the user must try again after it finishes.
    List<Bitmap> bitmaps = NemoManagers.stickerManager.getStickerBitmaps(stickerDto, scale);
    if (bitmaps.isEmpty()) {
      NemoUIs.showToast(getContext(), R.string.sticker_single_downloading);
      NemoManagers.stickerManager.downloadSticker(stickerDto);
      return false;
    }

    // Only the DTO and property reach PaintView; the bitmaps fetched above serve as the
    // availability check.
    paintView.completeCreateSticker(stickerDto, property);
    return true;
  }

  /**
   * Called from the constructor, so an override must not rely on fields of the subclass being set
   * yet.
   */
  protected int getLayoutResId() {
    return R.layout.view_paint_widget;
  }

  /**
   * Null for a blank drawing, so callers can test for empty work without a separate isBlank call.
   */
  public Bitmap getPaintBitmap() {
    return paintView.isBlank() ? null : paintView.takeSnapshot();
  }

  public PaintTextWidget getPaintTextWidget() {
    return paintTextWidget;
  }

  private int getTargetHeight() {
	return targetHeight;
  }

  private int getTargetWidth() {
	return targetWidth;
  }

/**
 * Canvas width is the shorter screen side; height is that width times 480/640, rounded up.
 * Example: width 1280 gives scale 0.5 and height 960; width 320 gives scale 2.0 and height 240.
 */
private Pair<Integer, Integer> calcScaledCanvasSize() {
	  int screenWidth = NemoUIs.getScreenWidth(getContext());
	  int screenHeight = NemoUIs.getScreenHeight(getContext());
	  int width = Math.min(screenHeight, screenWidth);
	  float scale = 640.0f / width;
	  int height = (int) Math.ceil(480.0f / scale);
	  return new Pair<Integer, Integer>(width, height);
  }
  
  /**
   * Each init*Widget stores the editor and then wires it both ways with PaintView, so it must run
   * before the user edits an item of that kind.
   */
  public void initPaintEmojiWidget(PaintEmojiWidget paintEmojiWidget) {
    this.paintEmojiWidget = paintEmojiWidget;
    buildPaintEmojiWidget();
  }

  public void initPaintStickerWidget(PaintStickerWidget paintStickerWidget) {
    this.paintStickerWidget = paintStickerWidget;
    buildPaintStickerWidget();
  }

  public void initPaintTextWidget(PaintTextWidget paintTextWidget) {
    this.paintTextWidget = paintTextWidget;
    buildPaintTextWidget();
  }

  /**
   * Re-run whenever the canvas size changes after the first open; before that the first onOpen
   * calls it.
   */
  private void initPaintView() {
    paintView.initPaint(canvasWidth, canvasHeight);
  }

  /**
   * The listeners pass the popup's action id straight to PaintView as the new stroke or eraser
   * width.
   */
  private void initQuickAction(final Context context) {
    paintBrushOnActionItem = new BrushsQuickAction.OnActionItemClickListener() {

      @Override
      public void onItemClick(BrushsQuickAction source, int pos, int actionId) {
        paintView.changeGraphicsWidth(actionId);
      }
    };

    eraserBrushsOnActionItem = new BrushsQuickAction.OnActionItemClickListener() {

      @Override
      public void onItemClick(BrushsQuickAction source, int pos, int actionId) {
        paintView.changeEraserWidth(actionId);
      }
    };
  }

  /**
   * Read by the picture button before it calls the host listener.
   */
  public boolean isPastable() {
    return paintView.isPastable();
  }

  @Override
  protected void onClose() {
    // Also dismisses both width popups, so none stays floating over a hidden widget.
    setVisibility(GONE);
    colorSelectorWidget.close();
    closeAction();
  }

  @Override
  protected void onOpen(boolean secretMode) {
    super.onOpen(secretMode);
    // Canvas set-up and the initial black colour happen once; later opens keep the drawing and
    // colour as they were.
    if (!hasPaintViewInited) {
      hasPaintViewInited = true;
      initPaintView();
      colorSelectorWidget.setColor(Color.BLACK);
    }
    setVisibility(VISIBLE);
    colorSelectorWidget.open(secretMode);
  }

  /**
   * Returns false when the file cannot be decoded; otherwise the image is stretched to the target
   * size, without keeping its aspect ratio, and added.
   */
  public boolean paste(IMediaMessage mediaMessage, File file, String key) {
    boolean result;
    String path = file.getAbsolutePath();
    // Any path not ending in "png", case ignored, counts as a photo: "a.PNG" goes to paste,
    // "a.jpg" to pastePicture.
    boolean isJpeg = !path.toLowerCase().endsWith(Bitmap.CompressFormat.PNG.toString().toLowerCase());
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    if (bitmap == null) {
      result = false;
    } else {
      // Filtered scaling to the target size, which equals the canvas size in every shown
      // assignment.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, getTargetWidth(), getTargetHeight(), true);
      
      if (isJpeg) {
        paintView.pastePicture(scaledBitmap);
      } else {
        paintView.paste(scaledBitmap);
      }
      result = true;
    }
    return result;
  }

  /**
   * Reads the scratch file from getTempPictureFile; false when it is missing, empty or cannot be
   * decoded.
   */
  public boolean pastePicture(String path) {
    boolean result;
    File file = getTempPictureFile();
    // Flattening onto white gives the picture an opaque background before it is added as a photo.
    Bitmap bitmap = applyBackground(file);
    if (bitmap == null) {
      result = false;
    } else {
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, canvasWidth, canvasHeight, true);
      paintView.pastePicture(scaledBitmap);
      result = true;
    }
    return result;
  }

  /**
   * Called after every action that can change mode or contents, including each PaintView change
   * through OnPaintChangedListener.
   */
  private void refreshButtonsState() {
    eraserBtn.setSelected(paintView.isPaintMode(PaintView.PaintMode.ERASER));
    brushBtn.setSelected(paintView.isPaintMode(PaintView.PaintMode.BRUSH));
    decorationBtn.setSelected(paintView.isPaintMode(PaintView.PaintMode.DECORATION));
    // Eraser and send need something drawn, while clear and undo below follow hasAnyItem, so the
    // two groups can differ.
    eraserBtn.setEnabled(!paintView.isBlank());
    sendBtn.setEnabled(!paintView.isBlank());
    clearBtn.setEnabled(paintView.hasAnyItem());
    undoBtn.setEnabled(paintView.hasAnyItem());
    // The hint shows only in decoration mode while no decoration exists yet, and it hides once the
    // first one is placed.
    if (paintView.isPaintMode(PaintView.PaintMode.DECORATION) && !paintView.hasDecoration()) {
      modeHint.setVisibility(VISIBLE);
    } else {
      modeHint.setVisibility(GONE);
    }
  }

  public void setOnCloseButtonClickListener(View.OnClickListener listener) {
    closeBtn.setOnClickListener(listener);
  }

  public void setOnOpenEmojiWidget(OnOpenEmojiWidget onOpenEmojiWidget) {
    this.onOpenEmojiWidget = onOpenEmojiWidget;
  }

  /**
   * Null is ignored, keeping the current listener.
   */
  public void setOnPaintDrawingListener(Runnable onPaintDrawingListener) {
    if (onPaintDrawingListener != null) {
      this.onPaintDrawingListener = onPaintDrawingListener;
    }
  }

  /**
   * Null hides the button but leaves any earlier listener stored; it cannot fire while the button
   * is hidden.
   */
  public void setOnPictureBtnClicked(OnClickListener onPictureBtnClicked) {
    if (onPictureBtnClicked == null) {
      pictureBtn.setVisibility(GONE);
    } else {
      pictureBtn.setVisibility(VISIBLE);
      this.onPictureBtnClicked = onPictureBtnClicked;
    }
  }

  public void setOnSendBtnClicked(OnSendBtnClicked onSendBtnClicked) {
    this.onSendBtnClicked = onSendBtnClicked;
  }

  public void setOnSwitchWidget(OnSwitchWidget onSwitchWidget) {
    this.onSwitchWidget = onSwitchWidget;
  }

  /**
   * A popup is rebuilt only on the first call or when its secret flag differs from the new mode; a
   * rebuilt popup keeps the width index chosen before.
   */
  private void updateQuickAction(Context context, boolean secretMode) {
    if (paintBrushsAction == null || paintBrushsAction.isSecret() != secretMode) {
      int selectedBrushIndex;
      if (paintBrushsAction == null) {
        // Index 2 is the starting selection for both popups on their first build.
        selectedBrushIndex = 2;
      } else {
        selectedBrushIndex = paintBrushsAction.getSelectedActionIndex();
      }
      paintBrushsAction = new BrushsQuickAction(context, secretMode);
      paintBrushsAction.setOnActionItemClickListener(paintBrushOnActionItem);
      paintBrushsAction.setSelectedAction(selectedBrushIndex);
    }
    if (eraserBrushsAction == null || eraserBrushsAction.isSecret() != secretMode) {
      int selectedEraserIndex;
      if (eraserBrushsAction == null) {
        selectedEraserIndex = 2;
      } else {
        selectedEraserIndex = eraserBrushsAction.getSelectedActionIndex();
      }
      eraserBrushsAction = new BrushsQuickAction(context, secretMode);
      eraserBrushsAction.setOnActionItemClickListener(eraserBrushsOnActionItem);
      eraserBrushsAction.setSelectedAction(selectedEraserIndex);
    }

  }

  /**
   * Swaps every toolbar icon and the bottom background between the secret and normal sets, shows
   * the mask only in secret mode, then rebuilds the popups and restyles the colour selector to
   * match.
   */
  @Override
  public void updateSecretMode(boolean secretMode) {
    if (secretMode) {
      paintWidgetBottom.setBackgroundResource(R.drawable.paint_tab_bg_bottom_secret);
      secretMaskView.setVisibility(VISIBLE);
      
      brushBtn.setImageResource(R.drawable.paint_graphic_btn_secret);
      eraserBtn.setImageResource(R.drawable.paint_eraser_btn_secret);
      clearBtn.setImageResource(R.drawable.paint_clear_btn_secret);
      closeBtn.setImageResource(R.drawable.paint_close_btn_secret);
      undoBtn.setImageResource(R.drawable.paint_undo_btn_secret);
      decorationBtn.setImageResource(R.drawable.paint_decoration_btn_secret);
      pictureBtn.setImageResource(R.drawable.paint_picture_btn_secret);
      sendBtn.setImageResource(R.drawable.paint_ok_btn_secret);
      
    } else {
      paintWidgetBottom.setBackgroundResource(R.drawable.paint_tab_bg_bottom);
      secretMaskView.setVisibility(GONE);
      
      brushBtn.setImageResource(R.drawable.paint_graphic_btn);
      eraserBtn.setImageResource(R.drawable.paint_eraser_btn);
      clearBtn.setImageResource(R.drawable.paint_clear_btn);
      closeBtn.setImageResource(R.drawable.paint_close_btn);
      undoBtn.setImageResource(R.drawable.paint_undo_btn);
      decorationBtn.setImageResource(R.drawable.paint_decoration_btn);
      pictureBtn.setImageResource(R.drawable.paint_picture_btn);
      sendBtn.setImageResource(R.drawable.paint_ok_btn);
    }
    updateQuickAction(getContext(), secretMode);
    colorSelectorWidget.updateSecretMode(secretMode);
  }

  /**
   * Needs paintView's layout params to be RelativeLayout.LayoutParams; the rect's left and top
   * become margins and its size becomes both canvas and target size.
   */
  public void changeCanvasRect(Rect rect) {
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)paintView.getLayoutParams();
    lp.height = rect.height();
    lp.width = rect.width();
    lp.leftMargin = rect.left;
    lp.topMargin = rect.top;
    canvasWidth = rect.width();
    canvasHeight = rect.height();

    targetHeight = rect.height();
    targetWidth = rect.width();

    // Once open, the canvas is rebuilt at the new size and the mode reset to brush; before the
    // first open, onOpen picks up the new size.
    if (hasPaintViewInited) {
      initPaintView();
      paintView.switchMode(PaintView.PaintMode.BRUSH);
      paintView.requestLayout();
    }

  }

  public Dimension getCanvasSize() {
    return new Dimension(canvasWidth, canvasHeight);
  }

  public static interface OnSwitchWidget {
    void onSwitchWidget(Widget type);
  }

  public static interface OnOpenEmojiWidget {
    public void onOpen(CreatePaintDecorationContext context);
  }

  public static interface OnPrepareCreatingDecorationListener {
    public void onPrepare(PaintDecorationProperty property);
  }

  public static interface OnSendBtnClicked {
    public void onSendBtnClicked(Bitmap bitmap, Bitmap.CompressFormat format, int numberOfPaintText, int numberOfPaintSticker);
  }

  /**
   * Keeps the toolbar in step with every PaintView change and throttles the drawing listener.
   */
  private final class OnPaintChangedListener implements PaintView.OnPaintChangedListener {

    /**
     * Zero means no recent call, so the next drawn point always notifies.
     */
    long lastChangedTime = 0;

    @Override
    public void onPaintChanged(PaintView paintView, boolean addingPoint) {
      refreshButtonsState();
      PaintWidget.this.invalidate();

      // notify the drawing listener at most once every 8 seconds
      if (addingPoint) {
        long now = System.currentTimeMillis();
        // Only changes that add a point count; at 8000 ms a point is still skipped and at 8001 ms
        // it fires. Example: notify at t, skip at t+5000, notify at t+8001.
        if (now - lastChangedTime > 8000) {
          onPaintDrawingListener.run();
          lastChangedTime = now;
        }
      }
    }

    /**
     * Called after a send so the next stroke notifies straight away.
     */
    public void resetTime() {
      lastChangedTime = 0;
    }
  }

}
