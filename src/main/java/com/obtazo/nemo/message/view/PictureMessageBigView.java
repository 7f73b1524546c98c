/*
 * Full-size view of a picture message with a like button. getLayoutResId and getText override
 * hooks of MessageBigView. update extends the base update by tagging the like button with the
 * message, then either loads the full picture or, when the file is missing, hides the like button,
 * may start a download and shows a placeholder. Tapping like logs an analytics event, sends the
 * like through the chatting manager and plays the heart animation.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class PictureMessageBigView extends MessageBigView<PictureMessage> {
  /**
   * The like button's tag holds the message currently shown, and its click handler reads the
   * message from there.
   */
  private final ImageView likeButtonImageView;

  public PictureMessageBigView(Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener,
      boolean isSentByMe) {
    super(context, imageLoader, onLongClickListener, isSentByMe);

    likeButtonImageView = (ImageView) findViewById(R.id.likeButton);
    likeButtonImageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsServices.getInstance().sendLikePictureMessage(IAnalyticsService.LikeVia.button);
        NemoManagers.chattingManager.sendLikePictureMessage((PictureMessage) v.getTag());
        playAnimation();
      }
    });
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.item_message_picture_big;
  }

  @Override
  protected String getText(PictureMessage message) {
    // The debug suffix is added only for files over 70 KB (71680 bytes) when the server type is
    // not PRODUCTION. For example, a 2048x1536 jpg of 1048576 bytes gives " DEBUG: 2048x1536 jpg 1
    // MB". A name without a dot yields the whole file name as the extension.
    boolean showDebug = message.getFileLength() > 70 * 1024 && Constants.SERVER_TYPE != ServerType.PRODUCTION;
    String debugText = showDebug
        ? " DEBUG: " + message.getWidth() + "x" + message.getHeight() + " "
            + message.getFileNameN().substring(message.getFileNameN().lastIndexOf(".") + 1) + " "
            + FileUtils.byteCountToDisplaySize(message.getFileLength())
        : "";
    // trimToEmpty turns null text into "", so the caption is never null.
    String text = StringUtils.trimToEmpty(message.getText()) + debugText;
    return text;
  }

  public void playAnimation() {
    boolean isHoneyComb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    // Below Honeycomb a toast takes the place of the animation.
    if (!isHoneyComb) {
      NemoUIs.showToast(getContext(), R.string.liked_a_picture);
    } else {
      AnimatorSet likedAnimatorSet = new AnimatorSet();
      View heart = findViewById(R.id.heart);
      heart.setVisibility(View.VISIBLE);
      // The heart grows to three times its size over 250 ms while fading in. The fade-out waits
      // 1000 ms and also lasts 250 ms, so the heart is transparent again at about 1250 ms while it
      // stays VISIBLE.
      ObjectAnimator scaleX = ObjectAnimator.ofFloat(heart, "scaleX", 1f, 3f);
      scaleX.setDuration(250);
      ObjectAnimator scaleY = ObjectAnimator.ofFloat(heart, "scaleY", 1f, 3f);
      scaleY.setDuration(250);
      ObjectAnimator scaleEnlargeAnimator = ObjectAnimator.ofFloat(heart, "alpha", 0f, 1f);
      scaleEnlargeAnimator.setDuration(250);
      ObjectAnimator scaleShrinkAnimator = ObjectAnimator.ofFloat(heart, "alpha", 1f, 0f);
      scaleShrinkAnimator.setDuration(250);
      scaleShrinkAnimator.setStartDelay(1000);
      likedAnimatorSet.playTogether(scaleX, scaleY, scaleEnlargeAnimator, scaleShrinkAnimator);
      likedAnimatorSet.start();
    }
  }

  @Override
  public void update(PictureMessage message) {
    super.update(message);

    likeButtonImageView.setTag(message);

    File file = message.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
    // The like button is offered only once the full picture is on disk.
    if (Files.exists(file)) {
      likeButtonImageView.setVisibility(VISIBLE);
      imageLoader.loadImage(bigMessageImage, new BigPictureImage(getContext(), file));
    } else {
      likeButtonImageView.setVisibility(GONE);
      // Received pictures are always downloaded, but the user's own pictures are downloaded only
      // after their upload is complete.
      if (!isSentByMe || message.isUploadComplete()) {
        NemoManagers.chattingManager.downloadWithoutProgress(message, message.getRemoteKeyPathWithS3EndPoint(false), message.getLocalKeyPath(false));
      }
      // A 1x1 transparent placeholder fills the image view until a later update finds the file.
      imageLoader.loadImage(bigMessageImage, new TransparentDrawable(getContext(), 1, 1));
    }
  }
}
