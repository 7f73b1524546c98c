/*
 * Hosts VideoRecordingFragment and reacts to its camera callbacks: a finished recording opens the
 * chat video preview, and an OK result is passed back with its data to this activity's caller
 * before it finishes.
 */
package com.obtazo.nemo.chat;

import android.app.Activity;
import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.main.VideoPreviewActivity;
import com.obtazo.nemo.share.SharableVideo;

public class VideoRecordingActivity extends SingleFragmentActivity implements VideoRecordingFragment.MainCameraCallback {

    public static final int REQUEST_PREVIEW = 1;
    
    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return VideoRecordingFragment.class;
    }

    @Override
    public void onCameraReady() {
    }

    @Override
    public void onVideoTaken(SharableVideo sharableVideo) {
        startActivityForResult(VideoPreviewActivity.fromChat(this, sharableVideo), REQUEST_PREVIEW);
    }

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked; any other result leaves the recorder open so the user can
        // record again.
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK,data);
            finish();
        }
    }

}
