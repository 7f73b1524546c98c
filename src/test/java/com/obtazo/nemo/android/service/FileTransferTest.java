/*
 * Exercises the file transfer manager against storage through its Android service. transfer starts
 * an operation with a listener and waits until it completes or fails. It returns "complete" or
 * "failed " plus the error code, so each test compares the outcome as a string. One test sends a
 * temp file up and back down and compares the contents. The other shows an upload failing without
 * an account and the same upload succeeding after sign-up.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertEquals;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.FileTransferManager.DefaultFileTransferListener;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

  /**
   * start receives the listener and must pass it to the transfer it begins. The wait lasts until
   * one of the two callbacks fires.
   */
  private static String transfer(java.util.function.Consumer<FileTransferManager.FileTransferListener> start) throws Exception {
    AtomicReference<String> end = new AtomicReference<>();
    start.accept(new DefaultFileTransferListener() {
      @Override
      public void onComplete() {
        end.set("complete");
      }

      @Override
      public void onFailed(com.obtazo.nemo.storage.aws.DataTransferProgressListener.ErrorCode error) {
        end.set("failed " + error);
      }
    });
    Background.until(() -> end.get() != null);
    return end.get();
  }

  // A file goes up to storage through the transfer service and comes back down the same
  @Test
  public void uploadThenDownloadGivesTheSameFile() throws Exception {
    TestAccounts.signUp("Transfer");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    File original = NemoManagers.nemoFileService.getTempFile();
    FileUtils.writeStringToFile(original, "nemo transfer", "UTF-8");
    // A random key keeps runs from overwriting each other's remote objects.
    RemoteKeyPath remote = RemoteKeyPath.createDefaultRegionKeyPath("test/" + UUID.randomUUID());
    assertEquals("complete", transfer(l -> NemoManagers.fileTransferManager.uploadKeyPath(original, remote, l)));
    // The download goes to a fresh local key path, so the content read back can only come from the
    // download.
    ExternalLocalKeyPath local = new ExternalLocalKeyPath("cubie/temp/" + UUID.randomUUID());
    assertEquals("complete", transfer(l -> NemoManagers.fileTransferManager.downloadKeyPath(remote, local, l)));
    assertEquals("nemo transfer", FileUtils.readFileToString(NemoManagers.nemoFileService.getKeyPathFile(local), "UTF-8"));
  }

  // an upload that finds no account yet fails; the same upload goes through once signed up
  @Test
  public void uploadThatFailedWithoutAccountGoesThroughLater() throws Exception {
    AppServices.run(FileTransferAndroidService.class);
    File original = NemoManagers.nemoFileService.getTempFile();
    FileUtils.writeStringToFile(original, "nemo transfer", "UTF-8");
    RemoteKeyPath remote = RemoteKeyPath.createDefaultRegionKeyPath("test/" + UUID.randomUUID());
    // Without an account, the upload ends in onFailed with TRANSFER_ERROR.
    assertEquals("failed TRANSFER_ERROR", transfer(l -> NemoManagers.fileTransferManager.uploadKeyPath(original, remote, l)));
    TestAccounts.signUp("Transfer");
    // The chat service is started only after sign-up, before the retried upload.
    AppServices.run(ChattingAndroidService.class);
    assertEquals("complete", transfer(l -> NemoManagers.fileTransferManager.uploadKeyPath(original, remote, l)));
  }
}
