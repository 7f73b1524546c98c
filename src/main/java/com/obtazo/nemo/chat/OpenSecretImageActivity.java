/*
 * Displays a self-destructing picture message passed in through CreateIntent. If the encrypted
 * file is already on disk it is rendered at once. Otherwise a download is started, and a broadcast
 * receiver registered while the activity is started follows transfer events for this message's
 * remote keys, updating the progress bar and rendering on completion. Rendering marks the secret
 * opened, decrypts its caption and image, and then deletes the message in a finally block. A
 * handler ticks once a second to refresh the countdown and closes the screen when the secret
 * leaves the OPENED state or the activity has stopped.
 */
package com.obtazo.nemo.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.model.MediaMessageTransferEvent;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.message.view.SecretCountDownView;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.TouchImageView;
import com.obtazo.nemo.widget.TransferProgressBar;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OpenSecretImageActivity extends BaseActivity {

    private final Logger logger = Logger.getInstance(OpenSecretImageActivity.class);

    private TouchImageView touchImageView;
    private TextView picMsgTextView;

    private EventBroadcastReceiver receiver;
    private SecretPictureMessage secretPictureMessage;
    private Handler handler;
    private SecretCountDownView secretCountDownView;

    private TransferProgressBar transferProgressBar;

    /**
     * Set in onStop and read by the countdown runnable, which finishes the activity on its next
     * tick once this is true.
     */
    private boolean activityStopped;

    /**
     * Builds the launch intent with the message as a serializable extra; getSecretPictureMessage
     * reads it back under the same key.
     */
    public static class CreateIntent extends Intent {

        private static final String PARAM_SECRET_PICTURE_MESSAGE = "secretPictureMessage";

        public static SecretPictureMessage getSecretPictureMessage(Intent intent) {
            return (SecretPictureMessage) intent.getSerializableExtra(PARAM_SECRET_PICTURE_MESSAGE);
        }

        public CreateIntent(Context packageContext, SecretPictureMessage secretPictureMessage) {
            // getEnclosingClass resolves to OpenSecretImageActivity, so the intent starts the
            // outer activity, not this Intent subclass.
            super(packageContext, CreateIntent.class.getEnclosingClass());
            putExtra(PARAM_SECRET_PICTURE_MESSAGE, secretPictureMessage);
        }

    }

    /**
     * Called from renderImage's finally block, so the message is deleted and the update broadcast
     * after every render attempt, including ones that fail or return early.
     */
    private void deleteSecretAndBroadcast() {
        NemoManagers.chattingManager.deleteMessage(secretPictureMessage);
        NemoManagers.broadcastService.broadcastSecretMessageUpdate();
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {

        handler = new Handler();

        setContentView(R.layout.activity_open_secret_image);
        getSupportActionBar().hide();

        secretCountDownView = (SecretCountDownView) findViewById(R.id.secretCountDownView);
        picMsgTextView = (TextView) findViewById(R.id.picMsgTextView);

        secretPictureMessage = CreateIntent.getSecretPictureMessage(getIntent());
        
        touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
        transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
        // Draws the bar from the message's current transfer state before any download event
        // arrives.
        transferProgressBar.update(secretPictureMessage);
        File mediaFile = secretPictureMessage.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
        if (Files.exists(mediaFile)) {
            renderImage();
        } else {
            // The image is rendered later by the receiver, when a COMPLETE event for one of this
            // message's key paths arrives.
            NemoManagers.chattingManager.downloadMedia(secretPictureMessage);
        }
    }

    @Override
    protected void onLoggedInStart() {
        // The null check prevents a second registration if start runs again without a stop; onStop
        // clears the field so the next start registers afresh.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT");
            receiver = new EventBroadcastReceiver();
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        activityStopped = true;
        if (receiver != null) {
            // Once unregistered, transfer events sent while the activity is stopped are not seen
            // here.
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }

    private class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT".equals(action))
                return;

            RemoteKeyPath remoteKeyPath = (RemoteKeyPath) intent
                    .getSerializableExtra("com.obtazo.nemo.chat.model.KEY_REMOTE_KEYPATH");
            MediaMessageTransferEvent event = (MediaMessageTransferEvent) (intent
                    .getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE"));

            // Transfers of other messages share this action, so only events whose remote key path
            // belongs to this message are handled.
            if (secretPictureMessage == null
                    || !secretPictureMessage.getAllRemoteKeyPaths().contains(remoteKeyPath))
                return;

            switch (event) {
                case PROGRESS:
                    int progressInPercent = intent.getIntExtra(
                            "com.obtazo.nemo.chat.model.KEY_PROGRESS", 0);
                    // Stores the percentage on the message itself so the progress bar can redraw
                    // from it.
                    secretPictureMessage.updateTransferAsTransfering(progressInPercent);
                    transferProgressBar.update(secretPictureMessage);
                    break;
                case FAIL:
                    NemoUIs.showToast(OpenSecretImageActivity.this, R.string.error_please_try_later);
                    break;
                case COMPLETE:
                    renderImage();
                    break;
                default:
                    break;
            }
        }

    }

    private void renderImage() {
        transferProgressBar.setVisibility(View.GONE);
        
        // Opening is delegated to the manager; the state check right after decides whether
        // anything is displayed.
        NemoManagers.chattingManager.openSecret(secretPictureMessage);

        try {
            // If opening did not leave the message OPENED, the screen closes without showing
            // anything, yet the finally block still deletes the message.
            if (!secretPictureMessage.isState(ISecret.State.OPENED)) {
                finish();
                return;
            }

            // below must be in try clause to make sure it eventually triggers deleteSecretAndBroadcast()
            try {
                // A caption decryption failure is reported and the image is still attempted,
                // because the two steps have separate catches.
                String text = secretPictureMessage.getDecryptedText();
                if (!StringUtils.isBlank(text)) {
                    picMsgTextView.setVisibility(View.VISIBLE);
                    picMsgTextView.setText(text);
                }
            } catch (GeneralSecurityException e) {
                NemoUIs.showToast(this, R.string.error_please_try_later);
                logger.error("decrypt secret picture text failed", e);
            }

            File mediaFile = secretPictureMessage.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
            if (!Files.exists(mediaFile)) {
                NemoUIs.showToast(this, R.string.error_please_try_later);
                logger.warn("secret picture file not found");
            } else {
                try {
                    byte[] bytes = FileUtils.readFileToByteArray(mediaFile);
                    byte[] decryptedBytes = SecretPictureMessage.decryptBitmap(bytes);
                    // decodeByteArray returns null for bytes it cannot decode, which is handled
                    // below with a toast instead of an exception.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.length);
                    if (bitmap != null) {
                        touchImageView.setImageBitmap(bitmap);
                        // The countdown starts only after an image has actually been shown.
                        startCountDown();
                    } else {
                        NemoUIs.showToast(this, R.string.error_please_try_later);
                        logger.warn("decode secret picture failed");
                    }
                } catch (GeneralSecurityException e) {
                    NemoUIs.showToast(this, R.string.error_please_try_later);
                    logger.error("decrypt secret picture failed", e);
                } catch (IOException e) {
                    NemoUIs.showToast(this, R.string.error_please_try_later);
                    logger.error("read secret picture failed", e);
                }
            }
        } finally {
            deleteSecretAndBroadcast();
        }
    }

    private void startCountDown() {
        secretCountDownView.setVisibility(View.VISIBLE);
        // Draws the remaining time immediately; the runnable then redraws it every 1000 ms.
        secretCountDownView.update(secretPictureMessage.timeToExpireInMilli());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Once onStop has run, the next tick finishes the activity instead of continuing
                // the countdown.
                if (activityStopped) {
                    finish();
                } else {
                    secretCountDownView.update(secretPictureMessage.timeToExpireInMilli());
                    // Reposting this same runnable keeps the one-second loop alive only while the
                    // secret stays OPENED; any other state ends the screen.
                    if (secretPictureMessage.isState(ISecret.State.OPENED)) {
                        handler.postDelayed(this, 1000L);
                    } else {
                        finish();
                    }
                }
            }

        }, 1000L);
    }

}
