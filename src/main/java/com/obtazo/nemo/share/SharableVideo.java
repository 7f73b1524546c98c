/*
 * Carries a video Uri and its camera details inside an Intent and sends the video to chat groups.
 * createIntent stores the object under its class name, and exists and fromIntent read it back by
 * that key. share records analytics and then calls sendVideoMessages with the chat groups and the
 * Uri.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.group.model.ChatGroup;

import java.io.Serializable;
import java.util.List;

public class SharableVideo implements Sharable, Serializable {

    private static final long serialVersionUID = 1838995500266241762L;

    public static boolean exists(Intent intent) {
        return intent.hasExtra(SharableVideo.class.getName());
    }

    public static SharableVideo fromIntent(Intent intent) {
        return (SharableVideo) intent.getSerializableExtra(SharableVideo.class.getName());
    }

    private final String data;  // a uri in string
    private final boolean camera;
    private final long duration;
    private final IAnalyticsService.CameraFacing facing;

    public SharableVideo(Uri data, boolean camera, long duration, IAnalyticsService.CameraFacing facing) {
        // The Uri is kept as a string because Uri is not Serializable; getData parses it again on
        // each call.
        this.data = data.toString();
        this.camera = camera;
        this.duration = duration;
        this.facing = facing;
    }
    public Intent createIntent() {
        Intent shareIntent = new Intent();
        shareIntent.putExtra(SharableVideo.class.getName(), this);
        return shareIntent;
    }

    public Uri getData() {
        return Uri.parse(data);
    }
    public long getDuration() {
        return duration;
    }
    public IAnalyticsService.CameraFacing getFacing() {
        return facing;
    }
    public boolean isCamera() {
        return camera;
    }

    @Override
    public boolean share(Context context, List<ChatGroup> chatGroups) {
        if (getData() == null) {
            return false;
        }
        boolean result = false;


        final IAnalyticsService.ShareMediaVia analyticsSource;
        // The analytics source depends on the calling Context: chat when share is called with a
        // ChattingActivity, and main for any other Context.
        if (context instanceof ChattingActivity) {
            analyticsSource = IAnalyticsService.ShareMediaVia.chat;
        } else {
            analyticsSource = IAnalyticsService.ShareMediaVia.main;
        }
        // Camera videos report the camera facing and duration; other videos report only the source
        // and a count of 1.
        if (camera) {
            AnalyticsServices.getInstance().chattingSendCameraVideoMessage(chatGroups, analyticsSource, getFacing(), duration);
        } else {
            AnalyticsServices.getInstance().chattingSendVideoMessage(chatGroups, analyticsSource, 1);
        }

        // Sending comes after analytics is recorded, so the analytics event is logged even when
        // sending returns false.
        result = NemoManagers.chattingManager.sendVideoMessages(chatGroups, getData());
        return result;
    }

    @Override
    public String toString() {
        return "SharableVideo [data=" + data + ", camera=" + camera + ", duration=" + duration + ", facing=" + facing + "]";
    }

}
