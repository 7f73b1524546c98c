package com.obtazo.nemo.util;

import android.content.Intent;

import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.util.urlimage.UrlFileTransferEvent;
import com.obtazo.nemo.util.urlimage.UrlFileType;

/**
 * Tests the in-app broadcasts that BroadcastManager sends for file transfers.
 */
public final class BroadcastEventMatcher {

  private static final String KEY_EVENT_CODE = "com.obtazo.nemo.KEY_EVENT_CODE";
  private static final String URL_FILE_ACTION = "com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME";
  private static final String URL_FILE_TYPE = "com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.TYPE";

  private BroadcastEventMatcher() {
  }

  /**
   * True for a completed download of a URL file of one of the given types.
   */
  public static boolean matchUrlFileTransferCompleteEvent(Intent intent, UrlFileType... types) {
    if (!URL_FILE_ACTION.equals(intent.getAction())
        || intent.getSerializableExtra(KEY_EVENT_CODE) != UrlFileTransferEvent.COMPLETE) {
      return false;
    }
    String type = intent.getStringExtra(URL_FILE_TYPE);
    for (UrlFileType each : types) {
      if (each.name().equals(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for any transfer event of an extra file of the given type.
   */
  public static boolean matchExtraFileTransferEvent(Intent intent, ExtraFileType type) {
    return ExtraFileTransferEvent.ACTION_NAME.equals(intent.getAction())
        && type.name().equals(intent.getStringExtra(ExtraFileTransferEvent.EXTRA_FILE_TYPE));
  }

  public static boolean matchExtraFileTransferEvent(Intent intent, ExtraFileType type, ExtraFileTransferEvent event) {
    return matchExtraFileTransferEvent(intent, type) && intent.getSerializableExtra(KEY_EVENT_CODE) == event;
  }
}
