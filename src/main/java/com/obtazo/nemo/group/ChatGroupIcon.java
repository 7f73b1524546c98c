/*
 * Loads the bitmap for a multi-member chat group's icon at a requested size in dp, for use through
 * the shared image loading machinery. Its cache key is the group topic plus the width and height.
 * Loading reads the locally stored icon file when it exists. Otherwise it asks the chatting
 * manager to download the file and returns a bundled default picture scaled to the same pixel
 * size.
 */
package com.obtazo.nemo.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;

public class ChatGroupIcon extends AbstractLoadableImage {
  
  public static final int CHAT_GROUP_ICON_FILE_WIDTH = 250;
  
  private final ChatGroup chatGroup;
  private final int widthInDp;
  private final int heightInDp;
  
  public ChatGroupIcon(ChatGroup chatGroup, int widthInDp, int heightInDp) {
    this.chatGroup = chatGroup;
    this.widthInDp = widthInDp;
    this.heightInDp = heightInDp;
  }

  /**
   * Two icons match when their dp sizes are equal and their groups have equal topics, so one topic
   * shown at 40x40 and at 100x100 gives two distinct keys.
   */
  @Override
  public boolean keyEquals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ChatGroupIcon other = (ChatGroupIcon) obj;
    if (heightInDp != other.heightInDp) {
      return false;
    }
    if (widthInDp != other.widthInDp) {
      return false;
    }
    if (chatGroup == null) {
      if (other.chatGroup != null) {
        return false;
      }
    } else if (!chatGroup.getTopic().equals(other.chatGroup.getTopic())) {
      return false;
    }
    return true;
  }
  
  /**
   * Uses the same fields as keyEquals, so equal keys hash alike; with topic hash h and a 40x40
   * size the result is 31*(31*(31+h)+40)+40.
   */
  @Override
  public int keyHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((chatGroup == null) ? 0 : chatGroup.getTopic().hashCode());
    result = prime * result + widthInDp;
    result = prime * result + heightInDp;
    return result;    
  }
  
  /**
   * Sizes are converted from dp to pixels first, so both the decoded file and the fallback come
   * out at the same pixel dimensions.
   */
  @Override
  public Bitmap load(Context context) {
    int width = NemoUIs.toPixel(context, widthInDp);
    int height = NemoUIs.toPixel(context, heightInDp);
    
    File iconFile = NemoManagers.nemoFileService.getKeyPathFile(chatGroup.getLocalKeyPathOfIcon());
    Bitmap bitmap = null;
    if(Files.exists(iconFile)) {
      // The decode can produce no bitmap (orNull), and that case falls through to the default
      // picture below, just as a missing file does.
      bitmap = ImageUtils.decodeAndScaleDownToBitmap(iconFile.getAbsolutePath(), 0, width, height).orNull();
    } else {
      // download the icon file
      NemoManagers.chattingManager.downloadChatGroupIcon(chatGroup);
    }
    
    if(bitmap == null) {
      Bitmap b;
      // Above 80 dp on either side the large default is used, so the 100x100 icon on the group
      // info screen gets the large one and a 40x40 list icon gets the small one.
      if (widthInDp > 80 || heightInDp > 80) {
        b = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_chat_group_icon_large);
      } else {
        b = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_chat_group_icon);
      }
      bitmap = Bitmap.createScaledBitmap(b, width, height, true);
    }
    return bitmap;
  }

  /**
   * Reserves the icon's pixel size as the view's minimum size; the density argument is not used,
   * and the conversion goes through the view's own context.
   */
  @Override
  public void predictSize(float density, View view) {
    view.setMinimumHeight(NemoUIs.toPixel(view.getContext(), heightInDp));
    view.setMinimumWidth(NemoUIs.toPixel(view.getContext(), widthInDp));
  }
  
}
