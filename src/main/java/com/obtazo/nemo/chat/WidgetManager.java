/*
 * Coordinates the chat screen's panels (message input, media bar, emoji picker, paint tools, voice
 * recorder, video player) through a map from Widget type to its view. Each init method finds its
 * view under the root view, wires the view's buttons back to toggleWidget, and registers the view.
 * A type must be registered before it is toggled, because toggleWidget reads its map entry without
 * checking. toggleWidget first closes every other visible togglable widget and then toggles the
 * target. onWidgetOpen and onWidgetClose hide or restore the input and media bars, show or hide
 * the emoji mask, and report each change to the open/close listener.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil.EmojiCategory;
import com.obtazo.nemo.chat.paint.PaintEmojiWidget;
import com.obtazo.nemo.chat.paint.PaintStickerWidget;
import com.obtazo.nemo.chat.paint.PaintTextWidget;
import com.obtazo.nemo.chat.paint.PaintWidget;
import com.obtazo.nemo.chat.paint.PaintWidget.CreatePaintDecorationContext;
import com.obtazo.nemo.chat.paint.PaintWidget.OnOpenEmojiWidget;
import com.obtazo.nemo.chat.paint.PaintWidget.OnSwitchWidget;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.chat.widget.ChattingWidget.Widget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.chat.widget.EmojiWidget.OnSelectListener;
import com.obtazo.nemo.chat.widget.EmojiWidget.SelectionContext;
import com.obtazo.nemo.chat.widget.InputMessageWidget;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.chat.widget.VoiceRecorderWidget;
import com.obtazo.nemo.chat.widget.YoutubeWidget;
import com.obtazo.nemo.forum.view.ForumReplyInputWidget;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WidgetManager {
  
  public static Logger debugLogger = Logger.getInstance(WidgetManager.class);
  
  private final View rootView;
  
  private final ImageLoader imageLoader;
  
  /**
   * Filled only by the init methods. It is a HashMap, so the loops in toggleWidget and
   * toggleAnyVisibleWidget visit types in no fixed order.
   */
  private final Map<Widget, ChattingWidget> widgets = new HashMap<Widget, ChattingWidget>();
  
  /**
   * A no-op default, so the listener can be called without null checks until
   * setOnWidgetOpenCloseListener replaces it.
   */
  private OnWidgetOpenCloseListener onWidgetOpenCloseListener = new OnWidgetOpenCloseListener() {
    
    @Override
    public void onWidgetOpen(Widget widgetType) {}
    
    @Override
    public void onWidgetClose(Widget widgetType) {
    }
  };
  
  /**
   * Assigned only in initEmojiWidget, so opening or closing EMOJI needs that call to have run
   * first.
   */
  private View emojiMask;
  
  /**
   * Set by closeMediaFromLayout and cleared by openMediaFromLayout. While it is set, openMedia
   * does nothing, so closing some other widget does not bring the media bar back.
   */
  private boolean hideMediaBarBecauseOfKeyboardOnOrInLandscaped;
  
  public WidgetManager(View rootView, ImageLoader imageLoader) {
    this.rootView = rootView;
    this.imageLoader = imageLoader;
  }
  
  /**
   * Closes the view only. It skips onWidgetClose and the listener, and ignores unregistered types.
   */
  private void close(Widget widgetType) {
    debugLogger.debug("close:widgetType:" + widgetType);
    if (widgets.containsKey(widgetType)) {
      widgets.get(widgetType).close();
    }
  }
  
  /**
   * Goes through toggleWidget, so the full close side effects run: the input and media bars come
   * back, the mask hides and the listener is told.
   */
  public void closeIfVisible(Widget widgetType) {
    debugLogger.debug("closeIfVisible:widgetType:" + widgetType);
    if (widgets.containsKey(widgetType) && widgets.get(widgetType).isVisible()) {
      toggleWidget(widgetType);
    }
  }
  
  /**
   * Used when an opening widget conflicts with the input bar. The close is reported to the
   * listener but does not go through toggleWidget.
   */
  private void closeInput() {
    debugLogger.debug("closeInput");
    close(Widget.INPUT);
    onWidgetOpenCloseListener.onWidgetClose(Widget.INPUT);
  }
  
  private void closeMedia() {
    debugLogger.debug("closeMedia");
    close(Widget.MEDIA);
    onWidgetOpenCloseListener.onWidgetClose(Widget.MEDIA);
  }
  
  /**
   * If the media bar is already hidden, this does nothing and leaves the flag unchanged.
   */
  public void closeMediaFromLayout() {
    if (isVisible(Widget.MEDIA)) {
      debugLogger.debug("closeMediaFromLayout");
      closeMedia();
      hideMediaBarBecauseOfKeyboardOnOrInLandscaped = true;
    }
  }
  
  /**
   * True when any visible widget is one whose opening would have closed the media bar, so
   * reopening the bar now would clash with it.
   */
  private boolean conflictWithMedia() {
    for (Widget conflict : MediaWidget.conflictingWidgets) {
      if (isVisible(conflict)) {
        debugLogger.debug("conflicWithMedia:" + conflict);
        return true;
      }
    }
    return false;
  }
  
  public ChattingWidget get(Widget widgetType) {
    return widgets.get(widgetType);
  }

  /**
   * Does nothing when no INPUT widget is registered.
   */
  public void hideInputWidgetKeyboard() {
    InputMessageWidget inputMessageWidget = (InputMessageWidget) get(Widget.INPUT);
    if (inputMessageWidget != null) {
      inputMessageWidget.hideKeyboard();
    }
  }
  
  /**
   * The mask swallows every touch while the picker is up. Touches that reach the picker's own
   * listener close the picker. Sticker picks are sent either to the paint tools or to the caller.
   */
  public  void initEmojiWidget(OnClickListener onDownloadNewStickerBtnOnClickListener, OnSelectListener onSelectListener,
      OnStickerSendListener onStickerSendListener, List<EmojiCategory> emojiCategories) {
    emojiMask = rootView.findViewById(R.id.emojiPopupMask);
    EmojiWidget emojiWidget = (EmojiWidget) rootView.findViewById(R.id.emojiWindow);
    Context context = rootView.getContext();
    emojiWidget.init(context, imageLoader, emojiCategories);
    emojiWidget.setDownloadNewStickerBtnOnClickListener(onDownloadNewStickerBtnOnClickListener);
    emojiMask.setOnTouchListener(new OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    emojiWidget.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // EMOJI is registered a few lines below, before any touch can arrive, so this lookup finds
        // the picker.
        if (widgets.get(Widget.EMOJI).isVisible()) {
          toggleWidget(Widget.EMOJI);
          result = true;
        }
        return result;
      }
    });
    widgets.put(Widget.EMOJI, emojiWidget);
    emojiWidget.setOnStickerSelectListener(new OnSelectListener() {

      @Override
      public void onSelect(String stickerCode, SelectionContext selectionContext) {
        // A paint decoration context means the picker was opened from the paint tools. The sticker
        // goes to the drawing, and PAINT is toggled only when completeCreateSticker reports
        // success.
        if (selectionContext instanceof CreatePaintDecorationContext) {
          // PAINT must already be registered by initPaintWidget.
          PaintWidget paintWidget = (PaintWidget) widgets.get(Widget.PAINT);
          boolean success = paintWidget.completeCreateSticker(stickerCode,
              ((CreatePaintDecorationContext) selectionContext).getProperty());
          if (success) {
            toggleWidget(Widget.PAINT);
          }
        } else {
          // The send listener is optional. The picker is closed after a sticker is sent, whether
          // or not a listener was given.
          if (onStickerSendListener != null) {
            onStickerSendListener.onStickerSend(stickerCode);
          }
          toggleWidget(Widget.EMOJI);
        }
      }
    });
    
    emojiWidget.setOnEmojiSelectListener(onSelectListener);
  }
  
  /**
   * Supplies the default emoji handler. Emojis are typed into the message input or added to a
   * paint decoration. In the typing case the picker stays open, so several emojis can be entered
   * in a row.
   */
  public  void initEmojiWidget(OnClickListener onDownloadNewStickerBtnOnClickListener,
      OnStickerSendListener onStickerSendListener, List<EmojiCategory> emojiCategories) {
    initEmojiWidget(onDownloadNewStickerBtnOnClickListener,
        new OnSelectListener() {

          // Requires INPUT to be registered as an InputMessageWidget.
          private void inputEmojiToEditText(String emojiCode) {
            ((InputMessageWidget) widgets.get(Widget.INPUT)).inputEmoji(emojiCode);
          }

          @Override
          public void onSelect(String emojiCode, SelectionContext selectionContext) {
            if (selectionContext instanceof CreatePaintDecorationContext) {
              PaintWidget paintWidget = (PaintWidget) widgets.get(Widget.PAINT);
              paintWidget.completeCreateEmoji(emojiCode,
                  ((CreatePaintDecorationContext) selectionContext).getProperty());
              // Unlike the sticker path, PAINT is toggled whatever completeCreateEmoji returns.
              toggleWidget(Widget.PAINT);
            } else {
              inputEmojiToEditText(emojiCode);
            }
          }
        }, onStickerSendListener, emojiCategories);
  }

  /**
   * Registered under INPUT_ARTICLE_REPLY, not INPUT, so isSecret, setIsSecret,
   * hideInputWidgetKeyboard and openInput never reach this widget. Returns the widget that was
   * passed in.
   */
  public ForumReplyInputWidget initForumReplyInputWidget(ForumReplyInputWidget inputForumReplyWidget,
      ForumReplyInputWidget.OnSendButtonClickedListener onSendButtonClickedListener, OnClickListener openGallery) {
    inputForumReplyWidget.setOnSendButtonClickedListener(onSendButtonClickedListener);
    View galleryButton = inputForumReplyWidget.findViewById(R.id.galleryButton);
    galleryButton.setOnClickListener(openGallery);
    inputForumReplyWidget.setOnEmojiButtonClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        toggleWidget(Widget.EMOJI);
      }
    });
    widgets.put(Widget.INPUT_ARTICLE_REPLY, inputForumReplyWidget);
    return inputForumReplyWidget;
  }
  
  public void initInputMessageWidget(boolean isImageMode,
                                     InputMessageWidget.OnSendButtonClickedListener onSendButtonClickedListener,
                                     final InputMessageWidget.OnSecretModeListener onSecretModeListener,
                                     Runnable onTypeListener) {
    InputMessageWidget inputMessageWidget = (InputMessageWidget) rootView.findViewById(R.id.inputMessageWidget);
    inputMessageWidget.setOnTypeListener(onTypeListener);
    inputMessageWidget.setOnSendButtonClickedListener(onSendButtonClickedListener);
    // onResume runs first, so visible widgets refresh with the new secret state before the
    // caller's optional listener hears of the change.
    inputMessageWidget.setOnSecretModeListener(new InputMessageWidget.OnSecretModeListener() {
      @Override
      public void onSecretModeChanged(boolean secret) {
        onResume();
        if (onSecretModeListener != null) {
          onSecretModeListener.onSecretModeChanged(secret);
        }
      }
    });
    inputMessageWidget.setIsImageMode(isImageMode);
    // Only one button gets wired. In image mode the paint button opens the paint tools, and
    // otherwise the emoji button opens the picker.
    if (isImageMode) {
      inputMessageWidget.setOnPaintButtonClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          toggleWidget(Widget.PAINT);
        }
      });
    } else {
      inputMessageWidget.setOnEmojiButtonClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          toggleWidget(Widget.EMOJI);
        }
      });
    }
    widgets.put(Widget.INPUT, inputMessageWidget);
  }

  public void initMediaWidget(MediaWidget.OnActionClickListener listener, boolean robot) {
    MediaWidget mediaWidget = (MediaWidget) rootView.findViewById(R.id.mediaWidget);
    mediaWidget.setRobot(robot);
    mediaWidget.setOnActionClickListener(listener);
    widgets.put(Widget.MEDIA, mediaWidget);
  }

  private void initPaintEmojiWidget(PaintWidget paintWidget) {
    PaintEmojiWidget paintEmojiWidget = (PaintEmojiWidget) rootView.findViewById(R.id.paintEmojiWidget);
    paintWidget.initPaintEmojiWidget(paintEmojiWidget);
    widgets.put(Widget.PAINT_EMOJI, paintEmojiWidget);
  }
  
  private void initPaintStickerWidget(PaintWidget paintWidget) {
    PaintStickerWidget paintStickerWidget = (PaintStickerWidget) rootView.findViewById(R.id.paintStickerWidget);
    paintWidget.initPaintStickerWidget(paintStickerWidget);
    widgets.put(Widget.PAINT_STICKER, paintStickerWidget);
    
  }
  
  private void initPaintTextWidget(PaintWidget paintWidget) {
    PaintTextWidget paintTextWidget = (PaintTextWidget) rootView.findViewById(R.id.paintTextWidget);
    paintWidget.initPaintTextWidget(paintTextWidget);
    widgets.put(Widget.PAINT_TEXT, paintTextWidget);
  }



  /**
   * PAINT is registered before its text, sticker and emoji sub-widgets. Its emoji hook needs
   * initEmojiWidget to have run, since it reads EMOJI from the map.
   */
  public void initPaintWidget(View.OnClickListener onPictureBtnClickListener, PaintWidget.OnSendBtnClicked onSendBtnClickListener, Runnable onPaintDrawingListener) {
    PaintWidget paintWidget = (PaintWidget) rootView.findViewById(R.id.paintWidget);
    widgets.put(Widget.PAINT, paintWidget);
    paintWidget.setOnCloseButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleWidget(Widget.PAINT);
      }
    });
    paintWidget.setOnPictureBtnClicked(onPictureBtnClickListener);
    paintWidget.setOnSendBtnClicked(onSendBtnClickListener);
    paintWidget.setOnPaintDrawingListener(onPaintDrawingListener);
    paintWidget.setOnOpenEmojiWidget(new OnOpenEmojiWidget() {
      @Override
      public void onOpen(CreatePaintDecorationContext createpaintDecoration) {
        EmojiWidget emojiWidget = (EmojiWidget) widgets.get(Widget.EMOJI);
        // The selection context makes the picker's select listeners route the next pick back into
        // the paint tools.
        emojiWidget.setSelectionContext(createpaintDecoration);
        toggleWidget(Widget.EMOJI);
      }
    });
    paintWidget.setOnSwitchWidget(new OnSwitchWidget() {

      @Override
      public void onSwitchWidget(Widget toWidget) {
        // Sub-widgets are reached through toggleWidget, so switching to one closes the other
        // visible togglable widgets first.
        toggleWidget(toWidget);
      }
    });

    initPaintTextWidget(paintWidget);
    initPaintStickerWidget(paintWidget);
    initPaintEmojiWidget(paintWidget);
  }
  
  public void initVoiceRecordWindow(VoiceRecorderWidget.OnSendBtnClicked onSendBtnClickListener) {
    VoiceRecorderWidget voiceRecordWindow = (VoiceRecorderWidget) rootView.findViewById(R.id.voiceRecordWindow);
    widgets.put(Widget.VOICE_RECORDER, voiceRecordWindow);
    ImageButton closeVoiceBtn = (ImageButton) rootView.findViewById(R.id.voiceRecorderCloseBtn);
    // The close button toggles the recorder rather than closing it directly, so the input and
    // media bars are restored.
    closeVoiceBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleWidget(Widget.VOICE_RECORDER);
      }
    });

    voiceRecordWindow.setOnSendBtnClicked(onSendBtnClickListener);
  }

  public void initYoutubeWidget(OnClickListener onClippedButtonClickListener) {
    YoutubeWidget youtubeWidget = (YoutubeWidget) rootView.findViewById(R.id.youtubeWidget);
    widgets.put(Widget.YOUTUBE, youtubeWidget);
    youtubeWidget.setOnClippedButtonClickListener(onClippedButtonClickListener);
  }

  /**
   * False when no INPUT widget is registered.
   */
  public boolean isSecret() {
    return widgets.containsKey(Widget.INPUT) && ((InputMessageWidget) get(Widget.INPUT)).isSecret();
  }
  
  public boolean isVisible(Widget widgetType) {
    return widgets.containsKey(widgetType) ? widgets.get(widgetType).isVisible() : false;
  }
  
  /**
   * Only visible widgets are resumed, and each one gets the current secret flag.
   */
  public void onResume() {
    for (ChattingWidget widget : widgets.values()) {
      if (widget.isVisible()) {
        widget.onResume(isSecret());
      }
    }
  }
  
  /**
   * Restores the input bar and, unless the flag is set, the media bar for every closed type. For
   * example, closing EMOJI tells the listener INPUT open, then MEDIA open (if the flag is clear),
   * then EMOJI close.
   */
  private void onWidgetClose(Widget widgetType) {
    debugLogger.debug("onWidgetClose:widgetType:" + widgetType);
    openInput();
    openMedia();
    switch (widgetType) {
    case EMOJI:
      emojiMask.setVisibility(View.GONE);
      break;
    default:
      break;
    }
    onWidgetOpenCloseListener.onWidgetClose(widgetType);
  }
  
  /**
   * Closes the input or media bar only when the opening type is in that bar's own conflict list.
   */
  private void onWidgetOpen(Widget widgetType) {
    debugLogger.debug("onWidgetOpen:widgetType:" + widgetType);
    if (InputMessageWidget.conflictingWidgets.contains(widgetType)) {
      closeInput();
    }
    if (MediaWidget.conflictingWidgets.contains(widgetType)) {
      closeMedia();
    }
    switch (widgetType) {
    case EMOJI:
      emojiMask.setVisibility(View.VISIBLE);
      break;
    default:
      break;
    }
    onWidgetOpenCloseListener.onWidgetOpen(widgetType);
  }
  
  private void open(Widget widgetType) {
    debugLogger.debug("open:widgetType:" + widgetType);
    if (widgets.containsKey(widgetType)) {
      widgets.get(widgetType).open(isSecret());
    }
  }
  
  public void openIfNotVisible(Widget widgetType) {
    debugLogger.debug("openIfNotVisible: widgetType:" + widgetType);
    if (widgets.containsKey(widgetType) && !widgets.get(widgetType).isVisible()) {
      toggleWidget(widgetType);
    }
  }
  
  private void openInput() {
    debugLogger.debug("openInput");
    open(Widget.INPUT);
    onWidgetOpenCloseListener.onWidgetOpen(Widget.INPUT);
  }
  
  private void openMedia() {
    debugLogger.debug("openMedia:hideMediaBarBecauseOfKeyboardOnOrInLandscaped:"
        + hideMediaBarBecauseOfKeyboardOnOrInLandscaped);
    if (!hideMediaBarBecauseOfKeyboardOnOrInLandscaped) {
      open(Widget.MEDIA);
      onWidgetOpenCloseListener.onWidgetOpen(Widget.MEDIA);
    }
  }
  
  /**
   * The flag is cleared at once, but opening is posted to a Handler on the calling thread's
   * looper. The open therefore runs after the current message finishes, and the calling thread
   * must have a looper.
   */
  public void openMediaFromLayout() {
    debugLogger.debug("openMediaFromLayout");
    if (!isVisible(Widget.MEDIA) && !conflictWithMedia()) {
      hideMediaBarBecauseOfKeyboardOnOrInLandscaped = false;
      new Handler().post(new Runnable() {
        
        @Override
        public void run() {
          openMedia();
        }
      });
    }
  }
  
  public void setIsSecret(boolean secret) {
    if (widgets.containsKey(Widget.INPUT)) {
      ((InputMessageWidget) get(Widget.INPUT)).setIsSecret(secret);
    }
  }
  
  public final void setOnWidgetOpenCloseListener(OnWidgetOpenCloseListener onWidgetOpenCloseListener) {
    this.onWidgetOpenCloseListener = onWidgetOpenCloseListener;
  }
  
  /**
   * Toggling the first visible togglable widget found also closes all the others, because
   * toggleWidget closes them first. The result is true if any was open and false if none was.
   */
  public boolean toggleAnyVisibleWidget() {
    debugLogger.debug("toggleAnyVisibleWidget");
    for (Entry<Widget, ChattingWidget> entry : widgets.entrySet()) {
      Widget widgetType = entry.getKey();
      ChattingWidget widget = entry.getValue();
      if (widget.isVisible() && widget.isTogglable()) {
        toggleWidget(widgetType);
        return true;
      }
    }
    return false;
  }

  /**
   * For example, suppose EMOJI is visible and togglable and PAINT is requested. EMOJI closes, and
   * onWidgetClose(EMOJI) restores the bars and hides the mask. PAINT is then toggled open, and
   * onWidgetOpen(PAINT) closes any bar that lists PAINT as a conflict.
   */
  public void toggleWidget(Widget widgetType) {
    debugLogger.debug("toggleWidget:widgetType:" + widgetType);
    for (Entry<Widget, ChattingWidget> entry : widgets.entrySet()) {
      Widget type = entry.getKey();
      ChattingWidget widget = entry.getValue();
      // HashMap permits a null key, so null types are skipped.
      if (type != null && widgetType != type && widget.isVisible() && widget.isTogglable()) {
        widget.close();
        onWidgetClose(type);
      }
    }
    // Throws NullPointerException if widgetType was never registered. The state after toggling
    // decides whether the open or the close path runs.
    widgets.get(widgetType).toggle(isSecret());
    if (widgets.get(widgetType).isVisible()) {
      onWidgetOpen(widgetType);
    } else {
      onWidgetClose(widgetType);
    }
  }
  
  /**
   * A new video id is applied in place by reload when the player is already showing. Otherwise the
   * player is opened through toggleWidget.
   */
  public void watchYoutube(YoutubeMessage youtubeMessage) {
    ((YoutubeWidget) get(Widget.YOUTUBE)).setVideoId(youtubeMessage.getVideoId());
    if (isVisible(Widget.YOUTUBE)) {
      ((YoutubeWidget) get(Widget.YOUTUBE)).reload();
    } else {
      toggleWidget(Widget.YOUTUBE);
    }
  }

  /**
   * Listener notified when a widget is closed, or when another widget is going to be opened.
   */
  public interface OnWidgetOpenCloseListener {
    void onWidgetOpen(Widget widget);
    
    void onWidgetClose(Widget widget);
  }
  
  public interface OnCustomStickerListener {
    void onCustomStickerAdd();
    
    void onCustomStickerSend(CustomSticker customSticker);
  }
  
  public interface OnStickerSendListener {
    void onStickerSend(String stickerCode);
  }
}
