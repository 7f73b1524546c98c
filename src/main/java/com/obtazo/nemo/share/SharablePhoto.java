/*
 * Describes a picture chosen for sharing, with optional text and a secret flag, in a form that can
 * travel inside an Intent and later be sent to chat groups. createIntent stores the object under
 * its class name as the key, and exists and fromIntent read it back by the same key. share finds
 * the picture's rotation, records analytics and hands the picture to NemoManagers.chattingManager
 * as a secret or a normal picture message. Secret pictures taken with the camera are deleted after
 * sending.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.analytics.PictureParameters;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.chat.ImagePreviewActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.Files;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SharablePhoto implements Sharable, Serializable {

    private static final long serialVersionUID = 2924362911445424706L;

    public static boolean exists(Intent intent) {
        return intent.hasExtra(SharablePhoto.class.getName());
    }

    public static SharablePhoto fromIntent(Intent intent) {
        return (SharablePhoto) intent.getSerializableExtra(SharablePhoto.class.getName());
    }

    private static final String DIRECTORY_CAMERA = "Camera";

    private final PictureParameters pictureParameters;
    private final IAnalyticsService.ShareMediaVia via;
    private final String data;  // a uri in string
    private final String text;
    private final boolean secret;
    private final boolean camera;

    public SharablePhoto(Uri data, String text, boolean secret, boolean camera, IAnalyticsService.ShareMediaVia via, PictureParameters pictureParameters) {
        this.via = via;
        // android.net.Uri is not Serializable, so its string form is stored, and getData parses a
        // new Uri on each call.
        this.data = data.toString();
        this.text = text;
        this.secret = secret;
        this.camera = camera;
        this.pictureParameters = pictureParameters;
        // The constructor writes into the PictureParameters it receives: with_text is true when
        // the text has non-whitespace characters, and use_native_camera is set only for camera
        // pictures.
        pictureParameters.put(PictureParameters.Key.with_text, !StringUtils.isBlank(getText()));
        if (isCamera()) {
            pictureParameters.put(PictureParameters.Key.use_native_camera, true);
        }
    }

    public Intent createIntent() {
        Intent shareIntent = new Intent();
        shareIntent.putExtra(SharablePhoto.class.getName(), this);
        return shareIntent;
    }

    public Uri getData() {
        return Uri.parse(data);
    }

    public PictureParameters getPictureParameters() {
        return pictureParameters;
    }

    public String getText() {
        return text;
    }

    public boolean isCamera() {
        return camera;
    }

    public boolean isFromExternal() {
        return via == IAnalyticsService.ShareMediaVia.external_intent;
    }

    public boolean isSecret() {
        return secret;
    }

    @Override
    public boolean share(Context context, List<ChatGroup> chatGroups) {
        // Without a Uri nothing is sent and false is returned.
        if (getData() == null) {
            return false;
        }
        int rotateDegree = 0;
        // The lookup result is cast to PictureInfo; when it finds nothing, the rotation stays 0.
        PictureInfo pictureInfo = (PictureInfo) Medias.findMediaFilePath(context, getData());
        if (pictureInfo != null) {
            rotateDegree = pictureInfo.getRotateDegree();
        }
        Uri outputUri = getData();
        boolean result = false;
        if (isSecret()) {
            // Secret pictures are sent before the analytics call and normal pictures after it;
            // share returns whatever sendSecretPictureMessages or sendPictureMessages returns.
            result = NemoManagers.chattingManager.sendSecretPictureMessages(context, chatGroups, outputUri, rotateDegree, getText());
            if (isCamera()) {
                AnalyticsServices.getInstance().chattingSendSecretPictureMessage(
                        IAnalyticsService.ShareSecretPictureFrom.camera, chatGroups, via, pictureParameters, 1);
                // 相機拍的 secret 照片送出後就刪掉。
                File secretCameraFile = new File(outputUri.getPath());
                // The camera file is removed only after sendSecretPictureMessages has received its
                // Uri; deleteQuietly does not throw on failure, and the log line reports whether
                // the file is still there.
                FileUtils.deleteQuietly(secretCameraFile);
                ImagePreviewActivity.debugLogger.debug("delete secret from camera:" + outputUri.getPath() + " " + (Files.exists(secretCameraFile) ? "failed" : "successful"));
                // The gallery is rescanned only when the deleted file was under DCIM/Camera.
                intentRefreshGallery(outputUri);
            } else {
                AnalyticsServices.getInstance().chattingSendSecretPictureMessage(
                        IAnalyticsService.ShareSecretPictureFrom.gallery, chatGroups, via, pictureParameters, 1);
            }
        } else {
            if (isCamera()) {
                AnalyticsServices.getInstance().chattingSendCameraPictureMessage(chatGroups,
                        IAnalyticsService.ShareCameraPicFrom.normal, via, pictureParameters);
            } else {
                AnalyticsServices.getInstance().chattingSendPictureMessage(chatGroups, via, 1, pictureParameters);
            }
            result = NemoManagers.chattingManager.sendPictureMessages(context, chatGroups, outputUri, rotateDegree, getText());
        }
        return result;
    }

    @Override
    public String toString() {
        return "SharablePhoto [data=" + data + ", text=" + text + ", secret=" + secret + ", camera=" + camera + ", via=" + via + ", pictureParameters=" + pictureParameters + "]";
    }

    /**
     * a file in DCIM/Camera is added or deleted and the MediaScanner needs to
     * make an update.
     */
    private static void intentRefreshGallery(Uri outputFileUri) {
        // This is a substring match on the path: /storage/emulated/0/DCIM/Camera/a.jpg contains
        // DCIM/Camera and triggers broadcastScanGallery, while a path under Pictures does not.
        if (StringUtils.contains(outputFileUri.getPath(), Environment.DIRECTORY_DCIM + File.separator + DIRECTORY_CAMERA)) {
            NemoManagers.broadcastService.broadcastScanGallery();
        }
    }

}
