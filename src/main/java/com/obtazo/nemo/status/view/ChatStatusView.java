/*
 * Shows a group member's latest chat status as an overlay. The overlay is a circular avatar plus
 * either an animated icon (typing, painting, camera, entering) or a thumbnail of the watched
 * message, which opens the media on tap. init must run first: it inflates the layout, stores the
 * image loader and the animation mode, and hides the view. onReceivedStatus filters by topic and
 * membership, and both display paths then go through showWithAnimation, which loads the avatar and
 * schedules an auto-hide. clearStatus runs from that timer, from a new message by the same sender,
 * or from reset. It removes the listener, timer and icon animation and hides the view.
 */
package com.obtazo.nemo.status.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.status.model.CameraStatus;
import com.obtazo.nemo.status.model.EnterGroupStatus;
import com.obtazo.nemo.status.model.IChatStatus;
import com.obtazo.nemo.status.model.PaintingStatus;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.status.model.TypingStatus;
import com.obtazo.nemo.status.model.WatchMessageStatus;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.CenterCropLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ChatStatusView extends ScrollView {
  
  /**
   * Main-looper handler that runs the auto-hide, so clearStatus runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private RelativeLayout chatStatusContainer;
  private ImageView senderImageView;
  private ImageView watchImageView;
  private ImageView chatStatusIconView;
  
  /**
   * Pending auto-hide runnable, or null when none is scheduled. The fade-out end listener also
   * reads it to tell whether a new status appeared during the fade.
   */
  private Runnable delayClearStatus;
  /**
   * Last status accepted by onReceivedStatus, whose sender onAddMessage compares against. Only
   * reset sets it back to null; an auto-hide leaves it in place.
   */
  private ReceivedStatus lastStatus;
  
  private RelativeLayout chatStatusIconContainer;
  private ImageLoader imageLoader;

  /**
   * Set by init. When false, statuses appear and disappear with no fades or bounce.
   */
  private boolean fullAnimation;
  
  /**
   * Loadable image keyed by the owning view and the sender uid. It reads the sender's stored icon,
   * falls back to the default member icon, and masks the result to the avatar shape.
   */
  private class CircleAvatarImage extends AbstractLoadableImage {
    /**
     * Side length of the square avatar: 44 passed through NemoUIs.toPixel. It is used as the
     * decode target, the scale size and the minimum size.
     */
    private final int WIDTH_IN_PIXEL = NemoUIs.toPixel(getContext(), 44);
    private final String senderUid;

    public CircleAvatarImage(String senderUid) {
      this.senderUid = senderUid;
    }

    /**
     * Matches only when both the outer view and the sender uid are equal; a null uid matches only
     * another null uid.
     */
    @Override
    public boolean keyEquals(Object obj) {
      if (this == obj)
        return true;
      if (getClass() != obj.getClass())
        return false;
      CircleAvatarImage other = (CircleAvatarImage) obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (senderUid == null) {
        if (other.senderUid != null)
          return false;
      } else if (!senderUid.equals(other.senderUid))
        return false;
      return true;
    }

    @Override
    public int keyHashCode() {
      final int prime = 31;
      int result = 1;
      // Uses the same two parts as keyEquals, so equal keys hash alike.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((senderUid == null) ? 0 : senderUid.hashCode());
      return result;
    }

    private Bitmap createDefaultMemberIcon(Context context) {
      Resources resources = context.getResources();
      Bitmap defaultIcon = BitmapFactory.decodeResource(resources, R.drawable.default_member_icon_large);
      return Bitmap.createScaledBitmap(defaultIcon, WIDTH_IN_PIXEL, WIDTH_IN_PIXEL, true);
    }
    
    private ChatStatusView getOuterType() {
      return ChatStatusView.this;
    }
    
    @Override
    public Bitmap load(Context context) {
      Bitmap icon = senderScaledDownIcon(context);
      // Blank ARGB_8888 bitmap the size of the icon; its alpha channel is what the SRC_IN masking
      // below needs.
      Bitmap output = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);
  
      // draw the avatar mask, then keep only the icon pixels inside it
      Drawable round = context.getResources().getDrawable(R.drawable.status_avatar_mask);
      round.setBounds(new Rect(0, 0, icon.getWidth(), icon.getHeight()));
      round.draw(canvas);
  
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      // SRC_IN draws the icon only where the canvas already has alpha, so the mask must be drawn
      // first. Drawing the icon before the mask would leave only the mask.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(0, 0,
          icon.getWidth(), icon.getHeight()), paint);
  
      // The icon has been copied through the mask, so only output leaves this method.
      ImageUtils.recycleQuietly(icon);
  
      return output;
    }

    @Override
    public void predictSize(float density, View view) {
      setMinimumWidth(WIDTH_IN_PIXEL);
      setMinimumHeight(WIDTH_IN_PIXEL);
    }

    private Bitmap senderScaledDownIcon(Context context) {
      LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(senderUid);
      File original = iconLocalKeyPath.toFile(NemoManagers.nemoFileService);
      Bitmap iconBitmap;
      // A missing or zero-length icon file goes straight to the default icon. A file that fails to
      // decode falls back to the default through or(...).
      if (Files.exists(original) == false || original.length() == 0) {
        iconBitmap = createDefaultMemberIcon(context);
      }
      else {
        iconBitmap = ImageUtils.decodeAndScaleDownToBitmap(original.getAbsolutePath(), 0, WIDTH_IN_PIXEL, WIDTH_IN_PIXEL)
            .or(createDefaultMemberIcon(context));
      }
      return iconBitmap;
    }
  }
  
  public ChatStatusView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public ChatStatusView(Context context) {
    super(context);
  }
  
  /**
   * Removes the tap target and any pending auto-hide and stops the icon animation, then hides a
   * visible view. With fullAnimation it fades out over 200 ms, or 0 ms when animated is false, and
   * turns INVISIBLE when the fade ends, unless a new status was shown meanwhile.
   */
  private void clearStatus(boolean animated) {
    // Removes any media tap target, so a cleared view or an icon status cannot open an earlier
    // watched message.
    chatStatusContainer.setOnClickListener(null);
    if (delayClearStatus != null) {
      handler.removeCallbacks(delayClearStatus);
      delayClearStatus = null;
    }
    
    Drawable chatStatusIcon = chatStatusIconView.getDrawable();
    // Stops the looping frame animation so it does not keep running after the view is cleared.
    if (chatStatusIcon instanceof AnimationDrawable)
      ((AnimationDrawable)chatStatusIcon).stop();
    
    // An already invisible view needs no fade; the listener, the timer and the icon animation have
    // still been reset above.
    if (getVisibility() == VISIBLE) {
      if (fullAnimation) {
        AlphaAnimation disappearAnim = new AlphaAnimation(1.0f, 0.0f);
        if (animated) {
          disappearAnim.setDuration(200);
        }
        else {
          disappearAnim.setDuration(0);
        }
        // The listener is attached after the start call. The animation only begins on the next
        // drawing pass, so onAnimationEnd still fires, even at 0 ms.
        startAnimation(disappearAnim);
        
        disappearAnim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }
          @Override
          public void onAnimationRepeat(Animation animation) {
          }
          @Override
          public void onAnimationEnd(Animation animation) {
            // A status shown during the fade has scheduled its own clear and stays visible.
            if (delayClearStatus == null)
              ChatStatusView.this.setVisibility(INVISIBLE);
          }
        });
      } else {
        setVisibility(INVISIBLE);
      }
    }
  }
  
  /**
   * Replaces any pending auto-hide with a new one, so each status restarts the countdown. For
   * example, typing at 0 ms followed by painting at 4000 ms hides the view at 14000 ms, not at
   * 10000 ms.
   */
  private void delayToClearStatus(long duration) {
    if (delayClearStatus != null) {
      handler.removeCallbacks(delayClearStatus);
    }
    delayClearStatus = new Runnable() {
      public void run() {
        // Clears the field before clearStatus so clearStatus does not cancel the runnable that is
        // already running. The fade-end listener then sees null and hides the view. A newer
        // runnable stays in place.
        if (delayClearStatus == this)
          delayClearStatus = null;
        clearStatus(true);
      }
    };
    handler.postDelayed(delayClearStatus, duration);
  }
  
  /**
   * Same as reset: forgets the last status and hides the view immediately.
   */
  public void destroy() {
    reset();
  }
  
  /**
   * Must precede every other call, because the child view fields stay null until the layout is
   * inflated into this ScrollView.
   */
  public void init(ImageLoader imageLoader, boolean fullAnimation) {
    this.imageLoader = imageLoader;
    this.fullAnimation = fullAnimation;
    
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View inflatedRoot = inflater.inflate(R.layout.view_chat_status, this);
    senderImageView = (ImageView) inflatedRoot.findViewById(R.id.chatStatusSenderImageView);
    chatStatusIconView = (ImageView) inflatedRoot.findViewById(R.id.chatStatusIconView);
    watchImageView = (ImageView) inflatedRoot.findViewById(R.id.chatStatusImageView);
    chatStatusContainer = (RelativeLayout) inflatedRoot.findViewById(R.id.chatStatusContainer);
    chatStatusIconContainer = (RelativeLayout) inflatedRoot.findViewById(R.id.chatStatusIconContainer);
    
    // Starts hidden; a status that gets shown makes it visible.
    setVisibility(INVISIBLE);
    
    // Returning true consumes any touch that reaches the view itself, so the ScrollView never
    // scrolls. A child with a click listener still receives its tap first.
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
  }
  
  /**
   * A new message in this group from the sender of the shown status ends that status at once, with
   * a fade.
   */
  public void onAddMessage(DomainMessage message, ChatGroup chatGroup) {
    if (false == message.isSameChatGroup(chatGroup)) {
      return;
    }
    
    // lastStatus stays set after an auto-hide, so a later message from that sender calls
    // clearStatus again; it hides nothing when the view is already invisible.
    if (lastStatus != null && lastStatus.getSenderUid().equals(message.getSenderId())) {
      clearStatus(true);
    }
  }
  
  /**
   * Statuses for another topic, or from uids that are not members of chatGroup, are dropped
   * without touching the current display.
   */
  public void onReceivedStatus(ReceivedStatus receivedStatus, ChatGroup chatGroup) {
    if (StringUtils.equals(receivedStatus.getTopic(), chatGroup.getTopic()) == false) {
      return;
    }

    Account sender = chatGroup.findMember(receivedStatus.getSenderUid());

    if (sender != null) {
      // Set before the dispatch below, so a status that ends up shown nothing still becomes
      // lastStatus and removes the tap target.
      lastStatus = receivedStatus;
      chatStatusContainer.setOnClickListener(null);

      IChatStatus chatStatus = receivedStatus.getChatStatus();
      // Each icon status gets two frames that alternate every 500 ms and is shown for its type's
      // duration; for example, TypingStatus is shown for 10000 ms.
      if (chatStatus instanceof TypingStatus) {
        int[] iconImageIds = new int[] {
            R.drawable.status_typing_1, R.drawable.status_typing_2 };
        showIcon(sender, iconImageIds, TypingStatus.DISPLAY_DURATION_IN_MS);
      } else if (chatStatus instanceof PaintingStatus) {
        int[] iconImageIds = new int[] {
            R.drawable.status_paint_1, R.drawable.status_paint_2 };
        showIcon(sender, iconImageIds, PaintingStatus.DISPLAY_DURATION_IN_MS);
      } else if (chatStatus instanceof CameraStatus) {
        int[] iconImageIds = new int[] {
            R.drawable.status_camera_1, R.drawable.status_camera_2 };
        showIcon(sender, iconImageIds, CameraStatus.DISPLAY_DURATION_IN_MS);
      } else if (chatStatus instanceof EnterGroupStatus) {
        int[] iconImageIds = new int[] {
            R.drawable.status_enter_1, R.drawable.status_enter_2 };
        showIcon(sender, iconImageIds, EnterGroupStatus.DISPLAY_DURATION_IN_MS);
      } else if (chatStatus instanceof WatchMessageStatus) {
        // A watch status shows the watched message's image instead of an icon. If that image
        // cannot be shown, the display is otherwise left as it was.
        final WatchMessageStatus watchMessageStatus = (WatchMessageStatus) chatStatus;
        String messageId = watchMessageStatus.getMessageId();
        showPictureOrPaintOrYoutube(sender, messageId,
            WatchMessageStatus.DISPLAY_DURATION_IN_MS);
      }
    }
  }
  
  /**
   * Forgets lastStatus, so onAddMessage matches no sender, and hides the view with no visible fade
   * (a 0 ms fade under fullAnimation).
   */
  public void reset() {
    lastStatus = null;
    clearStatus(false);
  }
  
  /**
   * Switches the layout to icon mode and starts the display and countdown. It then builds a
   * looping AnimationDrawable from the resource frames at 500 ms each.
   */
  private void showIcon(Account sender, int[] imageResourceIds, int displayDurationInMs) {
    watchImageView.setVisibility(GONE);
    chatStatusIconContainer.setVisibility(VISIBLE);
    
    showWithAnimation(sender, displayDurationInMs);
  
    final AnimationDrawable iconDrawable = new AnimationDrawable();
    for (int frameResource : imageResourceIds) {
      Drawable frame = new BitmapDrawable(
          getResources(), 
          BitmapFactory.decodeResource(
              getResources(), 
              frameResource));
      iconDrawable.addFrame(frame, 500);
    }
    iconDrawable.setOneShot(false);
  
    chatStatusIconView.setImageDrawable(iconDrawable);
    // start is posted to the view's queue so it runs after the drawable is set and the view has
    // had a pass to attach; a direct start before attachment can be ignored.
    chatStatusIconView.post(new Runnable() {
      @Override
      public void run() {
        iconDrawable.start();
      }
    });
  }
  
  /**
   * Looks the message up by id and picks the stored image for its type: getLocalKeyPath(true) for
   * a picture, the paint's local path, or the video thumbnail. It returns false and changes no
   * views for any other type, a null message, or a file that is not on disk.
   */
  private boolean showPictureOrPaintOrYoutube(Account sender, String messageId, int displayDurationInMs) {
    final DomainMessage message = NemoManagers.chattingManager.findMessage(messageId);
    
    LocalKeyPath lkp;
    if (message instanceof PictureMessage) {
      PictureMessage picMessage = (PictureMessage) message;
      lkp = picMessage.getLocalKeyPath(true);
      
    }
    else if (message instanceof PaintMessage) {
      PaintMessage paintMessage = (PaintMessage) message;
      lkp = paintMessage.getLocalKeyPath();
      
    }
    else if (message instanceof YoutubeMessage) {
      YoutubeMessage youtubeMessage = (YoutubeMessage) message;
      lkp = youtubeMessage.getThumbnailKeyPath();
    }
    else {
      return false;
    }
    
    File file = lkp.toFile(NemoManagers.nemoFileService);
    if (Files.exists(file)) {
      imageLoader.loadImage(watchImageView, new CenterCropLoadableImage(file, 40));
  
      // Tapping the status opens the watched media; clearStatus removes this listener.
      chatStatusContainer.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ChattingActivity.dispatchMediaMessageIntent(getContext(), message);
        }
      });
      watchImageView.setVisibility(VISIBLE);
      chatStatusIconContainer.setVisibility(GONE);
      
      if (getVisibility() != VISIBLE) {
        setVisibility(VISIBLE);
      }
      
      showWithAnimation(sender, displayDurationInMs);
      
      return true;
    }
    return false;
  }
  
  private void showWithAnimation(Account sender, int displayDurationInMs) {
    // Stops a fade-out still running from the last clear.
    clearAnimation();
    if (getVisibility() != VISIBLE) {
      setVisibility(VISIBLE);
    }
  
    // Reloads the avatar for every shown status, even when the sender has not changed.
    this.imageLoader.loadImage(senderImageView, new CircleAvatarImage(sender.getId()));
  
    delayToClearStatus(displayDurationInMs);
    
    // Without fullAnimation, the avatar and the container appear at once with no fade or bounce.
    if (fullAnimation) {
      AlphaAnimation appearAnim = new AlphaAnimation(0.0f, 1.0f);
      appearAnim.setDuration(330);
      // fillAfter keeps the alpha at 1 after the 330 ms fade ends.
      appearAnim.setFillAfter(true);
      senderImageView.startAnimation(appearAnim);
  
      AlphaAnimation containerAppearAnim = new AlphaAnimation(0.0f, 1.0f);
      containerAppearAnim.setDuration(330);
      containerAppearAnim.setFillAfter(true);
      chatStatusContainer.startAnimation(containerAppearAnim);
  
      // Drops the container 10 px from above with a bounce. It starts 100 ms in, so its 210 ms run
      // ends at 310 ms, inside the 330 ms fade.
      ObjectAnimator jumbAnimation = ObjectAnimator.ofFloat(chatStatusContainer, "translationY", -10, 0);
      jumbAnimation.setDuration(210);
      jumbAnimation.setInterpolator(new BounceInterpolator());
      jumbAnimation.setStartDelay(100);
      jumbAnimation.start();
    }
  }
}
