/*
 * Loadable image for a sticker category's thumbnail, scaled to fit 52 by 52 dp. A load reads the
 * file at the category's thumbnail path if it exists. Otherwise it asks the sticker manager to
 * download the file, returns null and reports loading, so a later load can pick up the file. The
 * image loader identifies it by its category alone.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.model.sticker.StickerCategoryDto;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

import java.io.File;

public class StickerCategoryThumbnail extends AbstractLoadableImage {

  public static final int DEFAULT_HEIGHT_IN_DP = 52;
  public static final int DEFAULT_WIDTH_IN_DP = 52;
  private final StickerCategoryDto category;
  /**
   * Set by each load call: true after a download was requested, false after a decode attempt.
   */
  private boolean loading = false;

  public StickerCategoryThumbnail(StickerCategoryDto category) {
    this.category = category;
  }

  @Override
  public int keyHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((category == null) ? 0 : category.hashCode());
    return result;
  }

  @Override
  public boolean keyEquals(Object obj) {
    if (this == obj) return true;
    if (getClass() != obj.getClass()) return false;
    StickerCategoryThumbnail other = (StickerCategoryThumbnail) obj;
    if (category == null) {
      if (other.category != null) return false;
    } else if (!category.equals(other.category)) return false;
    return true;
  }

  @Override
  public Bitmap load(Context context) {
    Bitmap bitmap;
    final File keyPathFile = NemoManagers.nemoFileService.getExternalKeyPathFile(category.getThumbnailPath());
    if (Files.exists(keyPathFile)) {
      Optional<Bitmap> decoded = ImageUtils.decodeAndScaleDownToBitmap(keyPathFile.getAbsolutePath(), 0,
          NemoUIs.toPixel(context, DEFAULT_WIDTH_IN_DP), NemoUIs.toPixel(context, DEFAULT_HEIGHT_IN_DP));
      loading = false;
      // The decode may come back absent, which returns null even though loading is false.
      bitmap = decoded.orNull();

    } else {
      // not on disk yet: request the download and report loading
      NemoManagers.stickerManager.downloadStickerCategoryThumbnail(category);
      loading = true;
      bitmap = null;
    }
    return bitmap;
  }

  @Override
  public boolean showLoadingAnimation() {
    return true;
  }

  @Override
  public void predictSize(float density, View view) {
    // Example: at density 2.0 the view is at least 104 by 104 pixels; the cast drops any fraction.
    view.setMinimumHeight((int) (DEFAULT_HEIGHT_IN_DP * density));
    view.setMinimumWidth((int) (DEFAULT_WIDTH_IN_DP * density));
  }

  @Override
  public boolean isLoading() {
    return loading;
  }

}
