/*
 * An ImageView that shows a chat background scaled to cover the whole screen and centred. The load
 * methods pick an image file or the built-in background, and each of them ends with resetMatrix().
 * resetMatrix() computes one uniform scale and a centring translation from the drawable's size and
 * the screen size. For chat groups, a small cached copy is shown first and the full image is
 * decoded on a background thread to replace it. When there is no small copy, a background task is
 * queued to generate one.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.GenSmallWallpaperTask;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.setting.wallpaper.WallpaperData;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class Wallpaper extends ImageView {

  private static Logger debugLogger = Logger.getInstance(Wallpaper.class);

  private int screenHeight;

  private int screenWidth;

  /**
   * The last measured size, kept only to tell when the measure spec changes.
   */
  private int measureWidth;
  
  private int measureHeight;
  
  private final Matrix matrix = new Matrix();

  /**
   * Set once a chat group background has been loaded, so later calls skip loading until clear()
   * resets it.
   */
  private boolean loaded;

  public Wallpaper(Context context, AttributeSet attrs) {
    super(context, attrs);
    screenWidth = NemoUIs.getScreenWidth(getContext());
    screenHeight = NemoUIs.getScreenHeight(getContext());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The matrix is recomputed only when the measured size changes, though resetMatrix() itself
    // scales against the screen size, not the measured size.
    if(MeasureSpec.getSize(widthMeasureSpec)!=measureWidth ||MeasureSpec.getSize(heightMeasureSpec)!=measureHeight) {
      measureWidth = MeasureSpec.getSize(widthMeasureSpec);
      measureHeight = MeasureSpec.getSize(heightMeasureSpec);
      resetMatrix();
    }
  }
  
  public void clear() {
    loaded = false;
    super.setImageDrawable(null);
  }
  
  public void loadChatGroupBackground(final ChatGroup chatGroup) {
    final boolean usingSmallWallpaper;
    if (!loaded) {
      File wallpaperFile;
      if (chatGroup == null) {
        wallpaperFile = NemoManagers.chatGroupManager.getWallpaperFile(false);
        usingSmallWallpaper = false;
      } else {
        // With a group, the small copy is preferred, and the full wallpaper is used only when
        // there is no small file.
        wallpaperFile = NemoManagers.chatGroupManager.getSmallWallpaperFile(chatGroup);
        if (wallpaperFile != null) {
          usingSmallWallpaper = true;
        } else {
          usingSmallWallpaper = false;
          wallpaperFile = NemoManagers.chatGroupManager.getWallpaperFile(chatGroup);
        }
        debugLogger.debug("wallpaper:" + wallpaperFile + " usingSmallWallpaper:" + usingSmallWallpaper);
      }
      if (wallpaperFile == null) {
        this.setImageResource(R.drawable.background);
      } else {
        this.setImageDrawable(wallpaperFile);
        if (usingSmallWallpaper) {
          // A small copy on screen is upgraded asynchronously. Otherwise a task is queued to
          // create the small copy for next time.
          asyncLoadLargeWallpaper(chatGroup);
        } else {
          BackgroundIntentService.run(getContext(), new GenSmallWallpaperTask(chatGroup));
        }
      }
  
      this.resetMatrix();
      loaded = true;
    }
  }
  
  private void asyncLoadLargeWallpaper(final ChatGroup chatGroup) {
    new AsyncTask<File, Void, Bitmap>() {
      protected Bitmap doInBackground(File... params) {
        File file = NemoManagers.chatGroupManager.getWallpaperFile(chatGroup);
        Bitmap bitmap = null;
        // If the full wallpaper is gone, the small copy is deleted so it is not reused, and the
        // view keeps showing it for now.
        if (file == null) {
          FileUtils.deleteQuietly(NemoManagers.chatGroupManager.getSmallWallpaperFile(chatGroup));
        } else {
          Optional<Bitmap> optionalBitmap = 
                  ImageUtils.decodeAndScaleDownToBitmap565(file.getAbsolutePath(), 0, screenWidth, screenHeight);
          bitmap = optionalBitmap.orNull();
        }
        return bitmap;
      }
      @Override
      protected void onPostExecute(Bitmap result) {
        if (result != null) {
          Wallpaper.this.setImageDrawable(new BitmapDrawable(getContext().getResources(), result));
          resetMatrix();
        }
      }
    }.execute();
  }
  
  public void loadUserDefaultBackground() {
    String wallpaperBaseNameOrCode = NemoManagers.pref.getDefaultWallpaperFileName();
    // A default code has no file on disk, so the built-in background is used.
    if (WallpaperData.isDefaultWallpaper(wallpaperBaseNameOrCode) == false) {
      File file = WallpaperData.createLocalKeyPath(wallpaperBaseNameOrCode).toFile(NemoManagers.nemoFileService);
      if (Files.exists(file)) {
        setImageDrawable(file);
        resetMatrix();
        return;
      }
    }
    // fall back to the built-in background
    setImageResource(R.drawable.background);
    resetMatrix();
  }
  
  public void resetMatrix() {
    screenWidth = NemoUIs.getScreenWidth(getContext());
    screenHeight = NemoUIs.getScreenHeight(getContext());
    matrix.reset();
    Drawable drawable = getDrawable();
    if (drawable != null) {
      int imageWidth = getDrawable().getIntrinsicWidth();
      int imageHeight = getDrawable().getIntrinsicHeight();
      float wRatio = (float)imageWidth / screenWidth;
      float hRatio = (float) imageHeight / screenHeight;
      // Chooses the factor that makes the image cover the screen. Example: 540x1200 on 1080x1920
      // gives ratios 0.5 and 0.625, so the width wins and the scale is 2. The image becomes
      // 1080x2400 and is shifted up 240 to centre it.
      float scaleRatio = 1;
      if ((imageWidth >= screenWidth && imageHeight >= screenHeight) ||
          (imageWidth <= screenWidth && imageHeight <= screenHeight)) {
        if (wRatio > hRatio) {
          // scale by height
          scaleRatio = (float)screenHeight/imageHeight;
        } else {
          scaleRatio = (float)screenWidth/imageWidth;
        } 
      } else if (imageWidth < screenWidth && imageHeight >= screenHeight) {
        scaleRatio = (float)screenWidth/imageWidth;
      } else if (imageWidth >= screenWidth && imageHeight < screenHeight) {
        scaleRatio = (float)screenHeight/imageHeight;
      }
      matrix.postScale(scaleRatio, scaleRatio);
      // Centres the scaled image, giving negative offsets when it is larger than the screen on
      // that axis.
      matrix.postTranslate(-(imageWidth * scaleRatio - screenWidth)/2, -(imageHeight * scaleRatio - screenHeight)/2);
      setImageMatrix(matrix);
    }
  }   
    
  public final void setImageDrawable(File file) {
    if (Files.exists(file)) {
      // Decodes a copy scaled down toward the screen size. When the file is missing or decoding
      // yields nothing, the built-in background is shown.
      Optional<Bitmap> scaledBitmap = ImageUtils.decodeAndScaleDownToBitmap565(file.getAbsolutePath(), 0, screenWidth, screenHeight);
      if (scaledBitmap.isPresent()) {
        setImageDrawable(new BitmapDrawable(getContext().getResources(), scaledBitmap.get()));
      } else {
        setImageResource(R.drawable.background);
      }
    } else {
      setImageResource(R.drawable.background);
    }
    resetMatrix();
  }
  
}
