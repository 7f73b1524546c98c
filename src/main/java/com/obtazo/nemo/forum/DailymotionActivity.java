/*
 * Full-screen activity that plays one video in the Dailymotion web player view, started by an
 * intent from CreateIntent.of that carries the video id. onCreate sizes the player to a third of
 * the screen height, centres it and loads it with autoplay. Tapping anywhere on the root layout
 * goes through onBackPressed, which passes back handling to the player. Pause and resume are
 * passed on to the player view so that playback follows the activity lifecycle.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dailymotion.sdk.player.DMWebVideoView;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

public class DailymotionActivity extends AppCompatActivity {
    /**
     * CreateIntent.of and onCreate must use this same extra key, or the id arrives as null.
     */
    private static String DAILYMOTION_ID = "dailymotion_id";
    private DMWebVideoView mVideoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailymotion);
        String dailymotionId = getIntent().getStringExtra(DAILYMOTION_ID);
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activityRoot);
        rootLayout.setOnClickListener(v -> {
            onBackPressed();
        });
        mVideoView = (DMWebVideoView) findViewById(R.id.dmWebVideoView);
        // Width fills the parent and height is a third of the screen height, using integer
        // division; for example, a screen height of 1920 gives 640.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                NemoUIs.getScreenHeight(this) / 3);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoView.setLayoutParams(layoutParams);
        mVideoView.setRootViewGroup(rootLayout);
        mVideoView.setBaseUrl(DMWebVideoView.DEFAULT_PLAYER_URL);
        mVideoView.setVideoId(dailymotionId);
        mVideoView.setAutoPlay(true);
        mVideoView.load();
    }

    @Override
    public void onBackPressed() {
        // super is not called here, so whether the activity closes depends on handleBackPress.
        mVideoView.handleBackPress(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On releases below API 11 the player view gets no pause or resume call.
        if (Build.VERSION.SDK_INT >= 11) {
            // activity's onPause
            mVideoView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 11) {
            // activity's onResume
            mVideoView.onResume();
        }
    }

    public static class CreateIntent {
        public static Intent of(Context context, String dailymotionId) {
            Intent intent = new Intent(context, DailymotionActivity.class);
            intent.putExtra(DAILYMOTION_ID, dailymotionId);
            return intent;
        }
    }
}
