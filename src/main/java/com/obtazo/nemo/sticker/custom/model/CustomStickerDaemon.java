/*
 * Manages custom stickers that the user makes. It creates them from a temporary image file, stores
 * their files under local key paths, uploads the main image and records the sticker in the DAO. It
 * also makes sure the files a stored sticker or a sticker message refers to exist locally, and
 * downloads any that are missing. Creation runs in a fixed order: encode or copy the image, copy
 * the animated frames, render a thumbnail, then block up to 30 seconds on the upload before the
 * DAO record is written. Download results arrive as broadcastService events rather than return
 * values, so a caller that gets false must wait for a broadcast and retry. Several methods block
 * on file I/O or on the upload latch and must run off the main thread.
 */
package com.obtazo.nemo.sticker.custom.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.android.service.FileTransferManager.FileTransferListener;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener.ErrorCode;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.imagesrc.ImageFileSrc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomStickerDaemon {

  private static Logger logger = Logger.getInstance(CustomStickerDaemon.class);

  /**
   * Limit checked by allowCreateCustomSticker: with 159 stored stickers one more is allowed; with
   * 160 none is.
   */
  private static final int MAX_CUSTOM_STICKERS = 160;

  private final Context context;
  private final FileTransferManager fileTransferManager;

  public CustomStickerDaemon(Context context, FileTransferManager fileTransferManager) {
    this.context = context;
    this.fileTransferManager = fileTransferManager;
  }

  public boolean allowCreateCustomSticker() {
    // Loads every row only to count them. create() does not call this check, so callers must ask
    // first.
    List<CustomSticker> customStickers = NemoManagers.customStickerDao.listAll();
    return customStickers.size() < MAX_CUSTOM_STICKERS;
  }

  /**
   * don't do it on main thread
   * 
   * <pre>
   * check created custom sticker's key path file exists and download from remote if it's not exist.
   * 
   * return true, it's exists before. **So that you can proceed sending sticker.**
   * return false, it's not exists before. It will download by this method. After download done, you need resend sticker message from UI.
   * </pre>
   */
  public boolean asyncCheckStickerFileExistsAndDownload(CustomSticker customSticker) {
    // The sticker image key path goes first and effect key paths follow, so the chained download
    // below fetches the sticker image before any effect file.
    final List<String> keyPathList = new ArrayList<>();
    keyPathList.add(customSticker.getKeyPath());
    keyPathList.addAll(customSticker.getEffectKeyPaths());

    List<Pair<LocalKeyPath, RemoteKeyPath>> nonExistingKeyPathList = new ArrayList<>();
    for (String keyPath : keyPathList) {
      LocalKeyPath localKeyPath = new ExternalLocalKeyPath(keyPath);
      // Only missing files are collected, each paired with a remote key path in the default
      // region.
      if (!NemoManagers.nemoFileService.isLocalKeyPathFileExist(localKeyPath)) {
        RemoteKeyPath remoteKeyPath = RemoteKeyPath.createDefaultRegionKeyPath(keyPath);
        nonExistingKeyPathList.add(new Pair<LocalKeyPath, RemoteKeyPath>(localKeyPath, remoteKeyPath));
      }
    }
    if (nonExistingKeyPathList.isEmpty()) {
      return true;
    }
    // The list is handed over and consumed: downloadCustomStickerFiles removes one entry per
    // download and fetches the files one after another.
    downloadCustomStickerFiles(customSticker.getCustomStickerCode(), nonExistingKeyPathList);
    return false;

  }

  /**
   * don't do it on main thread
   * 
   * <pre>
   * check animated files was created or not
   * 
   * return true - 
   * 1. animated files not created -> create it success
   * 2. animated files created before
   * 
   * return false -
   *  animated files are not readable or creation failed
   * </pre>
   */
  private boolean checkAndCreateAnimatedFiles(CustomStickerEffect customStickerEffect,
      File stickerFile, int stickerWidth, int stickerHeight, List<LocalKeyPath> animatedLocalKeyPaths) {

    // Returns at once when every target frame already exists, so frames are not rendered again.
    if (NemoManagers.nemoFileService.isAllLocalKeyPathFileExist(animatedLocalKeyPaths)) {
      return true;
    }
    // The effect must return at least as many files as there are animated key paths; otherwise
    // get(i) throws IndexOutOfBoundsException. Extra files are ignored.
    List<File> animatedFiles =
        customStickerEffect.createAnimatedFiles(context, stickerFile, stickerWidth, stickerHeight);
    try {
      // Frames are paired with key paths by index. A failed copy stops the loop, and frames
      // already copied stay in place.
      for (int i = 0; i < animatedLocalKeyPaths.size(); i++) {
        File file = animatedFiles.get(i);
        LocalKeyPath localKeyPath = animatedLocalKeyPaths.get(i);
        NemoManagers.nemoFileService.copyFileToLocalKeyPath(file, localKeyPath);
      }
    } catch (IOException e) {
      logger.error("copy animated file failed", e);
      return false;
    }

    return true;
  }

  public boolean checkAndCreateAnimatedFilesFromMessage(CustomStickerMessage message) {
    // The message's first local key path is taken as the sticker image, and the effect is rebuilt
    // from the message's effect fields.
    File stickerFile = message.getLocalKeyPaths().get(0).toFile(NemoManagers.nemoFileService);
    return checkAndCreateAnimatedFiles(CustomStickerEffect.fromMessage(message), stickerFile, message.getWidth(),
        message.getHeight(), message.getAnimatedKeyPaths());
  }

  /**
   * 
   * @param customStickerMessage contains file key paths
   * @return true - all file exists, false - some file is not exists, download triggered.
   */
  public boolean checkFileExistsAndDownload(final CustomStickerMessage customStickerMessage) {
    final List<Pair<LocalKeyPath, RemoteKeyPath>> fileKeyPaths = new ArrayList<>();
    // Sticker paths come first, then effect paths.
    fileKeyPaths.addAll(customStickerMessage.getStickerFileKeyPaths());
    fileKeyPaths.addAll(customStickerMessage.getEffectFileKeyPaths());

    boolean stickerAllExist = true;
    for (Pair<LocalKeyPath, RemoteKeyPath> fileKeyPath : fileKeyPaths) {
      if (!NemoManagers.nemoFileService.isLocalKeyPathFileExist(fileKeyPath.first)) {
        // Each missing file starts its own download right away, so several run in parallel. Unlike
        // downloadCustomStickerFiles, they are not chained. The loop keeps going after the first
        // miss so that every missing file is requested.
        NemoManagers.chattingManager.downloadWithoutProgress(customStickerMessage, fileKeyPath.second, fileKeyPath.first);
        stickerAllExist = false;
      }
    }
    return stickerAllExist;
  }


  public CustomSticker create(File tempCustomStickerFile, ArrayList<File> animatedFiles,
      CustomStickerEffect customStickerEffect) throws CustomStickerCreateFailedException {
    // The order matters. The sticker file and its key paths must exist before frames and thumbnail
    // are made. The DAO record comes last, after a successful upload, so a failed upload leaves
    // the local files but no record.
    CustomSticker customSticker =
        createCustomStickerAndCopyStickerFile(tempCustomStickerFile, customStickerEffect);
    createAnimatedFiles(animatedFiles, customSticker);
    generateThumbnail(customSticker);

    return uploadThenSaveCustomSticker(customSticker);
  }

  private void createAnimatedFiles(ArrayList<File> animatedFiles, CustomSticker customSticker)
      throws CustomStickerCreateFailedException {
    List<LocalKeyPath> animatedLocalKeyPaths = customSticker.getAnimatedKeyPaths();
    try {
      // animatedFiles must hold at least as many entries as the sticker has animated key paths.
      for (int i = 0; i < animatedLocalKeyPaths.size(); i++) {
        LocalKeyPath animatedLocalKeyPath = animatedLocalKeyPaths.get(i);
        File animatedFile = animatedFiles.get(i);
        NemoManagers.nemoFileService.copyFileToLocalKeyPath(animatedFile, animatedLocalKeyPath);
      }
    } catch (IOException e) {
      logger.error("copy animated file failed", e);
      // The IOException becomes the create failure. Frames copied earlier are left on disk.
      throw new CustomStickerCreateFailedException();
    }
  }

  private CustomSticker createCustomStickerAndCopyStickerFile(File tempCustomStickerFile,
      CustomStickerEffect customStickerEffect) throws CustomStickerCreateFailedException {
    // decodeFile yields null for an unreadable file, so the temporary file must be a decodable
    // image.
    Bitmap bm = BitmapFactory.decodeFile(tempCustomStickerFile.getAbsolutePath());
    CustomSticker customSticker;
    // Opaque images are re-encoded as JPEG into the sticker's key path. Images with an alpha
    // channel are copied unchanged as PNG, which keeps their transparency.
    if (!bm.hasAlpha()) {
      customSticker = CustomSticker.create(NemoManagers.pref.getUid(), customStickerEffect, CompressFormat.JPEG);
      boolean compressSuccess =
          ImageUtils.compressBitmapTo(CompressFormat.JPEG, bm, customSticker.getLocalKeyPath().toFile(NemoManagers.nemoFileService));
      if (!compressSuccess) {
        throw new CustomStickerCreateFailedException();
      }
    } else {
      customSticker = CustomSticker.create(NemoManagers.pref.getUid(), customStickerEffect, CompressFormat.PNG);
      try {
        NemoManagers.nemoFileService.copyFileToLocalKeyPath(tempCustomStickerFile, customSticker.getLocalKeyPath());
      } catch (IOException e) {
        throw new CustomStickerCreateFailedException();
      }
    }
    return customSticker;
  }

  public void delete(CustomSticker customSticker) {
    NemoManagers.customStickerDao.delete(customSticker);
  }

  public void downloadCustomStickerEffect(CustomStickerEffect customStickerEffect) {

    final List<String> keyPaths = customStickerEffect.getKeyPaths();
    // Each missing effect file is downloaded on its own. Every completion or failure broadcasts
    // that file's key path, so listeners get one event per missing file, and none when all files
    // exist.
    for (final String keyPath : keyPaths) {
      LocalKeyPath localKeyPath = new ExternalLocalKeyPath(keyPath);
      if (!NemoManagers.nemoFileService.isLocalKeyPathFileExist(localKeyPath)) {
        RemoteKeyPath remoteKeyPath = RemoteKeyPath.createDefaultRegionKeyPath(keyPath);

        fileTransferManager.downloadKeyPath(remoteKeyPath, localKeyPath, new FileTransferListener() {

          @Override
          public void onComplete() {
            NemoManagers.broadcastService.broadcastExtraFileDownloadComplete(ExtraFileType.CUSTOM_STICKER_EFFECT, keyPath);
          }

          @Override
          public void onFailed(ErrorCode error) {
            NemoManagers.broadcastService.broadcastExtraFileDownloadFailed(ExtraFileType.CUSTOM_STICKER_EFFECT, keyPath);
          }

          @Override
          public void onProgress(int percent) {
            // TODO support progress ?
          }
        });
      }
    }
  }

  private void downloadCustomStickerFiles(final String customStickerCode,
      final List<Pair<LocalKeyPath, RemoteKeyPath>> nonExistingKeyPathList) {
    // Takes the head of the list, so the list must not be empty; remove(0) throws on an empty
    // list. The only caller invokes this only after an emptiness check.
    final Pair<LocalKeyPath, RemoteKeyPath> remove = nonExistingKeyPathList.remove(0);
    fileTransferManager.downloadKeyPath(remove.second, remove.first, new FileTransferListener() {

      @Override
      public void onComplete() {
        // The chain recurses until the list is drained. With missing files A, B and C, it
        // downloads A, then B, then C, and broadcasts completion once, with C's key path.
        if (nonExistingKeyPathList.isEmpty()) {
          NemoManagers.broadcastService.broadcastExtraFileDownloadComplete(ExtraFileType.CUSTOM_STICKER, customStickerCode,
              remove.first.getKeyPath());
        } else {
          downloadCustomStickerFiles(customStickerCode, nonExistingKeyPathList);
        }
      }

      @Override
      public void onProgress(int percent) {

      }

      @Override
      public void onFailed(ErrorCode error) {
        // A failure ends the chain: if B fails, the failure is broadcast and C is never started.
        NemoManagers.broadcastService.broadcastExtraFileDownloadFailed(ExtraFileType.CUSTOM_STICKER, customStickerCode);
      }
    });
  }

  private void generateThumbnail(CustomSticker customSticker) throws CustomStickerCreateFailedException {
    // 64 dp converted to pixels is the bound the thumbnail is scaled down to.
    int size = NemoUIs.toPixel(context, 64);

    Bitmap bmp = null;

    List<LocalKeyPath> animatedKeyPaths = customSticker.getAnimatedKeyPaths();
    // The first animated frame is preferred so the thumbnail shows the effect. Without animated
    // key paths it falls back to the plain sticker image.
    if (!animatedKeyPaths.isEmpty()) {
      LocalKeyPath animatedKeyPath = animatedKeyPaths.get(0);
      File animatedImageFile = animatedKeyPath.toFile(NemoManagers.nemoFileService);
      bmp = ImageUtils.decodeAndScaleDownToBitmap(new ImageFileSrc(animatedImageFile.getAbsolutePath(), 0),
          size).orNull();
    } else {
      LocalKeyPath stickerKeyPath = customSticker.getLocalKeyPath();
      File stickerFile = stickerKeyPath.toFile(NemoManagers.nemoFileService);
      bmp = ImageUtils.decodeAndScaleDownToBitmap(new ImageFileSrc(stickerFile.getAbsolutePath(), 0),
          size).orNull();
    }
    if (bmp == null) {
      throw new CustomStickerCreateFailedException();
    }
    LocalKeyPath thumbKeyPath = customSticker.getThumbKeyPath();
    ImageUtils.compressBitmapTo(CompressFormat.PNG, bmp, thumbKeyPath.toFile(NemoManagers.nemoFileService));
    // Listeners are told, by sticker code, that the thumbnail has been written as PNG at the
    // sticker's thumb key path.
    NemoManagers.broadcastService.broadcastExtraFileReady(ExtraFileType.CUSTOM_STICKER_THUMBNAIL, customSticker.getCustomStickerCode());
  }

  public File getTempFile() {
    // Every call resolves the same fixed temporary key path, so concurrent creations would share
    // one file.
    LocalKeyPath localKeyPath = ExternalLocalKeyPath.createTempLocalKeyPath("custom_sticker.png");
    return NemoManagers.nemoFileService.getKeyPathFile(localKeyPath);
  }

  public List<CustomSticker> listAll() {
    return NemoManagers.customStickerDao.listAll();
  }

  /**
   * don't run on main thread !
   */
  public Bitmap loadThumb(CustomSticker customSticker, int width, int height) {
    LocalKeyPath thumbKeyPath = customSticker.getThumbKeyPath();
    File thumbkeyPathFile = thumbKeyPath.toFile(NemoManagers.nemoFileService);
    // Fast path: an existing thumbnail is decoded and scaled to the requested size, which is given
    // in dp and converted to pixels.
    if (Files.exists(thumbkeyPathFile)) {
      Optional<Bitmap> decodeAndScaleDownToBitmap = ImageUtils.decodeAndScaleDownToBitmap(thumbkeyPathFile.getAbsolutePath(), 0,
          NemoUIs.toPixel(context, width), NemoUIs.toPixel(context, height));
      if(decodeAndScaleDownToBitmap.isPresent()) {
        return decodeAndScaleDownToBitmap.get();
      }
    }

    // If sticker files are missing, downloads start and null is returned. The caller should retry
    // after the completion broadcast.
    if (!asyncCheckStickerFileExistsAndDownload(customSticker)) {
      return null;
    }

    // Rebuilds the animated frames from the local sticker and effect files before the thumbnail is
    // made, because the thumbnail prefers the first frame.
    boolean animatedReady = checkAndCreateAnimatedFiles(CustomStickerEffect.fromCustomSticker(customSticker),
        customSticker.getLocalKeyPath().toFile(NemoManagers.nemoFileService), customSticker.getWidth(), customSticker.getHeight(), customSticker.getAnimatedKeyPaths());
    if (!animatedReady) {
      return null;
    }

    try {
      // generateThumbnail broadcasts CUSTOM_STICKER_THUMBNAIL when it succeeds. That event tells
      // the caller a later call will find the thumbnail through the fast path.
      generateThumbnail(customSticker);
    } catch (CustomStickerCreateFailedException e) {
      return null;
    }

    return null;
  }

  /**
   * @return false - fail save, true - success save
   */
  public boolean save(CustomStickerMessage message) {
    // Every sticker file and animated frame must already exist locally; if any is missing, nothing
    // is stored and false is returned.
    List<LocalKeyPath> localKeyPaths = message.getLocalKeyPaths();
    for (LocalKeyPath localKeyPath : localKeyPaths) {
      if (!NemoManagers.nemoFileService.isLocalKeyPathFileExist(localKeyPath)) {
        return false;
      }
    }

    List<LocalKeyPath> animatedKeyPaths = message.getAnimatedKeyPaths();
    for (LocalKeyPath localKeyPath : animatedKeyPaths) {
      if (!NemoManagers.nemoFileService.isLocalKeyPathFileExist(localKeyPath)) {
        return false;
      }
    }

    List<String> keyPaths = message.getKeyPaths();

    // The message's first key path becomes the sticker's image key path, and the effect geometry
    // is copied from the message.
    CustomSticker customSticker =
        new CustomSticker(null, message.getCustomStickerCode(), keyPaths.get(0), message.getS3endpoint(), message.getWidth(), message.getHeight(),
            message.getFirstEffectKeyPath(), message.getSecondEffectKeyPath(), message.getEffectOffsetX(), message.getEffectOffsetY(),
            message.getEffectWidth(), message.getEffectHeight());

    // The record is written before the thumbnail, so a false result caused by a thumbnail failure
    // still leaves the sticker saved.
    NemoManagers.customStickerDao.create(customSticker);
    try {
      generateThumbnail(customSticker);
      return true;
    } catch (CustomStickerCreateFailedException e) {
      return false;
    }
  }

  private CustomSticker uploadThenSaveCustomSticker(CustomSticker customSticker) throws CustomStickerCreateFailedException {
    final CountDownLatch latch = new CountDownLatch(1);
    // The flag starts true and only onFailed clears it. Either callback counts the latch down, so
    // the wait ends on success or on failure.
    final AtomicBoolean uploadSuccessFlag = new AtomicBoolean(true);
    // Only the main image is uploaded, to remote key path index 0. Animated frames and the
    // thumbnail stay local.
    RemoteKeyPath keyPath = customSticker.getRemoteKeyPath(0);
    fileTransferManager.uploadKeyPath(customSticker.getLocalKeyPath().toFile(NemoManagers.nemoFileService), keyPath, new FileTransferListener() {

      @Override
      public void onProgress(int arg0) {

      }

      @Override
      public void onFailed(ErrorCode error) {
        uploadSuccessFlag.set(false);
        latch.countDown();
      }

      @Override
      public void onComplete() {
        latch.countDown();
      }
    });
    // Blocks the calling thread until a callback fires or the timeout passes.
    waitFileUploadComplete(latch);
    if (!uploadSuccessFlag.get()) {
      throw new CustomStickerCreateFailedException();
    }
    return NemoManagers.customStickerDao.create(customSticker);
  }

  private void waitFileUploadComplete(final CountDownLatch latch) throws CustomStickerCreateFailedException {
    try {
      // After 30 seconds without a callback, creation fails. A callback that arrives later still
      // counts down, but nothing is waiting by then.
      boolean await = latch.await(30, TimeUnit.SECONDS);
      if (!await) {
        throw new CustomStickerCreateFailedException();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so code further up the stack can still see the interruption.
      Thread.currentThread().interrupt();
      throw new CustomStickerCreateFailedException();
    }
  }


}
