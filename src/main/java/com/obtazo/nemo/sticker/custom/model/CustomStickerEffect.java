/*
 * Describes a sticker effect: an ordered list of effect image key paths under a fixed prefix, a
 * storage endpoint, and the geometry that places the sticker on the effect frames. Factories build
 * it from file names, from a stored CustomSticker or from a CustomStickerMessage.
 * createAnimatedFiles decodes each local effect image and passes them, with the sticker bitmap and
 * the two placement rectangles, to ImageUtils to render the frames. NoneCustomStickerEffect is the
 * no-effect case: it has no effect images and a 256 by 256 canvas, and uses the sticker file
 * itself as its single frame.
 */
package com.obtazo.nemo.sticker.custom.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.view.ResourceDrawable;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.LocalKeyPathImage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CustomStickerEffect implements Serializable {

  private static final long serialVersionUID = -2825390398336959500L;

  private static final String CUSTOM_STICKER_EFFECT_KEYPATH = "cubie/custom_sticker/effects/";

  /**
   * Each file name is prefixed to form a key path, so "a.png" becomes
   * "cubie/custom_sticker/effects/a.png". The endpoint is fixed to the S3 host.
   */
  public static CustomStickerEffect create(List<String> fileNames, final String s3endpoint, final int offsetX, final int offsetY, final int width, final int height) {
    List<String> keyPaths = new ArrayList<>();
    for (String fileName : fileNames) {
      keyPaths.add(CUSTOM_STICKER_EFFECT_KEYPATH + fileName);
    }
    return new CustomStickerEffect(keyPaths, "s3.amazonaws.com", offsetX, offsetY, width, height);
  }

  public static CustomStickerEffect fromCustomSticker(CustomSticker customSticker) {
    return new CustomStickerEffect(customSticker.getEffectKeyPaths(), "s3.amazonaws.com", customSticker.getEffectOffsetX(), customSticker.getEffectOffsetY(), customSticker.getEffectWidth(), customSticker.getEffectHeight());
  }

  public static CustomStickerEffect fromMessage(CustomStickerMessage message) {
    return new CustomStickerEffect(message.getEffectKeyPaths(), "s3.amazonaws.com", message.getEffectOffsetX(), message.getEffectOffsetY(), message.getEffectWidth(), message.getEffectHeight());
  }

  private final List<String> keyPaths;
  private final String s3endpoint;
  private final int offsetX;
  private final int offsetY;
  private final int width;
  private final int height;
  private CustomStickerEffect(List<String> keyPaths, final String s3endpoint, final int offsetX, final int offsetY, final int width, final int height) {
    this.keyPaths = keyPaths;
    this.s3endpoint = s3endpoint;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.width = width;
    this.height = height;
  }

  /**
   * Null when there are no key paths, as in NoneCustomStickerEffect. That subclass overrides
   * createCoverImage, so the base version never receives a null path from it.
   */
  public String getFirstKeyPath() {
    if (getKeyPaths().size() < 1) {
      return null;
    }
    return getKeyPaths().get(0);
  }

  public int getHeight() {
    return height;
  }

  public List<String> getKeyPaths() {
    return keyPaths;
  }

  public LoadableImage createCoverImage(Context context) {
    // The cover image is loaded from the first effect file at 128 by 128.
    LoadableImage image = new LocalKeyPathImage(context, new ExternalLocalKeyPath(getFirstKeyPath()), 128, 128);
    return image;
  }

  public List<File> createAnimatedFiles(Context context, File tempCustomStickerFile, int stickerWidth, int stickerHeight) {
    List<File> animatedFiles = new ArrayList<>();
    List<Bitmap> effectBitmapList = new ArrayList<>();
    for (String keyPath : getKeyPaths()) {

      ExternalLocalKeyPath localKeyPath = new ExternalLocalKeyPath(keyPath);
      File effectFile = localKeyPath.toFile(NemoManagers.nemoFileService);
      Bitmap effectBm = BitmapFactory.decodeFile(effectFile.getAbsolutePath());
      // Missing or undecodable effect files are skipped, so ImageUtils may receive fewer bitmaps
      // than there are key paths.
      if (effectBm != null) {
        effectBitmapList.add(effectBm);
      }
    }
    // The sticker sits at the effect offset with its own size. With offset (10, 20) and a 100 by
    // 80 sticker, the rectangle is (10, 20, 110, 100).
    Rect stickerRect = new Rect(getOffsetX(), getOffsetY(), getOffsetX() + stickerWidth, getOffsetY() + stickerHeight);
    // The effect canvas starts at the origin and takes the effect's width and height.
    Rect effectRect = new Rect(0, 0, getWidth(), getHeight());

    Bitmap stickerBm = BitmapFactory.decodeFile(tempCustomStickerFile.getAbsolutePath());
    animatedFiles.addAll(ImageUtils.createAnimatedImages(stickerBm, stickerRect, effectBitmapList, effectRect));
    return animatedFiles;
  }

  public boolean isAllAnimationFileCreated(int animationSize) {
    // True when the number of frames equals the number of effect images.
    return getKeyPaths().size() == animationSize;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public String getS3endpoint() {
    return s3endpoint;
  }

  public String getSecondKeyPath() {
    if (getKeyPaths().size() < 2) {
      return null;
    }
    return getKeyPaths().get(1);
  }

  public int getWidth() {
    return width;
  }

  /**
   * The merged output takes the effect's height; the argument does not change the result.
   * mergedWidth below does the same with the width.
   */
  public int mergedHeight(int originalHeight) {
    return height;
  }

  public int mergedWidth(int originalWidth) {
    return width;
  }

  public static class NoneCustomStickerEffect extends CustomStickerEffect {

    public NoneCustomStickerEffect() {
      // No key paths, a null endpoint, zero offset and a 256 by 256 canvas.
      super(Collections.<String> emptyList(), null, 0, 0, 256, 256);
    }

    private static final long serialVersionUID = 5422935945557711429L;

    @Override
    public List<File> createAnimatedFiles(Context context, File tempCustomStickerFile, int stickerWidth, int stickerHeight) {
      // Nothing is rendered: the sticker file is returned as the one frame, and callers copy it to
      // the first animated key path.
      return Arrays.asList(tempCustomStickerFile);
    }

    @Override
    public LoadableImage createCoverImage(Context context) {
      return new ResourceDrawable(R.drawable.custom_sticker_effect_blank, 140, 140);
    }

    @Override
    public boolean isAllAnimationFileCreated(int animationSize) {
      // Exactly one frame is expected, matching the single file returned above.
      return animationSize == 1;
    }

  }
}
