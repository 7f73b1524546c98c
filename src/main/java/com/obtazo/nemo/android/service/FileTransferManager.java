/*
 * Builds intents for FileTransferAndroidService and starts them, attaching to each transfer a
 * ListenerReceiver that turns the service's result codes into FileTransferListener calls. Single
 * uploads and downloads check their local file first and, if it is missing, fail through the
 * listener on the caller's thread without starting the service. Batch uploads chain single
 * uploads: each completion starts the next, progress is scaled over the whole batch, and an outer
 * listener also broadcasts the state of each message's asset. Cancel requests carry no callback. A
 * static helper resolves a uri to a file path.
 */
package com.obtazo.nemo.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Pair;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.FileTransferAndroidService.FileTransferAction;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener.ErrorCode;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Client side of FileTransferAndroidService: starts S3 uploads and downloads and reports their
 * outcome to a listener. Callbacks run on the service's threads. A request the service rejects as
 * a duplicate of a running transfer, or throttles, gets no callback.
 */
public class FileTransferManager {

  public interface FileTransferListener {
    void onComplete();

    void onFailed(ErrorCode error);

    /**
     * progress in whole percent, 0 to 100.
     */
    void onProgress(int progress);
  }

  /**
   * A no-op listener, so callers override only the events they need, as the future-returning
   * uploadKeyPath does.
   */
  public static class DefaultFileTransferListener implements FileTransferListener {
    @Override
    public void onComplete() {
    }

    @Override
    public void onFailed(ErrorCode error) {
    }

    @Override
    public void onProgress(int progress) {
    }
  }

  /**
   * Files uploaded one after the other as one transfer.
   */
  public static class UploadBatch {
    /**
     * Pairs of local source and remote target, in the order added; uploadKeyPaths copies this
     * list, so pairs added after that call don't join the running chain.
     */
    private final List<Pair<LocalKeyPath, RemoteKeyPath>> uploads = new ArrayList<Pair<LocalKeyPath, RemoteKeyPath>>();

    public void addUpload(LocalKeyPath localKeyPath, RemoteKeyPath remoteKeyPath) {
      uploads.add(new Pair<LocalKeyPath, RemoteKeyPath>(localKeyPath, remoteKeyPath));
    }
  }

  private static final class ListenerReceiver extends ResultReceiver {
    private final FileTransferListener listener;

    ListenerReceiver(FileTransferListener listener) {
      // A null handler makes onReceiveResult run directly on whatever thread delivers the result
      // instead of being posted to a handler.
      super(null);
      this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // Result codes other than these three are ignored.
      switch (resultCode) {
        case FileTransferAndroidService.CODE_TRANSMITTING:
          listener.onProgress(resultData.getInt(FileTransferAndroidService.BUNDLE_PROGRESS_INT));
          break;
        case FileTransferAndroidService.CODE_COMPLETE:
          listener.onComplete();
          break;
        case FileTransferAndroidService.CODE_FAILED:
          // A failure with no bundle, or with no ErrorCode under "ERROR_CODE", is reported as
          // TRANSFER_ERROR, so onFailed is never given null.
          ErrorCode error = resultData == null ? null : (ErrorCode) resultData.getSerializable("ERROR_CODE");
          listener.onFailed(error == null ? ErrorCode.TRANSFER_ERROR : error);
          break;
        default:
          break;
      }
    }
  }

  private final Context context;

  public FileTransferManager(Context context) {
    // Only the application context is kept, so the manager holds no reference to an activity
    // passed in.
    this.context = context.getApplicationContext();
  }

  private Intent createIntent(FileTransferAction action) {
    Intent intent = new Intent(context, FileTransferAndroidService.class);
    intent.setAction(action.name());
    return intent;
  }

  private void start(Intent intent, FileTransferListener listener) {
    // Every request gets its own receiver, so the results of one transfer reach only the listener
    // given for it.
    intent.putExtra(FileTransferAndroidService.CALLBACK, new ListenerReceiver(listener));
    context.startService(intent);
  }

  public void downloadKeyPath(RemoteKeyPath from, LocalKeyPath to, FileTransferListener listener) {
    // A local key path that resolves to no file fails at once and the service is never started.
    File file = NemoManagers.nemoFileService.getKeyPathFile(to);
    if (file == null) {
      listener.onFailed(ErrorCode.TRANSFER_ERROR);
      return;
    }
    Intent intent = createIntent(FileTransferAction.DOWNLOAD);
    intent.putExtra(FileTransferAndroidService.FROM, from);
    intent.putExtra(FileTransferAndroidService.TO, file);
    start(intent, listener);
  }

  public void downloadExtraFile(ExtraFileType type, String keyPath, File to, FileTransferListener listener) {
    if (to == null) {
      listener.onFailed(ErrorCode.TRANSFER_ERROR);
      return;
    }
    Intent intent = createIntent(FileTransferAction.DOWNLOAD_EXTRA_FILE);
    intent.putExtra(FileTransferAndroidService.FROM, keyPath);
    intent.putExtra(FileTransferAndroidService.TO, to);
    intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", type.name());
    start(intent, listener);
  }

  private void upload(File from, RemoteKeyPath to, int cacheSeconds, FileTransferListener listener) {
    // The source must exist as a regular file; a missing file or a directory fails at once through
    // the listener.
    if (from == null || !from.isFile()) {
      listener.onFailed(ErrorCode.TRANSFER_ERROR);
      return;
    }
    Intent intent = createIntent(FileTransferAction.UPLOAD);
    intent.putExtra(FileTransferAndroidService.FROM, from);
    intent.putExtra(FileTransferAndroidService.TO, to);
    intent.putExtra(FileTransferAndroidService.CACHE_SECONDS, cacheSeconds);
    start(intent, listener);
  }

