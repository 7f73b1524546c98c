/*
 * Callback receiving transfer progress as a fraction, then completion or a failure code.
 */
package com.obtazo.nemo.storage.aws;

public interface DataTransferProgressListener {

  enum ErrorCode {
    INVALID_TOKEN, TRANSFER_ERROR, NO_SUCH_KEY, UNKNOWN
  }

  void onComplete();

  void onDataTransfered(double rate);

  void onFailed(ErrorCode code);
}
