/*
 * Shows a dialog offering to send an SMS invitation to a contact, with the contact's name in the
 * message. On OK, a contact with more than one number gets a second list dialog for choosing the
 * number. Otherwise the first number is used directly. sendSms records the share in analytics
 * under the via string, then sends a text containing the user's username and an SMS-tracked
 * profile URL.
 */
package com.obtazo.nemo.friend.view;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Pair;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.android.provider.StrequentContactInfo;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class InviteFriendDialogs {
    public static void show(final Context context, final StrequentContactInfo contactInfo, final String via) {
        CustomAlertDialogBuilder.create(context).setTitle(R.string.invite_friend)
                .setMessage(
                        String.format(context.getString(R.string.send_sms_invitation_message), contactInfo.getName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A contact with exactly one number skips the picker and is sent to index
                        // 0.
                        if (contactInfo.getNumbers().size() > 1) {
                            CustomAlertDialogBuilder.create(context)
                                    .setItems(contactInfo.getNumberArray(), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the position of the tapped item in
                                            // getNumberArray, passed as the index into getNumbers.
                                            StrequentContactInfo info = contactInfo;
                                            sendSms(info, which);
                                        }

                                    }).show();
                        } else {
                            sendSms(contactInfo, 0);
                        }
                    }

                    private void sendSms(StrequentContactInfo contactInfo, int index) {
                        // The PendingIntent broadcasts "SMS_SENT_ACTION" with request code 0 and
                        // no flags, reporting the send result.
                        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_ACTION"), 0);

                        // The analytics event is recorded before the message is sent, so it is
                        // counted even if sending then fails.
                        AnalyticsServices.getInstance().shareAppBySms(via);

                        // Each entry of getNumbers is a Pair whose second element is cast to
                        // String and used as the destination number. No delivery-report intent is
                        // passed.
                        SmsManager.getDefault().sendTextMessage((String) ((Pair) contactInfo.getNumbers().get(index)).second, null,
                                String.format(context.getText(R.string.share_app_with_friend_sms_body).toString(),
                                        NemoManagers.pref.getUsername(), CubieProfileUrl.getUrl(CubieProfileUrl.TrackingKey.sms)),
                                sentPI, null);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
