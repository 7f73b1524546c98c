/*
 * Runs a picker panel in which a horizontal strip of tab buttons switches among four grids:
 * favorites, emoji, custom stickers and downloaded stickers. init inflates the layout, wires the
 * grids and sets up the click forwarding, so it must run before any other call; the AttributeSet
 * constructor does not call it. onOpen rebuilds the tabs and restores the last tab, while onClose
 * fades the panel out and resets the selection context. Clicks inside the grids reach the
 * externally set listeners together with the current selectionContext.
 * handleExtraFileTransferEvent takes download-completion intents and refreshes the sticker grid,
 * the sticker tabs or the tab icons.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.EmojiUtil.EmojiCategory;
import com.obtazo.nemo.chat.EmojiUtil.EmojiType;
import com.obtazo.nemo.chat.WidgetManager;
import com.obtazo.nemo.chat.WidgetManager.OnCustomStickerListener;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.paint.PaintWidget;
import com.obtazo.nemo.chat.widget.emoji.AbstractEmojiGrid;
import com.obtazo.nemo.chat.widget.emoji.CustomStickerGrid;
import com.obtazo.nemo.chat.widget.emoji.EmojiGrid;
import com.obtazo.nemo.chat.widget.emoji.FavoriteGrid;
import com.obtazo.nemo.chat.widget.emoji.StickerGrid;
import com.obtazo.nemo.model.sticker.StickerCategoryDto;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.HorizontalScrollViewWithScrollChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EmojiWidget extends ChattingWidget {
  /**
   * Default selection context, restored on every close; it carries no data and is told apart only
   * by identity.
   */
  private static final SelectionContext NONE = new SelectionContext() {
    
  };
  /**
   * Marker type passed back with each selection; onCustomStickerSend tests it against
   * PaintWidget.CreatePaintDecorationContext to refuse custom stickers while painting.
   */
  public interface SelectionContext {
    
  }
  private Context context;
  private LinearLayout tabLayout;
  private View tabArrowLeft;
  private View tabArrowRight;
  private EmojiGrid emojiGrid;
  private StickerGrid stickerGrid;
  private FavoriteGrid favoriteGrid;
  private CustomStickerGrid customStickerGrid;
  private HorizontalScrollViewWithScrollChangeListener horizontalScrollView;

  /**
   * Grid currently shown, starting as favoriteGrid in init; onSwitch and onClose compare it with
   * stickerGrid to decide whether stickerGrid.onHide is due, and onOpen asks it whether sticker
   * mode was active.
   */
  private AbstractEmojiGrid lastSelectedGrid;
  public static interface OnSelectListener {
    public void onSelect(String code, SelectionContext context);
  }
  private OnSelectListener onEmojiSelectListener;
  private OnSelectListener onStickerSelectListener;
  private OnCustomStickerListener onCustomStickerListener;

  /**
   * Read at click time by the forwarding listeners, so a context set through setSelectionContext
   * applies to every later click until onClose resets it.
   */
  private SelectionContext selectionContext = NONE;

  private List<String> favoriteEmoji = new ArrayList<String>();
  /**
   * Maps each tab tag to its button; tags are EmojiCategory names, EmojiType names or sticker
   * category codes, all in one key space.
   */
  private final Map<String, View> tabs = new HashMap<String, View>();
  /**
   * Tag to reselect on the next open; updateTabSelected changes it only when a button with that
   * tag exists.
   */
  private String selectedTabTag = EmojiCategory.FAVORITE.name();

  private List<EmojiUtil.EmojiCategory> categories;

  /**
   * Builds a tab background for a sticker category. The real icons are used when both the normal
   * and pressed files exist; otherwise bundled placeholders are shown and an icon download is
   * requested, whose completion later comes back through handleExtraFileTransferEvent to
   * updateStickerCategoryIcon.
   */
  private static StateListDrawable getStateListDrawable(Context context, StickerCategoryDto category) {
    File iconFile = NemoManagers.nemoFileService.getExternalKeyPathFile(category.resolveIconPath(NemoManagers.stickerManager.getImagePathEndDecoration()));
    File pressIconFile = NemoManagers.nemoFileService.getExternalKeyPathFile(category.resolvePressedIconPath(NemoManagers.stickerManager.getImagePathEndDecoration()));

    final Drawable btnDrawable;
    final Drawable btnPressDrawable;

    //load drawable with scale if possible
    if (Files.exists(iconFile) && Files.exists(pressIconFile)) {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getMetrics(metrics);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // Decoding with inDensity and inTargetDensity makes BitmapFactory scale the icon from the
      // assumed source density to the screen density.
      opts.inTargetDensity = metrics.densityDpi;

      int DEFAULT_WIDTH = 160;//default DPI
      // The icons are treated as 160 dpi on screens of density 1.0 or less and as 240 dpi
      // otherwise; on a 480 dpi screen, for example, the scale is 480/240 = 2, so a 60 px file
      // decodes to 120 px.
      float dpiRatio  = NemoUIs.getDensity(context) > 1.0f ? 1.5f: 1.0f;
      opts.inDensity = (int)( DEFAULT_WIDTH * dpiRatio);

      Bitmap decodedBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), opts);

      // Setting the target density to the screen's own density keeps the drawable's intrinsic size
      // equal to the bitmap that has already been scaled.
      btnDrawable = new BitmapDrawable(decodedBitmap);
      ((BitmapDrawable) btnDrawable).setTargetDensity(metrics.densityDpi);

      decodedBitmap = BitmapFactory.decodeFile(pressIconFile.getAbsolutePath(), opts);
      btnPressDrawable = new BitmapDrawable(decodedBitmap);
      ((BitmapDrawable) btnPressDrawable).setTargetDensity(metrics.densityDpi);

    } else {
      btnDrawable = context.getResources().getDrawable(R.drawable.classify_sticker_btn_normal);
      btnPressDrawable = context.getResources().getDrawable(R.drawable.classify_sticker_btn_pressed);
      NemoManagers.stickerManager.downloadCategoryIcons(category);
    }

    // StateListDrawable uses the first state set that matches, so the empty catch-all set must
    // come last; pressed and selected share one image so that the active tab stays highlighted.
    StateListDrawable bg = new StateListDrawable();
    bg.addState(new int[] {android.R.attr.state_pressed}, btnPressDrawable);
    bg.addState(new int[] {android.R.attr.state_selected}, btnPressDrawable);
    bg.addState(new int[] {}, btnDrawable);
    return bg;
  }

  /**
   * Used when inflated from XML; nothing is set up until init is called with the enabled
   * categories.
   */
  public EmojiWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Programmatic construction enables every EmojiCategory.
   */
  public EmojiWidget(Context context, ImageLoader imageLoader) {
    super(context);
    init(context, imageLoader, Arrays.asList(EmojiCategory.values()));
  }

  /**
   * Adds buttons only for selected sticker categories that have no tab yet, appending them at the
   * end of the strip whatever their stored order; initTabs restores the full order on the next
   * open. The local list shadows the categories field, which is still the one checked first.
   */
  public void addStickerTabsIfNecessary() {
    if (categories.contains(EmojiCategory.STICKER)) {
      List<StickerCategoryDto> categories = NemoManagers.stickerManager.listSelectedCategoriesByOrder();
      for (StickerCategoryDto category : categories) {
        final String categoryCode = category.getCode();
        if (tabs.containsKey(categoryCode) == false) {
          View btn = createEmojiTabBtn(context, categoryCode, stickerGrid, getStateListDrawable(context, category));
          tabs.put(categoryCode, btn);
          tabLayout.addView(btn);
        }
      }
    }
  }

  /**
   * The tag is both the key in tabs and the argument later given to grid.updateGrid, so one grid
   * instance can serve many tabs; the click listener reads the tag back from the view.
   */
  private View createEmojiTabBtn(Context context, String tag, final AbstractEmojiGrid grid, Drawable btnDrawable) {
    ImageButton btn = (ImageButton) LayoutInflater.from(context).inflate(R.layout.view_sticker_category_btn, null);
    btn.setTag(tag);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSwitch((String) v.getTag(), grid);
      }
    });
    btn.setImageDrawable(btnDrawable);
    return btn;
  }

  /**
   * Wraps the external custom-sticker listener so that it can be set or replaced after init; a
   * send is turned into a toast when the selection comes from paint decoration.
   */
  private WidgetManager.OnCustomStickerListener createOnCustomStickerSendListener() {
    return new WidgetManager.OnCustomStickerListener() {
      @Override
      public void onCustomStickerAdd() {
        if (onCustomStickerListener != null) {
          onCustomStickerListener.onCustomStickerAdd();
        }
      }

      @Override
      public void onCustomStickerSend(CustomSticker customSticker) {
        if (selectionContext instanceof PaintWidget.CreatePaintDecorationContext) {
          NemoUIs.showToast(getContext(), R.string.custom_sticker_not_available_in_paint);
        } else if (onCustomStickerListener != null) {
          onCustomStickerListener.onCustomStickerSend(customSticker);
        }
      }
    };
  }

  /**
   * Forwards an emoji code with the selection context current at the moment of the click; clicks
   * are dropped while no listener is set.
   */
  private EmojiGrid.OnEmojiClickListener createOnEmojiClickListenerForAdapter() {
    return new EmojiGrid.OnEmojiClickListener() {
      @Override
      public void onEmojiClick(String code) {
        if (onEmojiSelectListener != null) {
          onEmojiSelectListener.onSelect(code, selectionContext);
        }
      }
    };
  }

  /**
   * Same forwarding for sticker codes, through onStickerSelectListener.
   */
  private StickerGrid.OnStickerClickListener createOnStickerClickListenerForAdapter() {
    return new StickerGrid.OnStickerClickListener() {
      @Override
      public void onStickerClick(String code) {
        if (onStickerSelectListener != null) {
          onStickerSelectListener.onSelect(code, selectionContext);
        }
      }
    };
  }

  /**
   * Reuses the button from the previous build when the tag matches, keeping its listener and
   * drawable, so the drawable argument is used only for new buttons; the caller builds it either
   * way, which for sticker categories may request an icon download.
   */
  private void createTab(Map<String, View> oldStickerCategoryBtnMap, final String tabCode, final AbstractEmojiGrid grid, Drawable drawable) {
    View emojiTabBtn;
    if (oldStickerCategoryBtnMap.containsKey(tabCode)) {
      emojiTabBtn = oldStickerCategoryBtnMap.get(tabCode);
    } else {
      emojiTabBtn = createEmojiTabBtn(context, tabCode, grid, drawable);
    }
    tabs.put(tabCode, emojiTabBtn);
    tabLayout.addView(emojiTabBtn);
  }

  /**
   * Picks the tab image for a fixed category; any category other than favorite or custom sticker
   * gets the generic sticker button.
   */
  private Drawable getStateListDrawable(EmojiUtil.EmojiCategory category) {
    Drawable btnDrawable;
    switch (category) {
      case FAVORITE:
        btnDrawable = context.getResources().getDrawable(R.drawable.classify_emoji_favorite_tab);
        break;
      case CUSTOM_STICKER:
        btnDrawable = context.getResources().getDrawable(R.drawable.classify_emoji_custom_sticker_tab);
        break;
      default:
        btnDrawable = context.getResources().getDrawable(R.drawable.classify_sticker_btn);
        break;
    }
    return btnDrawable;
  }

  /**
   * Picks the tab image for an emoji type; types other than FACE and LINE get the generic sticker
   * button.
   */
  private Drawable getStateListDrawable(EmojiUtil.EmojiType emojiType) {
    Drawable btnDrawable;
    switch (emojiType) {
      case FACE:
        btnDrawable = context.getResources().getDrawable(R.drawable.classify_emoji_face_tab);
        break;
      case LINE:
        btnDrawable = context.getResources().getDrawable(R.drawable.classify_emoji_line_tab);
        break;
      default:
        btnDrawable = context.getResources().getDrawable(R.drawable.classify_sticker_btn);
        break;
    }
    return btnDrawable;
  }

  /**
   * Dispatches on the file type extra by comparing it, case-insensitively, with ExtraFileType
   * names; a type matching none of the five names, including a missing extra, is ignored.
   */
  public void handleExtraFileTransferEvent(Intent intent) {
    ExtraFileTransferEvent transferEvent = (ExtraFileTransferEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    String extraFileTypeStr = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE");

    if (ExtraFileType.STICKER_PACKAGE.name().equalsIgnoreCase(extraFileTypeStr)) {
      handlerStickerPackageTransferEvent(intent, transferEvent);
    } else if (ExtraFileType.STICKER.name().equalsIgnoreCase(extraFileTypeStr)) {
      handlerStickerTransferEvent(intent, transferEvent);
    } else if (ExtraFileType.STICKER_THUMBNAIL.name().equalsIgnoreCase(extraFileTypeStr)) {
      handlerStickerThumbnailTransferEvent(intent, transferEvent);
    } else if (ExtraFileType.STICKER_CATEGORY_ICON.name().equalsIgnoreCase(extraFileTypeStr)) {
      handlerStickerCategoryIconTransferEvent(intent, transferEvent);
    } else if (ExtraFileType.CUSTOM_STICKER.name().equalsIgnoreCase(extraFileTypeStr)) {
      // Custom sticker events refresh the grid whatever their transfer state.
      customStickerGrid.updateGrid(null);
    }
  }

  /**
   * Only COMPLETE matters here: the category's icon files are now on disk, so the placeholder tab
   * image can be swapped.
   */
  private void handlerStickerCategoryIconTransferEvent(Intent intent, ExtraFileTransferEvent transferEvent) {
    final String key_code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
    switch (transferEvent) {
      case COMPLETE:
        updateStickerCategoryIcon(key_code);
        break;
      default:
        break;
    }
  }

  /**
   * A finished package can bring a new category, so tabs are added before the grid is told about
   * it.
   */
  private void handlerStickerPackageTransferEvent(Intent intent, ExtraFileTransferEvent transferEvent) {
    final String key_code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
    switch (transferEvent) {
      case COMPLETE:
        //update sticker tab
        addStickerTabsIfNecessary();
        //update sticker grid
        stickerGrid.updateStickerPackageComplete(key_code);
        break;
      default:
        break;
    }
  }

  private void handlerStickerThumbnailTransferEvent(Intent intent, ExtraFileTransferEvent transferEvent) {
    final String key_code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
    switch (transferEvent) {
      case COMPLETE:
        //update sticker grid
        stickerGrid.updateStickerThumbnailComplete(key_code);
        break;
      default:
        break;
    }
  }

  /**
   * Refreshes the grid for the finished sticker, then adds any category tab it brought in.
   */
  private void handlerStickerTransferEvent(Intent intent, ExtraFileTransferEvent transferEvent) {
    switch (transferEvent) {
      case COMPLETE:
        final String key_code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
        stickerGrid.updateStickerComplete(key_code);
        addStickerTabsIfNecessary();
        break;
      default:
        break;
    }
  }

  /**
   * Stores the context and the enabled categories that the tab and listener code read later,
   * inflates the panel into this view, and sets favoriteGrid as the starting grid.
   */
  public void init(Context context, ImageLoader imageLoader, List<EmojiUtil.EmojiCategory> categories) {
    this.context = context;
    this.categories = categories;

    View view = LayoutInflater.from(context).inflate(R.layout.view_emoji_window, this, true);
    tabLayout = (LinearLayout) view.findViewById(R.id.categoryLayout);
    tabArrowLeft = view.findViewById(R.id.tabArrowLeft);
    tabArrowRight = view.findViewById(R.id.tabArrowRight);
    horizontalScrollView = (HorizontalScrollViewWithScrollChangeListener) view.findViewById(R.id.horizontalScrollView);
    // Scrolling the tab strip moves the point at which the edge arrows should appear or hide.
    horizontalScrollView.setOnScrollListener(new HorizontalScrollViewWithScrollChangeListener.OnScrollListener() {
      @Override
      public void onScrollChanged(int l, int t, int oldl, int oldt) {
        showHideTabArrow();
      }
    });
    favoriteEmoji = NemoManagers.pref.getFavoriteEmojis();

    // Consuming every touch keeps taps on the panel from reaching views behind it.
    view.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent e) {
        // do not allow touch events to be propagated to background view
        return true;
      }
    });
    favoriteGrid = (FavoriteGrid) view.findViewById(R.id.favoriteGridView);
    stickerGrid = (StickerGrid) view.findViewById(R.id.emojiAnimGridView);
    emojiGrid = (EmojiGrid) view.findViewById(R.id.emojiGridView);
    customStickerGrid = (CustomStickerGrid) view.findViewById(R.id.customStickerGridView);

    // Each listener is created once and shared; favoriteGrid gets both the emoji and the sticker
    // listener because it shows both kinds.
    EmojiGrid.OnEmojiClickListener onEmojiClickListener = createOnEmojiClickListenerForAdapter();
    StickerGrid.OnStickerClickListener onStickerClickListener = createOnStickerClickListenerForAdapter();
    WidgetManager.OnCustomStickerListener onCustomStickerClickListener = createOnCustomStickerSendListener();

    // The two flags tell the favorites grid whether emoji and stickers are enabled at all.
    favoriteGrid.init(onEmojiClickListener, onStickerClickListener, imageLoader, categories.contains(EmojiCategory.EMOJI), categories.contains(EmojiCategory.STICKER));
    stickerGrid.init(onStickerClickListener, imageLoader);
    emojiGrid.init(onEmojiClickListener);
    customStickerGrid.init(onCustomStickerClickListener, imageLoader);
    lastSelectedGrid = favoriteGrid;
  }

  /**
   * Rebuilds the strip in a fixed order: favorites, one tab per EmojiType, custom stickers, then
   * sticker categories in stored order. The old map is copied first so that buttons can be reused,
   * while tags that are no longer listed are dropped.
   */
  private void initTabs() {
    List<StickerCategoryDto> stickerCategories = NemoManagers.stickerManager.listSelectedCategoriesByOrder();
    final Map<String, View> oldStickerCategoryBtnMap = new HashMap<String, View>(tabs);
    tabs.clear();//clear
    tabLayout.removeAllViews();

              //favorite
              if (categories.contains(EmojiCategory.FAVORITE)) {
                createTab(oldStickerCategoryBtnMap, EmojiCategory.FAVORITE.name(), favoriteGrid, getStateListDrawable(EmojiCategory.FAVORITE));
              }

              //emoji
              if (categories.contains(EmojiCategory.EMOJI)) {
                for (EmojiType emojiType : EmojiType.values()) {
                  createTab(oldStickerCategoryBtnMap, emojiType.name(), emojiGrid, getStateListDrawable(emojiType));
                }
              }

              //custom stickers
              if (categories.contains(EmojiCategory.CUSTOM_STICKER)) {
                createTab(oldStickerCategoryBtnMap, EmojiCategory.CUSTOM_STICKER.name(), customStickerGrid, getStateListDrawable(EmojiCategory.CUSTOM_STICKER));
              }

              //sticker
              if (categories.contains(EmojiCategory.STICKER)) {
                for (StickerCategoryDto category : stickerCategories) {
                  final String categoryCode = category.getCode();
                  createTab(oldStickerCategoryBtnMap, categoryCode, stickerGrid, getStateListDrawable(context, category));
                }
              }
            }

  /**
   * Treats the first EmojiCategory.values().length children as fixed tabs and compares each later
   * child's tag, position by position, with the stored sticker order; a different count counts as
   * a change.
   */
  private boolean isStickerOrderChanged() {
    List<StickerCategoryDto> allCategories = NemoManagers.stickerManager.listSelectedCategoriesByOrder();

    if (allCategories.size() != this.tabLayout.getChildCount() - EmojiCategory.values().length) {
      return true;
    }

    boolean isOrderChanged = false;
    for (int i = 0; i < allCategories.size(); i++) {
      View emojiTabBtn = this.tabLayout.getChildAt(EmojiCategory.values().length + i);
      String emojiTabBtnCode = (String) emojiTabBtn.getTag();
      StickerCategoryDto category = allCategories.get(i);
      if (!StringUtils.equals(emojiTabBtnCode, category.getCode())) {
        isOrderChanged = true;
        break;
      }
    }

    return isOrderChanged;
  }

  /**
   * Fades out over 250 ms and becomes INVISIBLE only when the animation ends; the selection
   * context is reset at once.
   */
  @Override
  protected void onClose() {
    Animation animation = new AlphaAnimation(1.0f, 0.0f);
    animation.setDuration(250);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        EmojiWidget.this.setVisibility(View.INVISIBLE);
      }
    });
    startAnimation(animation);
    selectionContext = NONE;
    // The sticker grid is told it is hidden only if it was the visible grid.
    if (this.lastSelectedGrid == stickerGrid) {
      stickerGrid.onHide();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Gives the parent class a height spec reduced by 20 dp in pixels; after measuring, the widths
    // are known, so the arrows can be refreshed.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec - NemoUIs.toPixel(context, 20));
    showHideTabArrow();
  }

  @Override
  protected void onOpen(boolean isSecret) {
    super.onOpen(isSecret);
    // Tabs are rebuilt on each open because the selected sticker categories or their order may
    // have changed while the panel was closed.
    initTabs();
    // A saved tag whose tab no longer exists, such as a deselected sticker category, falls back to
    // favorites.
    if ((!StringUtils.isBlank(selectedTabTag)) && tabs.containsKey(selectedTabTag)) {
      updateTabSelected(selectedTabTag);
      // Sticker mode on the last grid sends the tag to stickerGrid; otherwise the fixed tag names
      // choose the custom, favorite or emoji grid, and emojiGrid takes every emoji type tag.
      if (lastSelectedGrid.isStickerMode()) {
        onSwitch(selectedTabTag, stickerGrid);
      } else if (EmojiCategory.CUSTOM_STICKER.name().equals(selectedTabTag)) {
        onSwitch(selectedTabTag, customStickerGrid);
      } else if (EmojiCategory.FAVORITE.name().equals(selectedTabTag)) {
        onSwitch(selectedTabTag, favoriteGrid);
      } else {
        onSwitch(selectedTabTag, emojiGrid);
      }
    } else {
      selectedTabTag = EmojiCategory.FAVORITE.name();
      updateTabSelected(selectedTabTag);
      onSwitch(selectedTabTag, favoriteGrid);
    }
    // Fades in over 250 ms and makes the panel VISIBLE at the end of the animation.
    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(250);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        EmojiWidget.this.setVisibility(View.VISIBLE);
      }
    });
    startAnimation(animation);
  }

  /**
   * Marks the tab, tells the sticker grid when it is being left, hides all four grids, shows the
   * target grid and asks it to load content for the tag.
   */
  private void onSwitch(String tabTag, AbstractEmojiGrid grid) {
    updateTabSelected(tabTag);
    if (lastSelectedGrid == stickerGrid && grid != stickerGrid) {
      stickerGrid.onHide();
    }
    lastSelectedGrid = grid;
    emojiGrid.setVisibility(View.GONE);
    stickerGrid.setVisibility(View.GONE);
    favoriteGrid.setVisibility(View.GONE);
    customStickerGrid.setVisibility(View.GONE);
    grid.setVisibility(View.VISIBLE);
    grid.updateGrid(tabTag);
  }

  public void refreshCustomStickers() {
        customStickerGrid.updateGrid(null);
  }

  /**
   * Reloads favorites from preferences and opens the favorites tab if there are any, or the FACE
   * emoji tab if there are none.
   */
  public void refreshFavEmojis() {
    this.favoriteEmoji = NemoManagers.pref.getFavoriteEmojis();
    if (favoriteEmoji.size() > 0) {
      selectedTabTag = EmojiCategory.FAVORITE.name();
      onSwitch(selectedTabTag, favoriteGrid);
    } else {
      selectedTabTag = EmojiType.FACE.name();
      onSwitch(selectedTabTag, emojiGrid);
    }
    tabLayout.scrollTo(0, 0);
  }

  /**
   * The button is owned by stickerGrid; this only passes the handler through.
   */
  public void setDownloadNewStickerBtnOnClickListener(OnClickListener onClickListener) {
    stickerGrid.setOnShopBtnClickListener(onClickListener);
  }

  public void setOnCustomStickerSendListener(OnCustomStickerListener onCustomStickerSendListener) {
    this.onCustomStickerListener = onCustomStickerSendListener;
  }

  public void setOnEmojiSelectListener(OnSelectListener onEmojiSelectListener) {
    this.onEmojiSelectListener = onEmojiSelectListener;
  }

  public void setOnManageCustomStickerClickListener(OnClickListener listener) {
    customStickerGrid.setOnManageButtonClickListener(listener);
  }

  public void setOnStickerSelectListener(OnSelectListener onStickerSelectListener) {
    this.onStickerSelectListener = onStickerSelectListener;
  }

  public void setSelectionContext(SelectionContext selectionContext) {
    this.selectionContext = selectionContext;
  }

  /**
   * widthOut is how far the strip can scroll. For example, with 900 px of tabs in a 600 px
   * scroller, widthOut is 300: the left arrow hides at scrollX 0, the right arrow hides at 300,
   * and both show in between. When the tabs fit, the arrows are left as they are.
   */
  private void showHideTabArrow() {
    int widthOut = tabLayout.getMeasuredWidth() - horizontalScrollView.getMeasuredWidth();
    if (widthOut > 0) {
      tabArrowLeft.setVisibility(horizontalScrollView.getScrollX() == 0 ? View.GONE : View.VISIBLE);
      tabArrowRight.setVisibility(horizontalScrollView.getScrollX() == widthOut ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Switches without changing the tab strip's scroll position.
   */
  public void switchToCustomStickerGrid() {
    this.onSwitch(EmojiCategory.CUSTOM_STICKER.name(), customStickerGrid);
  }

  public void updateCustomStickerThumbnailReady() {
    customStickerGrid.updateGrid(null);
  }

  /**
   * Changes the tab image only when the tab exists and both icon files are present; otherwise the
   * placeholder stays until a later call.
   */
  public void updateStickerCategoryIcon(String categoryCode) {
    View imageButton = tabs.get(categoryCode);
    if (imageButton != null) {
      List<StickerCategoryDto> categories = NemoManagers.stickerManager.listSelectedCategoriesByOrder();
      for (StickerCategoryDto category : categories) {
        if (category.getCode().equals(categoryCode)) {
          File iconFile = NemoManagers.nemoFileService.getExternalKeyPathFile(category.resolveIconPath(NemoManagers.stickerManager.getImagePathEndDecoration()));
          File pressIconFile = NemoManagers.nemoFileService.getExternalKeyPathFile(category.resolvePressedIconPath(NemoManagers.stickerManager.getImagePathEndDecoration()));

          if (Files.exists(iconFile) && Files.exists(pressIconFile)) {
            //update icon
            ImageButton btn = (ImageButton) imageButton;
            btn.setImageDrawable(getStateListDrawable(context, category));
          }
        }
      }

    }
  }

  public void updateStickerPackageComplete(String code) {
    stickerGrid.updateStickerPackageComplete(code);
  }

  public void updateStickerThumbnailComplete(String code) {
    stickerGrid.updateStickerThumbnailComplete(code);
  }

  /**
   * Setting selected drives the state_selected entry of the tab backgrounds; a tag matching no
   * button deselects every tab and leaves selectedTabTag unchanged.
   */
  private void updateTabSelected(String tabTag) {
    for (View btn : tabs.values()) {
      if (btn.getTag().equals(tabTag)) {
        btn.setSelected(true);
        this.selectedTabTag = (String) btn.getTag();
      } else {
        btn.setSelected(false);
      }
    }
  }
}
