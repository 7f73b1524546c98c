/*
 * Receives payment status broadcasts and passes each one to the shared daemon. It reads the
 * billing status, user id, payment code and product name from the extras, and turns the product
 * name back into a FortumoProductName with decode. The status code then chooses which daemon
 * handler gets these three values.
 */
package com.obtazo.nemo.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.model.sticker.FortumoProductName;
import com.obtazo.nemo.util.Logger;

public class FortumoPaymentStatusReceiver extends BroadcastReceiver {

    private static final Logger logger = Logger.getInstance(FortumoPaymentStatusReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 when the key is missing, so a broadcast without a status is
        // routed to onNotSent.
        int billingStatus = extras.getInt("billing_status");
        String fortumoUserId = extras.getString("user_id");
        String fortumoPaymentCode = extras.getString("payment_code");
        FortumoProductName fortumoProductName = FortumoProductName.decode(extras.getString("product_name"));

        logger.info("receive fortumo message:" + extras);

        // billing status: 0 not sent, 1 pending, 2 billed, 3 failed, 4 use alternative method
        switch (billingStatus) {
            case 2:
                NemoManagers.fortumoDaemon.onBilled(fortumoProductName, fortumoUserId, fortumoPaymentCode);
                break;
            case 3:
                NemoManagers.fortumoDaemon.onFailed(fortumoProductName, fortumoUserId, fortumoPaymentCode);
                break;

            case 1:
                NemoManagers.fortumoDaemon.onPending(fortumoProductName, fortumoUserId, fortumoPaymentCode);
                break;

            case 0:
                NemoManagers.fortumoDaemon.onNotSent(fortumoProductName, fortumoUserId, fortumoPaymentCode);
                break;

            case 4:
                NemoManagers.fortumoDaemon.onUseAlternativeMethod(fortumoProductName, fortumoUserId, fortumoPaymentCode);
                break;

            // Any status code outside 0 to 4 is ignored, and no daemon handler is called for it.
            default:
                break;
        }

    }
}
