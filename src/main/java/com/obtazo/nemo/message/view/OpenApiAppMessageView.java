/*
 * Builds the body of an open-API app message bubble for both the sent and received bubble classes.
 * init inflates the app-message layout into the given container and caches its child views, so it
 * must be called before update. update then shows or hides the text, image, link and button parts
 * from the message and sets the separators between the visible parts. Taps on the link span or on
 * the button both reach openAppOrGoogePlay. That method starts the execute URL if a package name
 * resolves for it, otherwise the store URL, otherwise shows a toast, and it logs the outcome to
 * analytics.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.message.model.OpenApiAppMessage;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RoundedLoadableImage;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.util.urlimage.UrlLoadableImage;

import org.apache.commons.lang3.StringUtils;

public class OpenApiAppMessageView {
  private final Context context;
  private final ImageLoader imageLoader;

  /**
   * These child views are filled in by init and stay null until then, so calling update first
   * throws a NullPointerException.
   */
  private ImageView imageView;
  private TextView linkView;
  private View button;
  private ImageView buttonImage;
  private TextView buttonText;
  private View separator1;
  private View separator2;
  private View separator3;
  private TextView textView;

  public OpenApiAppMessageView(Context context, ImageLoader imageLoader) {
    this.context = context;
    this.imageLoader = imageLoader;
  }

  /**
   * The layout is inflated with recycle as its root, so the new views are attached to recycle and
   * can be found by id within it. Text sizes follow the user's font-size preference in sp.
   */
  public void init(int layoutId, ViewGroup recycle) {
    LayoutInflater.from(context).inflate(R.layout.item_message_open_api_app, recycle);

    textView = (TextView) recycle.findViewById(R.id.textView);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());

    imageView = (ImageView) recycle.findViewById(R.id.imageView);

    linkView = (TextView) recycle.findViewById(R.id.linkView);
    linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());

    button = recycle.findViewById(R.id.button);

    buttonText = (TextView) recycle.findViewById(R.id.buttonText);
    // The button label is 2 sp smaller than the preferred size, for example 14 sp when the
    // preference is 16.
    buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 2);

    buttonImage = (ImageView) recycle.findViewById(R.id.buttonImage);

    separator1 = recycle.findViewById(R.id.separator1);
    separator2 = recycle.findViewById(R.id.separator2);
    separator3 = recycle.findViewById(R.id.separator3);
  }

  /**
   * Each has* flag records whether a part ended up visible, for the separator logic at the end.
   * hasButtonText tracks the link view and hasButtonImage tracks the button.
   */
  public void update(final OpenApiAppMessage message) {
    boolean hasText = false;
    boolean hasImage = false;
    boolean hasButtonText = false;
    boolean hasButtonImage = false;

    // isBlank is true for null, empty or whitespace-only text, so a message of only spaces hides
    // the text view.
    if (StringUtils.isBlank(message.getText())) {
      textView.setVisibility(View.GONE);
    } else {
      hasText = true;
      textView.setVisibility(View.VISIBLE);
      SpannableString content = new SpannableString(message.getText());
      // Emoji spans are applied to the SpannableString before it is set on the view, so they are
      // drawn with the text.
      EmojiUtil.setEmojiSpan(context, content);
      textView.setText(content);
    }

    if (StringUtils.isBlank(message.getImageUrl())) {
      imageView.setVisibility(View.GONE);
    } else {
      hasImage = true;
      imageView.setVisibility(View.VISIBLE);
      // The message image is always requested at a fixed 192x192 size.
      imageLoader.loadImage(imageView, UrlLoadableImage.createFixedSize(message.getImageUrl(),
          UrlFileType.OPEN_API_APP_MSG_IMAGE, 192, 192, false));
    }

    if (message.hasAppLink()) {
      hasButtonText = true;
      linkView.setVisibility(View.VISIBLE);
      LinkSpan span = new LinkSpan(message.getLinkUrlForAndroid(), message.getLinkGooglePlayUrl(), message.getAppName());
      SpannableString content = new SpannableString(message.getLinkText());
      // The span covers the whole link text, so a tap anywhere on it opens the app link.
      content.setSpan(span, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      linkView.setText(content);
      // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
      linkView.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      linkView.setVisibility(View.GONE);
    }

    if (message.hasAppButton()) {
      hasButtonImage = true;
      button.setVisibility(View.VISIBLE);
      buttonText.setText(message.getButtonText());
      // A fresh listener capturing this message is set on every update, so a reused view always
      // acts on the message it currently shows.
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openAppOrGoogePlay(v.getContext(), IAnalyticsService.OpenApiAppMessageActionType.button, message.getButtonUrlForAndroid(),
              message.getButtonGooglePlayUrl(), message.getAppName());
        }
      });

      // The button icon is optional and is hidden when its URL is blank, while the button itself
      // stays visible.
      if (StringUtils.isBlank(message.getButtonImageUrl())) {
        buttonImage.setVisibility(View.GONE);
      } else {
        buttonImage.setVisibility(View.VISIBLE);
        // The icon is requested at 40x40 and wrapped in a RoundedLoadableImage of the same size.
        imageLoader.loadImage(buttonImage, new RoundedLoadableImage(UrlLoadableImage.createFixedSize(message.getButtonImageUrl(),
            UrlFileType.OPEN_API_APP_MSG_IMAGE, 40, 40, false), 40, 40, 5));
      }
    } else {
      button.setVisibility(View.GONE);
    }

    /*
     * A separator is shown only between a visible part and a visible part below it,
     * e.g. separator1 when text AND (image OR link OR button).
     */
    separator1.setVisibility(hasText && (hasImage || hasButtonText || hasButtonImage) ? View.VISIBLE : View.GONE);
    // For example, with text and link visible and no image or button, separator1 shows while
    // separator2 and separator3 stay hidden.
    separator2.setVisibility(hasImage && (hasButtonText || hasButtonImage) ?  View.VISIBLE : View.GONE);
    // separator3 sits between the link and the button and is shown only when both are visible.
    separator3.setVisibility(hasButtonText && hasButtonImage ?  View.VISIBLE : View.GONE);
  }

  /**
   * This ClickableSpan holds the link's execute URL, store URL and app name, so its tap handler
   * needs no reference to the message.
   */
  static class LinkSpan extends ClickableSpan {
    private final String executeUrl;
    private final String googlePlayUrl;
    private final String appName;

    public LinkSpan(String executeUrl, String googlePlayUrl, String appName) {
      this.executeUrl = executeUrl;
      this.googlePlayUrl = googlePlayUrl;
      this.appName = appName;
    }

    @Override
    public void onClick(View widget) {
      openAppOrGoogePlay(widget.getContext(), IAnalyticsService.OpenApiAppMessageActionType.link, executeUrl,
          googlePlayUrl, appName);
    }
  }

  private static void openAppOrGoogePlay(Context context, final IAnalyticsService.OpenApiAppMessageActionType actionType,
      String executeUrl, String googlePlayUrl, String appName) {
    Intent executeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(executeUrl));
    // A blank package name sends control to the store fallback instead of starting the execute
    // intent.
    String packageName = Contexts.resolvePackageNameForIntent(context, executeIntent);
    if (!StringUtils.isBlank(packageName)) {
      // NEW_TASK allows starting an activity from a Context that is not an Activity. SINGLE_TOP
      // reuses the target activity if it is already on top.
      executeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(executeIntent);
      AnalyticsServices.getInstance().clickOnOpenApiAppMessage(appName, actionType, IAnalyticsService.OpenApiAppMessageActionResult.open_app);
    } else {
      if (!StringUtils.isBlank(googlePlayUrl)) {
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl));
        googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(googlePlayIntent);
        AnalyticsServices.getInstance().clickOnOpenApiAppMessage(appName, actionType, IAnalyticsService.OpenApiAppMessageActionResult.open_store);
      } else {
        // With neither route available, a toast names the app and the platform "Android", and the
        // click is logged as not_available.
        NemoUIs.showToast(context, context.getString(R.string.error_no_download_url_for_this_app, appName, "Android"));
        AnalyticsServices.getInstance().clickOnOpenApiAppMessage(appName, actionType, IAnalyticsService.OpenApiAppMessageActionResult.not_available);
      }
    }
  }
}
