/*
 * Loadable image for a paint message file, sized to fill the screen width minus side padding while
 * keeping the paint's aspect ratio. The constructor works out the target size once. keyEquals and
 * keyHashCode identify the image by its file alone, load decodes and scales the file to the target
 * size, and predictSize reserves that size on the view before the bitmap arrives.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

import java.io.File;

public class PaintImage extends AbstractLoadableImage {
  private static final int PADDING_IN_PAINT_IMAGE_VIEW = 5; // dp

  private final File paintFile;
  private final int targetWidth;
  private final int targetHeight;

  public PaintImage(Context context, File paintFile, int paintWidth, int paintHeight) {
    this.paintFile = paintFile;

    // The padding applies to both sides, so the pixel value of 5 dp is doubled. At 2 px per dp
    // this gives 20 px.
    int paddingInPx = NemoUIs.toPixel(context, PADDING_IN_PAINT_IMAGE_VIEW) * 2;
    int width = context.getResources().getDisplayMetrics().widthPixels - paddingInPx;

    // For example, a 1080 px screen minus 20 px gives width 1060. A 530x400 paint then gives
    // wRatio 0.5 and a target height of 800.
    float wRatio = paintWidth / (float)width;
    float height = paintHeight / wRatio;

    targetWidth = width;
    targetHeight = Math.round(height);
  }

  @Override
  public boolean keyEquals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;

    PaintImage other = (PaintImage) obj;
    // Two images with null files count as equal, and a null file never equals a non-null one.
    if (paintFile == null) {
      if (other.paintFile != null)
        return false;
    } else if (!paintFile.equals(other.paintFile))
      return false;

    return true;
  }

  @Override
  public int keyHashCode() {
    // This agrees with keyEquals: images with the same file always get the same hash.
    return 31 + ((paintFile == null) ? 0 : paintFile.hashCode());
  }

  @Override
  public Bitmap load(Context context) {
    Optional<Bitmap> result = ImageUtils.decodeAndScaleDownToBitmap(paintFile.getAbsolutePath(), 0, targetWidth, targetHeight, true);
    // orNull returns null when decoding produced no bitmap.
    return result.orNull();
  }

  @Override
  public void predictSize(float ratio, View view) {
    view.setMinimumHeight(targetHeight);
    view.setMinimumWidth(targetWidth);
  }
}
