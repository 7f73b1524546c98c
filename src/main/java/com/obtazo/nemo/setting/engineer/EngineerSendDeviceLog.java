/*
 * Builds a send intent that attaches today's debug log from the app's external storage. The intent
 * is addressed to a fixed recipient with the file name as its subject, and it is started through
 * the fragment passed to the constructor.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Intent;
import android.net.Uri;

import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class EngineerSendDeviceLog extends EngineerRunnable {

    private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

    public EngineerSendDeviceLog(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
        super("寄出Device Log", "");
        this.helpSettingFragment = helpSettingFragment;
    }

    @Override
    public void run() {
        // The date comes from the device's current day in the default locale and follows the
        // prefix with no separator, so only the log named for today is attached.
        File file = DeviceExternalStorage.getInstance().getFile("debug_log" + (new SimpleDateFormat("yyyy_MM_dd")).format(new Date()) + ".txt");
        Uri uri = Uri.fromFile(file);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("application/zip");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"device-logs@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log:" + file.getName());

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        helpSettingFragment.startActivity(emailIntent);
    }
}
