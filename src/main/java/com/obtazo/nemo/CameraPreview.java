/*
 * Shows a Camera's live preview on a SurfaceView. The holder callbacks start the preview when the
 * surface is created and restart it when the surface changes, and the listener hears each start
 * that succeeds. After removeCamera, every later callback does nothing. The same surface can also
 * be handed to a MediaRecorder as its preview display.
 */
package com.obtazo.nemo;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obtazo.nemo.util.Logger;

import java.io.IOException;

/**
 * The surface that shows the camera's preview; it starts the preview once the surface exists and
 * lends the surface to a MediaRecorder.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  public interface OnPreviewStartedListener {
    void onPreviewStarted();
  }

  private static final Logger logger = Logger.getInstance(CameraPreview.class);

  /**
   * Null after removeCamera; both preview paths check it before touching the camera.
   */
  private Camera camera;

  private OnPreviewStartedListener onPreviewStartedListener;

  public CameraPreview(Activity activity, Camera camera) {
    super(activity);
    this.camera = camera;
    getHolder().addCallback(this);
  }

  public void setOnPreviewStartedListener(OnPreviewStartedListener onPreviewStartedListener) {
    this.onPreviewStartedListener = onPreviewStartedListener;
  }

  public void setMediaRecorderPreviewDisplay(MediaRecorder mediaRecorder) {
    mediaRecorder.setPreviewDisplay(getHolder().getSurface());
  }

  public void removeCamera() {
    camera = null;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    startPreview(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // A change without a camera or a surface is ignored. Otherwise the running preview is stopped
    // and started again on the new surface.
    if (camera != null && holder.getSurface() != null) {
      // stopPreview can throw a RuntimeException, for example when no preview is running yet. It
      // is swallowed so that the restart below still happens.
      try {
        camera.stopPreview();
      } catch (RuntimeException ignore) {
      }
      startPreview(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  private void startPreview(SurfaceHolder holder) {
    if (camera == null) {
      return;
    }
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
      if (onPreviewStartedListener != null) {
        onPreviewStartedListener.onPreviewStarted();
      }
    } catch (IOException e) {
      // A failed setPreviewDisplay is only logged, and the listener is not called.
      logger.debug(e.getMessage(), e);
    }
  }
}
