package com.obtazo.nemo.targetedintent;

import android.content.Intent;

import com.obtazo.nemo.analytics.AnalyticsServices;

public class VideoShareAction extends ShareAction {

    public VideoShareAction(String trackingKey) {
        super(trackingKey);
    }

    @Override
    protected void decorate(Intent intent) {
        intent.setData(getMediaUri());
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, getMediaUri());
        // setType clears the data set above, so EXTRA_STREAM carries the video, and EXTRA_TEXT
        // adds the accompanying text.
        intent.putExtra(Intent.EXTRA_TEXT, getText());
    }

    @Override
    protected void track() {
        AnalyticsServices.getInstance().shareVideoWithOtherApps(trackingKey);
    }

}
