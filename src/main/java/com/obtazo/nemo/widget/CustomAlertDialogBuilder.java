package com.obtazo.nemo.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Makes the app's alert dialogs, in the device's light alert theme unless a theme is given.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

  private static final int DEFAULT_THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

  private CustomAlertDialogBuilder(Context context, int theme) {
    super(context, theme);
  }

  public static AlertDialog.Builder create(Context context) {
    return new CustomAlertDialogBuilder(context, DEFAULT_THEME);
  }

  public static AlertDialog.Builder create(Context context, int theme) {
    return new CustomAlertDialogBuilder(context, theme);
  }
}
