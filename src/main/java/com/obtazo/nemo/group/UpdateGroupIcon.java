/*
 * Loads the icon attached to a group-icon-update message, keyed by the message id. If the icon
 * file is already stored locally, it is decoded at full size. Otherwise a download for that
 * message is requested and the small default group icon is returned in the meantime.
 */
package com.obtazo.nemo.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;

import java.io.File;

public class UpdateGroupIcon extends AbstractLoadableImage {

  private final UpdateGroupIconMessage updateGroupIconMessage;
  
  public UpdateGroupIcon(UpdateGroupIconMessage updateGroupIconMessage) {
    this.updateGroupIconMessage = updateGroupIconMessage;
  }
  
  /**
   * Keys match by message id alone, so every update message keeps its own cached icon, even when
   * several belong to the same group.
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
    UpdateGroupIcon other = (UpdateGroupIcon) obj;
    if (updateGroupIconMessage == null) {
      if (other.updateGroupIconMessage != null) {
        return false;
      }
    } else if (!updateGroupIconMessage.getMessageId().equals(other.updateGroupIconMessage.getMessageId())) {
      return false;
    }
    return true;
  }
  
  @Override
  public int keyHashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes only the message id, matching keyEquals.
    result = prime * result + ((updateGroupIconMessage == null) ? 0 : updateGroupIconMessage.getMessageId().hashCode());
    return result;
  }

  /**
   * Unlike ChatGroupIcon, no size is requested, so the decoded file keeps its stored dimensions.
   * The fallback is always the small default picture.
   */
  @Override
  public Bitmap load(Context context) {
    File iconFile = NemoManagers.nemoFileService.getKeyPathFile(updateGroupIconMessage.getLocalKeyPathOfIcon());
    Bitmap bitmap;
    if(Files.exists(iconFile)) {
      bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
    } else {
      // download the icon file, show the default icon meanwhile
      NemoManagers.chattingManager.downloadUpdateChatGroupIcon(updateGroupIconMessage);
      bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_chat_group_icon);
    }
    return bitmap;
  }

  /**
   * Left empty, so the view gets no minimum size before the bitmap arrives.
   */
  @Override
  public void predictSize(float density, View view) {
  }
  
}
