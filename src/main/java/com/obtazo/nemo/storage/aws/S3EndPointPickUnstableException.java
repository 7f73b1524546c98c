/*
 * Checked exception with a fixed message about too many failed downloads.
 */
package com.obtazo.nemo.storage.aws;

public class S3EndPointPickUnstableException extends Exception {

  private static final long serialVersionUID = -5377235325900616046L;

  public S3EndPointPickUnstableException() {
    super("too many download failed");
  }
}
