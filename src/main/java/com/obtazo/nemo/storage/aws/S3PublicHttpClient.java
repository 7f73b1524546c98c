/*
 * Fetches a URL with a plain GET and saves the body to a file, then reports the outcome to a
 * listener. download queues work on one background thread, so requests run one at a time in the
 * order they were submitted. downloadNow does the blocking fetch and the temporary-file swap, and
 * returns only true or false.
 */
package com.obtazo.nemo.storage.aws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * Downloads public URLs anonymously on a background thread. The file is written to
 * "&lt;target&gt;.tmp" and renamed when complete, so the target never holds a partial body.
 */
public class S3PublicHttpClient {

  public interface DownloadResultListener {
    void onComplete();

    void onFailed();
  }

  private static final int TIMEOUT_MS = 20000;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public void download(final String url, final File target, final DownloadResultListener listener) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The listener is called on the background thread, not on the caller's thread. A null
        // target goes straight to onFailed.
        if (target != null && downloadNow(url, target)) {
          listener.onComplete();
        } else {
          listener.onFailed();
        }
      }
    });
  }

  private static boolean downloadNow(String url, File target) {
    File tmp = new File(target.getAbsolutePath() + ".tmp");
    HttpURLConnection connection = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // Any status other than 200 counts as a failure, so a 204 or 206 body is never saved.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      tmp.getParentFile().mkdirs();
      in = connection.getInputStream();
      out = new FileOutputStream(tmp);
      IOUtils.copy(in, out);
      // Closing here flushes the body before its length is checked. Setting out to null stops the
      // finally block from closing it a second time.
      out.close();
      out = null;
      // An empty body fails. An existing target is deleted before the rename; if that delete
      // fails, the old file stays and the result is false.
      return tmp.length() > 0 && (!target.exists() || target.delete()) && tmp.renameTo(target);
    } catch (IOException e) {
      return false;
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
      // After a successful rename the tmp file no longer exists, so this only removes partial or
      // rejected bodies.
      tmp.delete();
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
