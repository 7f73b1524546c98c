/*
 * Stores and loads bitmaps through a DiskLruCache whose single value per entry is a compressed
 * image file. One lock guards the cache handle and the closed flag, so opening, reads, writes,
 * removals and close never interleave, while decoding runs after the lock is released. Each
 * strategy supplies its key and its way of compressing, and keys are hashed before they reach the
 * cache. Once close has run, initDiskCache returns without reopening.
 */
package com.obtazo.nemo.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps kept on disk in a size-bounded LRU cache under the app's cache folder, one file per
 * DiskCacheStrategy key. Decoding reuses a bitmap of the same size from the loader's pool when it
 * has one. All calls block: make them off the UI thread. Until initDiskCache has run, reads miss
 * and writes are dropped.
 */
public class DiskBitmapCache {

  public static class ImageCacheParams {
    public final File diskCacheDir;
    public boolean diskCacheEnabled = true;
    /**
     * 10 MiB in bytes, the size bound passed to DiskLruCache.open.
     */
    public int diskCacheSize = 1024 * 1024 * 10;
    public boolean initDiskCacheOnCreate = false;

    public ImageCacheParams(Context context, String dirName) {
      this.diskCacheDir = new File(context.getCacheDir(), "bitmaps" + File.separator + dirName);
    }
  }

  private static final Logger logger = Logger.getInstance(DiskBitmapCache.class);

  private final ImageCacheParams params;
  private final ImageLoader imageLoader;
  private final Object lock = new Object();
  private DiskLruCache diskCache;
  private boolean closed;

  public DiskBitmapCache(ImageCacheParams params, ImageLoader imageLoader) {
    this.params = params;
    this.imageLoader = imageLoader;
    if (params.initDiskCacheOnCreate) {
      initDiskCache();
    }
  }

  public void initDiskCache() {
    synchronized (lock) {
      // Returns without work when disabled, closed or already open, so more than one call opens
      // only one cache.
      if (!params.diskCacheEnabled || closed || diskCache != null) {
        return;
      }
      File dir = params.diskCacheDir;
      if (!dir.exists() && !dir.mkdirs()) {
        logger.warn("cannot create disk cache folder " + dir);
        return;
      }
      try {
        // App version 1 and one value per entry. When opening fails, diskCache stays null and
        // every later call behaves as if the cache were disabled.
        diskCache = DiskLruCache.open(dir, 1, 1, params.diskCacheSize);
      } catch (IOException e) {
        logger.warn("cannot open disk cache " + dir + ": " + e);
      }
    }
  }

  public Bitmap getBitmapFromDiskCache(DiskCacheStrategy strategy) {
    File file;
    synchronized (lock) {
      if (diskCache == null) {
        return null;
      }
      try {
        DiskLruCache.Value value = diskCache.get(toFileKey(strategy.getDiskKey()));
        if (value == null) {
          return null;
        }
        // Only the file is taken under the lock; the slow decode runs after the lock is released.
        file = value.getFile(0);
      } catch (IOException e) {
        logger.warn("disk cache read failed: " + e);
        return null;
      }
    }
    return decode(file);
  }

  public void addBitmapToCache(DiskCacheStrategy strategy, Bitmap bitmap) {
    synchronized (lock) {
      if (diskCache == null || bitmap == null) {
        return;
      }
      DiskLruCache.Editor editor = null;
      try {
        editor = diskCache.edit(toFileKey(strategy.getDiskKey()));
        // DiskLruCache returns null while another edit of the same key is open, and this write is
        // then skipped.
        if (editor == null) {
          return;
        }
        OutputStream out = new FileOutputStream(editor.getFile(0));
        boolean written;
        try {
          written = strategy.compress(bitmap, out);
        } finally {
          out.close();
        }
        // Only a bitmap the strategy reports as written is committed.
        if (written) {
          editor.commit();
        }
      } catch (IOException e) {
        logger.warn("disk cache write failed: " + e);
      } finally {
        if (editor != null) {
          // After a commit this does nothing; otherwise it discards the partial file, which covers
          // a compress that returned false or threw.
          editor.abortUnlessCommitted();
        }
      }
    }
  }

  public void removeBitmap(DiskCacheStrategy strategy) {
    synchronized (lock) {
      if (diskCache == null) {
        return;
      }
      try {
        diskCache.remove(toFileKey(strategy.getDiskKey()));
      } catch (IOException e) {
        logger.warn("disk cache remove failed: " + e);
      }
    }
  }

  public void close() {
    synchronized (lock) {
      // Set before the cache is closed, so a later initDiskCache will not reopen it.
      closed = true;
      if (diskCache != null) {
        try {
          diskCache.close();
        } catch (IOException e) {
          logger.warn("disk cache close failed: " + e);
        }
        diskCache = null;
      }
    }
  }

  private Bitmap decode(File file) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass reads only the dimensions and allocates no pixels; they are needed to pick a
    // pooled bitmap.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    options.inJustDecodeBounds = false;
    // A bitmap can only be decoded into as inBitmap when the decode is mutable.
    options.inMutable = true;
    // Asks the loader's pool for a bitmap matching these dimensions; null means the decode
    // allocates a new one.
    Bitmap reusable = imageLoader.pollReusedBitmap(options.outWidth, options.outHeight);
    if (reusable != null) {
      options.inBitmap = reusable;
    }
    try {
      return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    } catch (IllegalArgumentException e) {
      // The pooled bitmap did not fit this picture after all.
      options.inBitmap = null;
      return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
  }

  /**
   * Keys of the disk cache allow only [a-z0-9_-], so each strategy key is stored under its MD5.
   */
  private static String toFileKey(String diskKey) {
    try {
      // MD5 yields 16 bytes, written as 32 lowercase hex characters.
      byte[] hash = MessageDigest.getInstance("MD5").digest(diskKey.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : hash) {
        // The mask gives an int from 0 to 255, so for example the byte -1 prints as "ff".
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5 and UTF-8, so these catches only rethrow as unchecked
      // exceptions.
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
