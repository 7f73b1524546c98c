/*
 * Runs blocking S3 downloads and uploads through one shared instance and reports progress and
 * outcome to a DataTransferProgressListener instead of throwing. Each call first puts the caller's
 * credentials into a per-thread provider, then goes through the multi-region client. Running
 * transfers are tracked in two concurrent lists. abortDownload and abortUpload remove a path, and
 * the transfer notices this on its next chunk or progress event and fails. S3 error codes map to
 * listener error codes. A clock-skew error that carries the server's time updates ServerTime and
 * retries the call once.
 */
package com.obtazo.nemo.storage.aws;

import android.webkit.MimeTypeMap;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.S3Object;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.util.DebugReporter;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class NemoS3Service {

  /**
   * Error codes S3 returns through AmazonS3Exception.getErrorCode(), matched in download and
   * upload.
   */
  private static final String AWS_ERROR_EXPIRED_TOKEN = "ExpiredToken";
  private static final String AWS_ERROR_REQUEST_TIME_TOO_SKEWED = "RequestTimeTooSkewed";
  private static final String AWS_ERROR_NO_SUCH_KEY = "NoSuchKey";

  /**
   * The Z pattern letter takes a numeric zone such as +0000, which is why updateClientServerTime
   * rewrites a literal Z.
   */
  private static final String AWS_SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

  private final static Logger logger = Logger.getInstance(NemoS3Service.class);

  /**
   * Built eagerly with the private constructor, so the shared instance resolves content types
   * through Android's MimeTypeMap.
   */
  private static NemoS3Service instance = new NemoS3Service();

  static Logger debugLogger = Logger.getInstance(NemoS3Service.class);

  public static NemoS3Service getInstance() {
    return instance;
  }

  /**
   * An abort removes the path, and the running loop or progress callback checks contains() to
   * stop. Copy-on-write lists let abort calls from other threads run without locking. remove drops
   * one matching entry.
   */
  private final CopyOnWriteArrayList<RemoteKeyPath> uploadingList = new CopyOnWriteArrayList<RemoteKeyPath>();
  private final CopyOnWriteArrayList<RemoteKeyPath> downloadingList = new CopyOnWriteArrayList<RemoteKeyPath>();
  /**
   * Each public call swaps in its own credentials just before its request, and the swap applies to
   * every endpoint client for requests made on the calling thread.
   */
  private final NemoAWSCredentialsProvider credentialsProvider = new NemoAWSCredentialsProvider();

  private final IMultiRegionAwsClient amazonS3Client;

  /**
   * Package-private so a different content-type resolver can be supplied; the shared instance
   * comes from the private constructor below.
   */
  NemoS3Service(boolean useProxy, IContentTypeResolver contentTypeResolver) {
    amazonS3Client = new MultiRegionAwsClientImpl(credentialsProvider, contentTypeResolver);
  }

  private NemoS3Service() {
    this(Constants.SERVER_TYPE != ServerType.PRODUCTION, new IContentTypeResolver() {
      @Override
      public String resolve(String path) {
        String ext = FilenameUtils.getExtension(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      }
    });
  }

  /**
   * Hands out whatever credentials the current thread last swapped in; a thread that never swapped
   * gets null.
   */
  private static class NemoAWSCredentialsProvider implements AWSCredentialsProvider {
    private final ThreadLocal<AWSCredentials> awsCredentials = new ThreadLocal<AWSCredentials>();

    @Override
    public AWSCredentials getCredentials() {
      return awsCredentials.get();
    }

    @Override
    public void refresh() {

    }

    public void swap(AWSCredentials awsCredentials) {
      this.awsCredentials.set(awsCredentials);
    }
  }

  /**
   * Only signals the abort: the transfer stops at its next read chunk and reports TRANSFER_ERROR.
   * It has no effect if the path isn't running.
   */
  public void abortDownload(RemoteKeyPath remoteKeyPath) {
    downloadingList.remove(remoteKeyPath);
  }

  public void abortUpload(RemoteKeyPath remoteKeyPath) {
    uploadingList.remove(remoteKeyPath);
  }

  /**
   * Failures propagate to the caller; no listener is involved.
   */
  public void delete(RemoteKeyPath deletePath, AWSCredentials credentials) {
    credentialsProvider.swap(credentials);
    amazonS3Client.deleteObject(deletePath);
  }

  public void download(final RemoteKeyPath targetPath, final File targetFile, final DataTransferProgressListener listener,
      final AWSCredentials credentials) {
    download(targetPath, targetFile, listener, credentials, true);
  }

  /**
   * Streams the object into targetFile plus ".tmp" and renames it only after the whole body is
   * read, so a partial body lands only in the .tmp file. retryableWhenTimeSkew is true from the
   * short overload and false on the single retry.
   */
  public void download(final RemoteKeyPath targetPath, final File targetFile, final DataTransferProgressListener listener,
      final AWSCredentials credentials, boolean retryableWhenTimeSkew) {
    debugLogger.debug("download: " + targetPath + " => " + targetFile.getAbsolutePath());
    credentialsProvider.swap(credentials);
    // Registered before the request, so an abort issued while getObject connects is seen at the
    // first chunk.
    downloadingList.add(targetPath);
    int bufferSize = 10240;
    byte[] bytes = new byte[bufferSize];
    int n = 0;
    int sum = 0;
    InputStream in = null;
    OutputStream out = null;
    File tmpFile = null;
    try {
      tmpFile = new File(targetFile.getAbsolutePath() + ".tmp");
      tmpFile.getParentFile().mkdirs();

      S3Object s3Object = amazonS3Client.getObject(targetPath);
      long totalBytes = s3Object.getObjectMetadata().getContentLength();

      in = s3Object.getObjectContent();
      out = new FileOutputStream(tmpFile);
      double lastNotifyRate = 0;
      long lastNotifyTime = System.currentTimeMillis();
      // The abort check comes before the write, so an aborted chunk is not written.
      while ((n = in.read(bytes)) != -1) {
        if (!downloadingList.contains(targetPath)) {
          throw new AmazonClientException("aborted:" + targetPath);
        }

        sum += n;
        // Fraction of contentLength read so far, e.g. 35000 of 100000 bytes gives 0.35.
        double rate = (double) sum / totalBytes;
        long now = System.currentTimeMillis();

        // Throttles callbacks: a notice after each further 0.3 of the object, or when more than a
        // second has passed since the last one. read() may return fewer than 10240 bytes, so the
        // step sizes vary.
        if (rate - lastNotifyRate >= 0.3 || now - lastNotifyTime > 1000) {
          lastNotifyRate = rate;
          lastNotifyTime = now;
          listener.onDataTransfered(rate);
        }
        out.write(bytes, 0, n);
      }
      // Closed here before the rename; the finally block's second close then does nothing more.
      out.flush();
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
      targetFile.getParentFile().mkdirs();
      // renameTo reports failure by returning false, which becomes an IOException so the listener
      // gets TRANSFER_ERROR.
      if (!tmpFile.renameTo(targetFile)) {
        throw new IOException("rename tmp file " + tmpFile.getName() + " to " + targetFile.getAbsolutePath() + " failed");
      }
      listener.onComplete();
    } catch (AmazonS3Exception e) {
      String errorCode = e.getErrorCode();
      if (AWS_ERROR_NO_SUCH_KEY.equals(errorCode)) {
        listener.onFailed(DataTransferProgressListener.ErrorCode.NO_SUCH_KEY);
      } else if (AWS_ERROR_EXPIRED_TOKEN.equals(errorCode)) {
        listener.onFailed(DataTransferProgressListener.ErrorCode.INVALID_TOKEN);
      } else if (AWS_ERROR_REQUEST_TIME_TOO_SKEWED.equals(errorCode) && errorXmlElement(e, "ServerTime") != null
          && retryableWhenTimeSkew) {
        try {
          // The nested call reports to the same listener and clears its own list entry and .tmp
          // file.
          updateClientServerTime(errorXmlElement(e, "ServerTime"));
          download(targetPath, targetFile, listener, credentials, false); // retry once after updating server time.
        } catch (ParseException pe) {
          reportError("NemoS3Service#download AS3Exception", e, targetPath.toString(), credentials);
          listener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR);
        }
      } else {
        listener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR);
      }
    } catch (Exception e) {
      listener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
      // Deletes a partial .tmp after a failure; after a successful rename the .tmp name no longer
      // exists and the delete does nothing.
      if (tmpFile != null) {
        tmpFile.delete();
      }
      downloadingList.remove(targetPath);
    }
  }

  /**
   * Best-effort debug report of the skew details. Any exception while building or sending it is
   * swallowed, so the caller still reaches its onFailed call.
   */
  private void reportError(String title, AmazonS3Exception e, String key, AWSCredentials credentials) {
    try {
      Map<String, String> data = new HashMap<String, String>();
      data.put("errorCode", e.getErrorCode());
      data.put("key", key);
      data.put("currentTime", System.currentTimeMillis() + "");
      data.put("serverTime", ServerTime.getInstance().toString());
      data.put("aws-requestTime", errorXmlElement(e, "RequestTime"));
      data.put("aws-serverTime", errorXmlElement(e, "ServerTime"));
      DebugReporter.getInstance().debug(title + "debugV4", data);
      DebugReporter.getInstance().exception(title, e);
    } catch (Exception e2) {
      // ignore it!
    }
  }

  /**
   * The text of an element of the S3 error XML (e.g. ServerTime), or null.
   */
  private static String errorXmlElement(AmazonS3Exception e, String name) {
    String xml = e.getErrorResponseXml();
    int start = xml == null ? -1 : xml.indexOf("<" + name + ">");
    int end = start < 0 ? -1 : xml.indexOf("</" + name + ">", start);
    // Example: for "<ServerTime>X</ServerTime>" and name ServerTime, start points at the opening
    // "<", and start + 10 + 2 skips the opening tag, leaving X. Returns null when there is no XML
    // or either tag is missing.
    return end < 0 ? null : xml.substring(start + name.length() + 2, end);
  }

  /**
   * Parses the S3 time and hands its epoch milliseconds to ServerTime before the retry.
   */
  private void updateClientServerTime(String serverTime) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(AWS_SERVER_TIME_FORMAT, Locale.US);
    // A trailing Z for UTC becomes +0000 because the pattern's Z letter expects a numeric offset.
    String normalizedServerTime = serverTime.replace("Z", "+0000");
    Date serverTimeFromAws = sdf.parse(normalizedServerTime);

    ServerTime.getInstance().setFrameReceiveTime(serverTimeFromAws.getTime());
  }

  public void upload(final RemoteKeyPath newPath, final File file, final int cacheSeconds,
      final DataTransferProgressListener listener, AWSCredentials credentials) {
    upload(newPath, file, cacheSeconds, listener, credentials, true);
  }

  /**
   * Single blocking request; onComplete fires after putObject returns. Unlike download there is no
   * temp file and NO_SUCH_KEY gets no separate code.
   */
  public void upload(final RemoteKeyPath newPath, final File file, final int cacheSeconds,
      final DataTransferProgressListener listener, AWSCredentials credentials, boolean retryableWhenTimeSkew) {
    credentialsProvider.swap(credentials);

    uploadingList.add(newPath);
    try {
      // Read once before the request and used as the denominator of the progress fraction.
      final long totalBytes = file.length();
      amazonS3Client.putObject(newPath, file, cacheSeconds, new ProgressListener() {
        private long sum = 0;
        private double lastNotifyRate = 0;
        private long lastNotifyTime = System.currentTimeMillis();

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
          // Throws once the path was aborted; if the exception reaches this method's catch, it is
          // reported as TRANSFER_ERROR.
          if (!uploadingList.contains(newPath)) {
            throw new AmazonClientException("aborted");
          }

          // getBytesTransfered is the increment carried by one event, summed here into a running
          // total.
          sum += progressEvent.getBytesTransfered();
          double rate = (double) sum / totalBytes;
          long now = System.currentTimeMillis();

          // Same throttle as download: a notice per further 0.3 of the file, or after more than a
          // second.
          if (rate - lastNotifyRate >= 0.3 || now - lastNotifyTime > 1000) {
            lastNotifyRate = rate;
            lastNotifyTime = now;
            listener.onDataTransfered(rate);
          }
        }
      });
      listener.onComplete();
    } catch (AmazonS3Exception e) {
      String errorCode = e.getErrorCode();
      if (AWS_ERROR_EXPIRED_TOKEN.equals(errorCode)) {
        listener.onFailed(DataTransferProgressListener.ErrorCode.INVALID_TOKEN);
        logger.debug("AWS_ERROR_EXPIRED_TOKEN");
      } else if (AWS_ERROR_REQUEST_TIME_TOO_SKEWED.equals(errorCode) && errorXmlElement(e, "ServerTime") != null && retryableWhenTimeSkew) {
        try {
          updateClientServerTime(errorXmlElement(e, "ServerTime"));
          upload(newPath, file, cacheSeconds, listener, credentials, false); // retry once after updating server time.
        } catch (ParseException pe) {
          reportError("NemoS3Service#upload AS3Exception", e, newPath.toString(), credentials);
          listener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR);
        }
      } else {
        listener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR);
      }
    } catch (Exception e) {
      listener.onFailed(DataTransferProgressListener.ErrorCode.TRANSFER_ERROR);
    } finally {
      uploadingList.remove(newPath);
    }
  }
}