  public void uploadKeyPath(File from, RemoteKeyPath to, FileTransferListener listener) {
    // A cache time of 0 is passed for these uploads.
    upload(from, to, 0, listener);
  }

  /**
   * Uploads with "Cache-Control: max-age=cacheSeconds"; the future fails with an IOException.
   */
  public IFuture<Void> uploadKeyPath(LocalKeyPath from, RemoteKeyPath to, int cacheSeconds) {
    final Completer<Void> completer = Futures.createCompleter();
    // If the key path resolves to null, upload's own check fails the future right away; progress
    // events are ignored.
    upload(NemoManagers.nemoFileService.getKeyPathFile(from), to, cacheSeconds, new DefaultFileTransferListener() {
      @Override
      public void onComplete() {
        completer.complete(null);
      }

      @Override
      public void onFailed(ErrorCode error) {
        // The message names the error code, e.g. "upload failed: TRANSFER_ERROR".
        completer.completeError(new IOException("upload failed: " + error));
      }
    });
    return completer.getFuture();
  }

  /**
   * Uploads the batch's files in order, then calls listener.onComplete; stops at the first
   * failure. Progress is broadcast for each message's asset key path, as for single transfers.
   */
  public void uploadKeyPaths(List<? extends IMediaMessage> messages, UploadBatch batch,
      final FileTransferListener listener) {
    // The LinkedHashSet drops repeated asset key paths, so two messages that share an asset
    // trigger one broadcast per event, in first-seen order; messages without an asset key path are
    // skipped.
    final Set<RemoteKeyPath> assets = new LinkedHashSet<RemoteKeyPath>();
    for (IMediaMessage message : messages) {
      if (message.getAssetRemoteKeyPath() != null) {
        assets.add(message.getAssetRemoteKeyPath());
      }
    }
    final List<Pair<LocalKeyPath, RemoteKeyPath>> uploads = new ArrayList<Pair<LocalKeyPath, RemoteKeyPath>>(batch.uploads);
    // Every event goes to the broadcast service for each asset first, then to the caller's
    // listener.
    uploadNext(uploads, 0, new FileTransferListener() {
      @Override
      public void onComplete() {
        for (RemoteKeyPath asset : assets) {
          NemoManagers.broadcastService.broadcastTransferComplete(asset);
        }
        listener.onComplete();
      }

      @Override
      public void onFailed(ErrorCode error) {
        for (RemoteKeyPath asset : assets) {
          NemoManagers.broadcastService.broadcastTransferFail(asset);
        }
        listener.onFailed(error);
      }

      @Override
      public void onProgress(int progress) {
        for (RemoteKeyPath asset : assets) {
          NemoManagers.broadcastService.broadcastTransferProgress(asset, progress);
        }
        listener.onProgress(progress);
      }
    });
  }

  private void uploadNext(final List<Pair<LocalKeyPath, RemoteKeyPath>> uploads, final int index,
      final FileTransferListener listener) {
    // Once the index passes the last pair the chain is done; an empty batch completes immediately
    // on the caller's thread, broadcasts included.
    if (index >= uploads.size()) {
      listener.onComplete();
      return;
    }
    Pair<LocalKeyPath, RemoteKeyPath> upload = uploads.get(index);
    // The next upload starts only from this one's onComplete, so the files go one at a time in
    // list order.
    upload(NemoManagers.nemoFileService.getKeyPathFile(upload.first), upload.second, 0, new FileTransferListener() {
      @Override
      public void onComplete() {
        uploadNext(uploads, index + 1, listener);
      }

      @Override
      public void onFailed(ErrorCode error) {
        // A failure ends the chain; the remaining pairs are never started.
        listener.onFailed(error);
      }

      @Override
      public void onProgress(int progress) {
        // Overall percent across the batch: with 4 files and the third (index 2) at 50%, (2 * 100
        // + 50) / 4 = 62 after integer division.
        listener.onProgress((index * 100 + progress) / uploads.size());
      }
    });
  }

  public void cancelDownload(RemoteKeyPath remoteKeyPath) {
    Intent intent = createIntent(FileTransferAction.CANCEL_DOWNLOAD);
    intent.putExtra(FileTransferAndroidService.FROM, remoteKeyPath);
    // A download cancel carries the remote key path under FROM and an upload cancel under TO, the
    // same extras the transfers themselves used.
    context.startService(intent);
  }

  public void cancelUpload(RemoteKeyPath remoteKeyPath) {
    Intent intent = createIntent(FileTransferAction.CANCEL_UPLOAD);
    intent.putExtra(FileTransferAndroidService.TO, remoteKeyPath);
    context.startService(intent);
  }

  /**
   * The file system path behind a file uri or a content uri with a data column.
   */
  public static Optional<String> getRealPathFromURI(Context context, Uri uri) {
    // A file uri needs no query; its path is the answer.
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return Optional.fromNullable(uri.getPath());
    }
    Cursor cursor;
    try {
      // Only the DATA column is asked for; a RuntimeException from the query, like a null cursor
      // below, gives absent instead of propagating.
      cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
    } catch (RuntimeException e) {
      return Optional.absent();
    }
    if (cursor == null) {
      return Optional.absent();
    }
    try {
      // Only the first row is read; an empty cursor or a null value gives absent, and the cursor
      // is closed on every path.
      return cursor.moveToFirst() ? Optional.fromNullable(cursor.getString(0)) : Optional.<String>absent();
    } finally {
      cursor.close();
    }
  }
}
