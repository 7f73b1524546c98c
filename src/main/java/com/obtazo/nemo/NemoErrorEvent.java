package com.obtazo.nemo;

/**
 * A login failure that ends the session; broadcast as "com.obtazo.nemo.NEMO_EVENT" and shown as a
 * blocking dialog by the foreground activity.
 */
public enum NemoErrorEvent {
  LOGIN_ERROR_NEED_UPDATE(R.string.need_update_dialog_title, R.string.need_update_dialog_message),
  LOGIN_ERROR_NEED_REINSTALL(R.string.need_reinstall_dialog_title, R.string.need_reinstall_dialog_message);

  private final int dialogTitleId;
  private final int dialogMessageId;

  NemoErrorEvent(int dialogTitleId, int dialogMessageId) {
    this.dialogTitleId = dialogTitleId;
    this.dialogMessageId = dialogMessageId;
  }

  public int getDialogTitleId() {
    return dialogTitleId;
  }

  public int getDialogMessageId() {
    return dialogMessageId;
  }
}
