package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.obtazo.nemo.util.imagesrc.ImageUriSrc;

/**
 * A picture behind a content or file Uri, scaled down to fit width x height pixels and turned
 * upright by its EXIF orientation. The cache key is the Uri and both sizes.
 */
public class UriLoadableImage extends AbstractLoadableImage {

  private final Uri uri;
  private final int width;
  private final int height;

  public UriLoadableImage(Uri uri, int width, int height) {
    this.uri = uri;
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean keyEquals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    UriLoadableImage other = (UriLoadableImage) obj;
    return width == other.width && height == other.height && (uri == null ? other.uri == null : uri.equals(other.uri));
  }

  @Override
  public int keyHashCode() {
    int result = uri == null ? 0 : uri.hashCode();
    result = 31 * result + width;
    return 31 * result + height;
  }

  @Override
  public Bitmap load(Context context) {
    return ImageUtils.decodeAndScaleDownToBitmap(new ImageUriSrc(context, uri, 0), width, height).orNull();
  }

  @Override
  public void predictSize(float density, View view) {
    view.setMinimumWidth(width);
    view.setMinimumHeight(height);
  }
}
