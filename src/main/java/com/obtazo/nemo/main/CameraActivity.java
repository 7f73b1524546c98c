/*
 * Hosts the camera fragment full-screen and routes each photo, video or gallery pick to a preview
 * screen chosen by how this activity was started. The intent extras set by createIntent or
 * createIntentFromMain decide the mode, and every callback checks isFromMain before building the
 * matching preview intent. Previews are launched for result, and an OK result is handed back to
 * this activity's caller before the camera closes. The fragment is started on resume and again
 * when the camera reports ready, and it is stopped on pause before the superclass runs.
 */
package com.obtazo.nemo.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.chat.ImagePreviewActivity;
import com.obtazo.nemo.share.SharableVideo;

public class CameraActivity extends SingleFragmentActivity implements MainCameraView.MainCameraCallback {

    /**
     * Every preview is launched with this one code, and onLoggedInActivityResult switches on
     * resultCode alone, so the value is never inspected.
     */
    private static final int DUMMY_REQUEST_CODE = 1;

    private static final String KEY_CHAT_GROUP_TITLE = "KEY_CHAT_GROUP_TITLE";
    private static final String KEY_IS_SECRET = "KEY_IS_SECRET";
    private static final String KEY_IS_FROM_MAIN = "KEY_IS_FROM_MAIN";
    
    /**
     * Chat entry leaves KEY_IS_FROM_MAIN unset, so isFromMain reads false and the title and secret
     * flag are forwarded to the preview screens.
     */
    public static Intent createIntent(Context context, String chatGroupTitle, boolean isSecret) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(KEY_CHAT_GROUP_TITLE, chatGroupTitle);
        intent.putExtra(KEY_IS_SECRET, isSecret);
        return intent;
    }

    /**
     * Main entry sets only the flag, so getChatGroupTitle would return null and isSecret false,
     * but those are read only on the chat branches.
     */
    public static Intent createIntentFromMain(Context context) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(KEY_IS_FROM_MAIN, true);
        return intent;
    }

    private static String getChatGroupTitle(Intent intent) {
        return intent.getStringExtra(KEY_CHAT_GROUP_TITLE);
    }
    
    private static boolean isSecret(Intent intent) {
        return intent.getBooleanExtra(KEY_IS_SECRET, false);
    }

    private static boolean isFromMain(Intent intent) {
        return intent.getBooleanExtra(KEY_IS_FROM_MAIN, false);
    }
    
    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return MainCameraView.class;
    }

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onLoggedInActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK passes the preview's data back to whoever opened the camera and closes
        // it; a cancelled preview leaves the camera open for another shot.
        switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean hasImageLoader() {
        return false;
    }
    
    @Override
    protected BaseFragmentActivity.ActionBarStyle getActionBarStyle() {
        return BaseFragmentActivity.ActionBarStyle.NO;
    }

    @Override
    protected void onLoggedInResume() {
        // onCameraReady calls start as well, so start can run more than once for a single resume.
        MainCameraView fragment = (MainCameraView)getFragmentInstance();
        fragment.start();
    }
    
    @Override
    public final void onPause() {
        // The camera is stopped before super.onPause, and the method is final so subclasses cannot
        // skip this step.
        MainCameraView fragment = (MainCameraView)getFragmentInstance();
        fragment.stop();
        super.onPause();
    }

    @Override
    public void onCameraReady() {
        MainCameraView fragment = (MainCameraView) getFragmentInstance();
        fragment.start();
    }

    @Override
    public void onGalleryButtonClicked() {
        if(isFromMain(getIntent())) {
            // The false and true arguments are fixed for the main entry; their meaning lies in
            // ImagePreviewActivity.CreateIntent.
            Intent intent = ImagePreviewActivity.CreateIntent.fromMain(this, false, true);
            startActivityForResult(intent, DUMMY_REQUEST_CODE);
        }
        else {
            Intent intent = ImagePreviewActivity.CreateIntent.fromChatCamera(this, isSecret(getIntent()), getChatGroupTitle(getIntent()));
            startActivityForResult(intent, DUMMY_REQUEST_CODE);
        }
    }

    @Override
    public void onPictureTaken(Uri photoUri, boolean isUsingFrontFacingCamera) {
        // Both branches pass the photo URI and the front-camera flag, and only the chat branch
        // adds the secret flag and group title.
        if(isFromMain(getIntent())) {
            Intent intent = ImagePreviewActivity.CreateIntent.fromMainWithData(this, isUsingFrontFacingCamera, photoUri);
            startActivityForResult(intent, DUMMY_REQUEST_CODE);
        }
        else {
            Intent intent = ImagePreviewActivity.CreateIntent.fromChatWithData(this, isSecret(getIntent()), isUsingFrontFacingCamera, photoUri, getChatGroupTitle(getIntent()));
            startActivityForResult(intent, DUMMY_REQUEST_CODE);
        }
    }

    @Override
    public void onVideoTaken(SharableVideo sharableVideo) {
        if(isFromMain(getIntent())) {
            Intent intent = VideoPreviewActivity.fromMain(this, sharableVideo);
            startActivityForResult(intent, DUMMY_REQUEST_CODE);
        }
        else {
            // Unlike photos, the chat video preview gets neither the group title nor the secret
            // flag.
            Intent intent = VideoPreviewActivity.fromChat(this, sharableVideo);
            startActivityForResult(intent, DUMMY_REQUEST_CODE);
        }
    }
}
