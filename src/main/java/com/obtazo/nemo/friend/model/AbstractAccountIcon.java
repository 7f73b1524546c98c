/*
 * Loads a user's account icon as a bitmap scaled to a size given in dp, and acts as a cache key
 * built from the uid and that size. load converts the dp size to pixels and calls doLoadBitmap,
 * which may first ask the friend manager to fetch the large icon, then reads the small icon file
 * or builds it from the large one. If no bitmap results, a scaled default drawable is returned.
 * Subclasses decide whether an icon exists and when it has expired, and may turn off the server
 * fetch.
 */
package com.obtazo.nemo.friend.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

import java.io.File;

abstract class AbstractAccountIcon extends AbstractLoadableImage {
  public final String uid;
  private int widthInDp;
  private int heightInDp;

  public AbstractAccountIcon(final String uid, int widthInDp, int heightInDp) {
    this.uid = uid;
    this.widthInDp = widthInDp;
    this.heightInDp = heightInDp;
  }

  /**
   * Subclasses can override this to return false, so doLoadBitmap uses only the files already on
   * disk.
   */
  protected boolean fetchFromServer() {
    return true;
  }
  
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
    AbstractAccountIcon other = (AbstractAccountIcon) obj;
    if (heightInDp != other.heightInDp) {
      return false;
    }
    if (widthInDp != other.widthInDp) {
      return false;
    }
    if (uid == null) {
      if (other.uid != null) {
        return false;
      }
    }
    else if (!uid.equals(other.uid)) {
      return false;
    }
    return true;
  }

  public abstract boolean isIconExists();

  public abstract boolean isIconExpired(final long lastModifiedInMillis);

  @Override
  public int keyHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((uid == null) ? 0 : uid.hashCode());
    result = prime * result + widthInDp;
    result = prime * result + heightInDp;
    return result;
  }

  @Override
  public Bitmap load(Context context) {
    int widthInPixel = NemoUIs.toPixel(context, widthInDp);
    int heightInPixel = NemoUIs.toPixel(context, heightInDp);

    Optional<Bitmap> optBitmapInMemory = doLoadBitmap(context, widthInPixel, heightInPixel);
    // Absence means either no icon exists or no file could be decoded; the default icon is scaled
    // to the same pixel size as a real one.
    if (!optBitmapInMemory.isPresent()) {
      return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon), widthInPixel,
          heightInPixel, true);
    }

    return optBitmapInMemory.orNull();
  }

  private Optional<Bitmap> doLoadBitmap(Context context, int widthInPixel, int heightInPixel) {
    if (!isIconExists()) {
      return Optional.absent();
    }

    LocalKeyPath largeIconLocalKeyPath = Account.createIconLocalKeyPath(uid);
    LocalKeyPath smallIconLocalKeyPath = Account.createSmallIconLocalKeyPath(uid);
    
    File smallUserIconFile = smallIconLocalKeyPath.toFile(NemoManagers.nemoFileService);
    File largeUserIconFile = largeIconLocalKeyPath.toFile(NemoManagers.nemoFileService);
    
    // The download is requested only when the large file is missing or the subclass judges its
    // modification time expired; the files are then checked again below.
    if (fetchFromServer() && (!Files.exists(largeUserIconFile) || isIconExpired(largeUserIconFile.lastModified()))) {
      NemoManagers.friendManager.downloadOrDeleteUserIcon(context, uid, true);
    }
    
    Bitmap bitmap = null;
    // The small file is preferred; if only the large one exists, saveSmallUserIcon derives the
    // small bitmap from it.
    if (Files.exists(smallUserIconFile)) {
      bitmap = BitmapFactory.decodeFile(smallUserIconFile.getAbsolutePath());
    } 
    else if (Files.exists(largeUserIconFile)) {
      bitmap = ImageUtils.saveSmallUserIcon(context, largeIconLocalKeyPath, smallIconLocalKeyPath);
    }

    if (bitmap != null) {
      return Optional.fromNullable(Bitmap.createScaledBitmap(bitmap, widthInPixel, heightInPixel, true));
    }
    
    return Optional.absent();
  }

  @Override
  public void predictSize(float density, View webImageView) {
    // Multiplies by density directly and truncates, so 48 dp at density 1.5 reserves 72 pixels.
    webImageView.setMinimumHeight((int) (heightInDp * density));
    webImageView.setMinimumWidth((int) (widthInDp * density));
  }

}
