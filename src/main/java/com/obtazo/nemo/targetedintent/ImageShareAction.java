package com.obtazo.nemo.targetedintent;

import android.content.Intent;

import com.obtazo.nemo.analytics.AnalyticsServices;

public class ImageShareAction extends ShareAction {

    public ImageShareAction(String trackingKey) {
        super(trackingKey);
    }

    @Override
    protected void decorate(Intent intent) {
        // setType clears the data set just above, so the image reaches the receiving app only
        // through EXTRA_STREAM.
        intent.setData(getMediaUri());
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, getMediaUri());
    }

    @Override
    protected void track() {
        AnalyticsServices.getInstance().shareImageWithOtherApps(trackingKey);
    }

}
