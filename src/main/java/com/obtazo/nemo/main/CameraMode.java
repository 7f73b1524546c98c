/*
 * Plain holder for camera settings: a flash mode string, a camera id, and video and secret mode
 * flags, all public and changeable after construction.
 */
package com.obtazo.nemo.main;

public class CameraMode {

    public CameraMode(String flashMode, int cameraId, boolean isVideoMode, boolean isSecretMode) {
        this.flashMode = flashMode;
        this.cameraId = cameraId;
        this.isVideoMode = isVideoMode;
        this.isSecretMode = isSecretMode;
    }

    public String flashMode;
    public int cameraId;
    public boolean isVideoMode;
    public boolean isSecretMode;
}
