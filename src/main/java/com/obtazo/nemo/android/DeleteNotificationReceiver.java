/*
 * Receives the delete intent of a notification and, by the type name it carries, tells
 * NotifyManager to drop its state. Only the message-send-failed type is acted on; any other type
 * does nothing.
 */
package com.obtazo.nemo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;

/**
 * Told when the user swipes away a notification, so NotifyManager can forget what it showed.
 */
public class DeleteNotificationReceiver extends BroadcastReceiver {

    private static final String KEY_NOTIFICATION_TYPE = "com.obtazo.nemo.android.DeleteNotificationReceiver.TYPE";

    static Intent createIntent(Context context, NotifyManager.NotificationType type) {
        Intent intent = new Intent(context, DeleteNotificationReceiver.class);
        // The type travels as its name string and onReceive compares names, so an intent without
        // the extra does nothing.
        intent.putExtra(KEY_NOTIFICATION_TYPE, type.name());
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(KEY_NOTIFICATION_TYPE);
        if (NotifyManager.NotificationType.MSG_SEND_FAILED.name().equals(type)) {
            NemoManagers.notifyManager.cancelMessageSendFailedNotification();
        }
    }
}
