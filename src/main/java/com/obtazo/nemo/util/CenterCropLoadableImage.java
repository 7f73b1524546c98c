/*
 * Loads a picture file as a square bitmap sized from a width in dp, and reserves that square in
 * the view before the bitmap arrives.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

/**
 * A picture file cropped to its centre square and scaled to widthInDp. The cache key is the file
 * and the width.
 */
public class CenterCropLoadableImage extends AbstractLoadableImage {

  private final File file;
  private final int widthInDp;

  public CenterCropLoadableImage(File file, int widthInDp) {
    this.file = file;
    this.widthInDp = widthInDp;
  }

  @Override
  public boolean keyEquals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing exact classes means a subclass never equals this class, even with the same file
    // and width.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    CenterCropLoadableImage other = (CenterCropLoadableImage) obj;
    return widthInDp == other.widthInDp && (file == null ? other.file == null : file.equals(other.file));
  }

  @Override
  public int keyHashCode() {
    return 31 * (file == null ? 0 : file.hashCode()) + widthInDp;
  }

  @Override
  public Bitmap load(Context context) {
    // A missing file yields a null bitmap rather than an error.
    if (!Files.exists(file)) {
      return null;
    }
    return ImageUtils.centerCrop(file, NemoUIs.toPixel(context, widthInDp));
  }

  @Override
  public void predictSize(float density, View view) {
    // Pixels are the width times the density, truncated toward zero: 48 dp at density 1.5 gives
    // 72, and at 1.33 gives 63.
    int px = (int) (widthInDp * density);
    view.setMinimumWidth(px);
    view.setMinimumHeight(px);
  }
}
