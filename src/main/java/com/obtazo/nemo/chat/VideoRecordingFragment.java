/*
 * Records short video clips with the device camera and hands each finished file to the hosting
 * activity. onResume calls start, which reads the saved camera mode, opens the camera, sizes the
 * preview, attaches a CameraPreview to the container and enables the orientation listener. onPause
 * calls stop, which saves the mode back and releases the recorder and the camera. The record
 * button switches between prepareVideoRecorder plus MediaRecorder.start and stopRecording, while a
 * 50 ms Handler loop drives the progress bar. The orientation listener keeps the rotation field
 * current; it sets the camera's rotation parameter and becomes the recorder's orientation hint.
 */
package com.obtazo.nemo.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.CameraPreview;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.camera.model.CameraManager;
import com.obtazo.nemo.main.CameraMode;
import com.obtazo.nemo.share.SharableVideo;
import com.obtazo.nemo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The host activity must implement MainCameraCallback, because onCreateView and stopRecording cast
 * getActivity() to it without a check.
 */
public class VideoRecordingFragment extends BaseFragment {
    public static Logger debugLogger = Logger.getInstance(VideoRecordingFragment.class);

    /**
     * onCameraReady fires at the end of onCreateView; onVideoTaken fires once per completed
     * recording with the temp video file's Uri.
     */
    public static interface MainCameraCallback extends BaseFragmentCallback {
        void onCameraReady();
        void onVideoTaken(SharableVideo video);
    }

    /**
     * Gives BaseFragment the callback type that the host activity is expected to implement.
     */
    protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
        return MainCameraCallback.class;
    }

    /**
     * Bit rates are in bits per second (96*1024 = 98304 for audio, 730*1024 = 747520 for video)
     * and replace the values of the chosen CamcorderProfile.
     */
    private static final int AUDIO_BITRATE = 96*1024;
    private static final int VIDEO_BITRATE = 730*1024;
    /** maximum duration of recorded video in ms */
    private static final int MAX_DURATION_MS = 10000;
    /** minimum duration of recorded video in ms */
    private static final int MIN_VIDEO_DURATION = 2000;
    /**
     * Non-null only between a successful start and the following stop; most methods either check
     * it or are reached only while it is open.
     */
    private Camera camera;
    private CameraPreviewContainer previewContainer;
    private CameraPreview cameraPreview;
    private ImageView imagePreview;
    private MediaRecorder mediaRecorder;
    private Camera.Size previewSize;
    private CameraManager cameraManager;
    private OrientationEventListener orientationEventListener;
    private View frontBackBtn;
    private ImageButton recordButton;
    private ProgressBar videoProgressBar;
    /**
     * Index into the device's camera list, loaded from the saved CameraMode in start and written
     * back in stop.
     */
    private int cameraId = 0;
    /**
     * Degrees, a multiple of 90 in the range 0 to 270, computed by the orientation listener; stays
     * 0 until the first orientation event.
     */
    private int rotation;

    /**
     * Besides the button state, this flag ends the progress timer loop when it turns false.
     */
    private boolean isRecording;
    /** save system time on video is started. recording can only be stopped after MIN_VIDEO_DURATION has passed
     * <br>also used to show the progress of capturing video */
    private long startRecordTime;
    /**
     * Carried unchanged from the saved mode read in start to the mode saved in stop.
     */
    private String lastFlashMode;

    /**
     * for testing. shows cam frame on canvas
     */
    private static final boolean USE_PREVIEW = true;

    /**
     * converts a preview frame to a bitmap rotated by 90 degrees and shows it in imagePreview
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            debugLogger.debug("onPreviewFrame");
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,
                    camera.getParameters().getPreviewSize().width,
                    camera.getParameters().getPreviewSize().height, null);
            Rect rect = new Rect(0, 0, camera.getParameters().getPreviewSize().width,
                    camera.getParameters().getPreviewSize().height);
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(rect, 100, jpegStream);
            byte[] imageBytes = jpegStream.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            imagePreview.setImageBitmap(rotatedBitmap);
        }
    };

    /**
     * Does nothing when a camera is already open; on failure it leaves camera null, which start
     * checks before going on.
     */
    private void getCameraInstance() {
        if (camera != null) {
            debugLogger.debug("getCameraInstance: Camera exists, return");
            return;
        }

        // Camera.open() will attempt to get a Camera instance. If the Camera is in use, opening
        // it will throw an exception. Most Android devices have only one camera, so the default
        // camera id is 0, but devices with multiple cameras can use other camera IDs.

        try {
            // Camera.open(int) exists only from API 9; older devices can open only the default
            // camera.
            if (Build.VERSION.SDK_INT >= 9) {
                debugLogger.debug("getCameraInstance: id:" + cameraId);
                camera = Camera.open(cameraId); // attempt to get a Camera instance
            } else {
                debugLogger.debug("getCameraInstance");
                camera = Camera.open(); // attempt to get a Camera instance
            }
        } catch (Exception e) {
            // In test-on-production builds a failed open fails hard instead of being logged and
            // ignored.
            if (Constants.SERVER_TYPE.isTestOnProduction()) throw new AssertionError("camera open failed:" + e.getMessage());
            // camera is not available (in use or does not exist)
            debugLogger.debug("Error opening camera:" + e.getMessage());
            return;
        }
        debugLogger.debug("getCameraInstance: camera:" + camera);
        setZoomCallback();
    }


    /**
     * @return true if using front facing camera. only on android api >= 9. else return false
     */
    private boolean isUsingFrontFacingCamera() {
        // Reads the facing of cameraId rather than of the open camera object, so it stays correct
        // only while the two agree.
        if (Build.VERSION.SDK_INT >= 9) {
            // Find the current camera
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            debugLogger.debug("CameraInfo.facing:"+cameraInfo.facing);
            return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            return false;
        }
    }
    /**
     * The listener is built only on API 9 and later because it needs Camera.getCameraInfo; start
     * enables it and stop disables it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraManager = new CameraManager();
        if (Build.VERSION.SDK_INT >= 9) {
            orientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI){
                @Override
                public void onOrientationChanged(int orientation) {
                    if (camera != null && orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, info);
                        // Rounds the sensor angle to the nearest multiple of 90, for example 130
                        // gives 175/90*90 = 90 and 350 gives 395/90*90 = 360, which the modulo
                        // below folds back.
                        int x = ((orientation + 45) / 90 * 90);
                        rotation = 0;
                        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // Front cameras are mirrored, so the device angle is subtracted; with
                            // a sensor orientation of 270 and x = 90 the result is
                            // (270-90+360)%360 = 180.
                            rotation = (info.orientation - x + 360) % 360;
                        } else {  // back-facing camera
                            // With a back sensor orientation of 90 and x = 90 this gives 180, and
                            // with x = 360 it gives 90.
                            rotation = (info.orientation + x) % 360;
                        }

                        // Writes the new rotation into the camera parameters on every orientation
                        // event while a camera is open.
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setRotation(rotation);
                        camera.setParameters(parameters);
                    }
                }
            };
        }
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debugLogger.debug("onCreateView");
        View rootView = inflater.inflate(R.layout.view_camera, container, false);
        videoProgressBar = (ProgressBar)rootView.findViewById(R.id.videoProgressBar);
        previewContainer = (CameraPreviewContainer)rootView.findViewById(R.id.previewContainer);

        recordButton = (ImageButton)rootView.findViewById(R.id.recordBtn);
        // Taps are ignored without a camera, and a stop tap is ignored until more than
        // MIN_VIDEO_DURATION (2000 ms) has passed since recording began.
        recordButton.setOnClickListener(v -> {
            if (camera != null) {
                if (isRecording) {
                    if (System.currentTimeMillis() - startRecordTime > MIN_VIDEO_DURATION) {
                        stopRecording();
                    }
                } else {
                    debugLogger.debug("start recording");
                    if (prepareVideoRecorder()) {
                        isRecording = true;
                        setButtonsWithRecording();
                        // The recorder may only be started after prepare succeeded; isRecording is
                        // set first so that the button state matches.
                        mediaRecorder.start();
                        // The start time is taken after start returns; both the progress loop and
                        // the duration passed in SharableVideo measure from it.
                        startRecordTime = System.currentTimeMillis();
                        updateDuration(0);
                        setTimerToUpdateDuration();
                    } else {
                        // prepare didn't work, release the camera
                        releaseMediaRecorder();
                    }
                }
            }
        });
        // The switch button appears only with API 9 or later and more than one camera; otherwise
        // frontBackBtn stays null, which setButtonsWithRecording checks.
        if (Build.VERSION.SDK_INT >= 9 && Camera.getNumberOfCameras() > 1) {
            // there is front camera
            frontBackBtn = rootView.findViewById(R.id.frontBackBtn);
            frontBackBtn.setVisibility(View.VISIBLE);
            frontBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    debugLogger.debug("MainActivity.frontBackBtn");
                    ++cameraId;
                    // Cycles through all cameras, for example with two cameras 0 becomes 1 and 1
                    // becomes 0.
                    cameraId %= Camera.getNumberOfCameras();
                    // stop saves the new cameraId into the preferences and start reads it back
                    // from there, so the switch takes effect and persists only through this pair.
                    stop();
                    start();
                }
            });
        } else {
            debugLogger.debug("only 1 camera is available");
        }
        ((MainCameraCallback)getActivity()).onCameraReady();
        return rootView;
    }
    @Override public void onDestroy() {
        debugLogger.debug("onDestroy");
        super.onDestroy();
    }

    /**
     * Follows the MediaRecorder order of camera, sources, profile, output file and duration, then
     * prepare; it returns false when no profile is available or when prepare throws.
     */
    private boolean prepareVideoRecorder(){
        debugLogger.debug("prepareVideoRecorder");
        mediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock();
        // The camera must be unlocked before the recorder can use it; releaseMediaRecorder locks
        // it again.
        mediaRecorder.setCamera(camera);

        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile selectedProfile = cameraManager.getCamcorderProfile();

        // Without a profile the recorder stays created and the camera unlocked; the click handler
        // then calls releaseMediaRecorder to reset both.
        if (selectedProfile != null) {
            CamcorderProfile profile = selectedProfile;
            // The profile object itself is changed, so these bit rates apply to whatever instance
            // the CameraManager handed out.
            profile.videoBitRate = VIDEO_BITRATE;
            profile.audioBitRate = AUDIO_BITRATE;
            debugLogger.debug("camcorder profile: fileFormat:"+profile.fileFormat
                    +" audioCodec:"+profile.audioCodec
                    +" audioBitRate:"+profile.audioBitRate
                    +" audioSampleRate:"+profile.audioSampleRate
                    +"\nvideoCodec:"+profile.videoCodec
                    +" videoFrameWidth:"+profile.videoFrameWidth
                    +" videoFrameHeight:"+profile.videoFrameHeight
                    +" videoFrameRate:"+profile.videoFrameRate
                    +" videoBitRate:"+profile.videoBitRate);
            mediaRecorder.setProfile(profile);
            mediaRecorder.setOutputFile(cameraManager.getTempVideoFile().getAbsolutePath());
            // At 10000 ms the recorder reports MAX_DURATION_REACHED, and the listener below
            // finishes the clip as a normal stop would.
            mediaRecorder.setMaxDuration(MAX_DURATION_MS);
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
                        stopRecording();
                    }
                }
            });
            if (Build.VERSION.SDK_INT >= 9) {
                // Uses the rotation computed by the latest orientation event; it is stored as
                // metadata in the output file.
                mediaRecorder.setOrientationHint(rotation);
            }
            try {
                // The preview display has to be set before prepare, which is why it sits inside
                // the same try.
                cameraPreview.setMediaRecorderPreviewDisplay(mediaRecorder);
                mediaRecorder.prepare();
            } catch (IllegalStateException e) {
                debugLogger.debug("IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                debugLogger.debug("IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Does nothing when no recorder exists, so stop can call it whether or not a recording is
     * running; it relocks a camera that is assumed to be still open.
     */
    private void releaseMediaRecorder(){
        debugLogger.debug("releaseMediaRecorder:"+mediaRecorder);
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            camera.lock();           // lock camera for later use
        }
    }
    /**
     * Fallback when no video size is found; it also sets the picture size and stores previewSize
     * for the container.
     */
    private void setBestFitPreviewAndPictureSize() {
        Camera.Parameters parameters = camera.getParameters();
        Pair<Camera.Size, Camera.Size> previewAndPictureSize = cameraManager.getBestFitPreviewAndPictureSizeWithScreenSize(getActivity(), parameters.getSupportedPreviewSizes(), parameters.getSupportedPictureSizes());
        if (previewAndPictureSize != null) {
            previewSize = previewAndPictureSize.first;
            Camera.Size pictureSize = previewAndPictureSize.second;

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(parameters);
        }
    }
    /**
     * Hides the camera switch button during recording and shows the stop or start image on the
     * record button.
     */
    private void setButtonsWithRecording() {
        int visibility;
        if (isRecording) { visibility = View.INVISIBLE; }
        else { visibility = View.VISIBLE; }
        if (frontBackBtn != null) { frontBackBtn.setVisibility(visibility); }
        recordButton.setImageResource(isRecording ? R.drawable.btn_camera_record_stop : R.drawable.btn_camera_record_start);
        // Each state change resets the progress bar to empty.
        videoProgressBar.setProgress(0);
    }
    /**
     * Reschedules itself every 50 ms on the calling thread's Looper for as long as isRecording
     * stays true; the first post after it turns false ends the loop.
     */
    private void setTimerToUpdateDuration() {
        final int INTERVAL = 50;
        new Handler().postDelayed(() -> {
            if (isRecording) {
                updateDuration(System.currentTimeMillis() - startRecordTime);
                setTimerToUpdateDuration();
            }
        }, INTERVAL);
    }
    /**
     * Shows the recording controls and sizes both the camera preview and the container, preferring
     * a size chosen for video and falling back to the best screen fit.
     */
    private void setVideoOrPhotoMode() {
        if (camera != null) {
            videoProgressBar.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            debugLogger.debug("change to video mode");
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size sizeForVideo = cameraManager.getBestFitPreviewSizeForVideo(parameters.getSupportedPreviewSizes());
            if (sizeForVideo != null) {
                previewContainer.setPreviewSize(sizeForVideo.width, sizeForVideo.height);
                parameters.setPreviewSize(sizeForVideo.width, sizeForVideo.height);
                camera.setParameters(parameters);
            } else {
                setBestFitPreviewAndPictureSize();
                if (previewSize != null) {
                    previewContainer.setPreviewSize(previewSize.width, previewSize.height);
                }
            }
        }
    }
    /**
     * Only logs each supported zoom ratio; no camera parameter is changed.
     */
    private void setZoomCallback() {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            List<Integer> zoomRatios = parameters.getZoomRatios();
            for (Integer zoomRatio : zoomRatios) {
                debugLogger.debug("getCameraInstance: zoomRatio:" + zoomRatio);
            }
        }
    }
    /**
     * start is a no-op when a camera is already open, so a resume after a camera switch does not
     * reopen it.
     */
    @Override public void onResume() {
        super.onResume();
        start();
    }
    /**
     * Releasing the camera on pause frees it for other apps; onResume reopens it.
     */
    @Override public void onPause() {
        stop();
        super.onPause();
    }

    /**
     * Order matters: cameraId must come from the preferences before opening, and the preview size
     * must be set before the CameraPreview is added.
     */
    public void start() {
        if (camera == null) {
            debugLogger.debug("start");
            // Create an instance of Camera
            CameraMode config = NemoManagers.pref.getCameraMode();
            cameraId = config.cameraId;
            lastFlashMode = config.flashMode;
            getCameraInstance();
            if (camera == null) {
                return;
            }
            setVideoOrPhotoMode();
            previewContainer.setCamera(camera);

            // Create our Preview view and set it as the content of our activity.
            cameraPreview = new CameraPreview(getActivity(), camera);

            // Index 0 puts the preview beneath the container's other children.
            previewContainer.addView(cameraPreview, 0);

            if (orientationEventListener != null) {
                orientationEventListener.enable();
            }
        }
    }
    /**
     * Does nothing when no camera is open; otherwise it saves the current camera and flash mode
     * before tearing down.
     */
    public void stop() {
        if (camera != null) {
            debugLogger.debug("stop");
            if (orientationEventListener != null) {
                orientationEventListener.disable();
            }
            CameraMode config = new CameraMode(lastFlashMode, cameraId, true, false);
            NemoManagers.pref.setCameraMode(config);

            releaseMediaRecorder();
            // A stop during recording deletes the partial file and reports no video to the
            // activity.
            if (isRecording) {
                cameraManager.deleteTempVideoFile();
                isRecording = false;
                setButtonsWithRecording();
            }
            // The preview is stopped and detached from both views before the camera is released
            // and cleared.
            camera.stopPreview();
            previewContainer.setCamera(null);
            cameraPreview.removeCamera();
            previewContainer.removeView(cameraPreview);
            cameraPreview = null;
            debugLogger.debug("releasing camera");
            camera.release();
            camera = null;
        }
    }
    /**
     * isRecording is cleared first so the timer loop ends; the recorder is then stopped and
     * released before the file is handed on.
     */
    private void stopRecording() {
        debugLogger.debug("stop recording");
        // stop recording and release camera
        isRecording = false;
        setButtonsWithRecording();
        mediaRecorder.stop();  // stop the recording
        releaseMediaRecorder(); // release the MediaRecorder object
        // The duration is measured when the stop is processed, so a clip ended by the limit
        // reports about 10000 ms.
        SharableVideo video = new SharableVideo(
                Uri.fromFile(cameraManager.getTempVideoFile()), true,
                System.currentTimeMillis() - startRecordTime,
                isUsingFrontFacingCamera() ? IAnalyticsService.CameraFacing.front : IAnalyticsService.CameraFacing.rear);
        ((MainCameraCallback)getActivity()).onVideoTaken(video);
    }
    /**
     *
     * @param time time in ms to update
     */
    private void updateDuration(long time) {
        // Progress is in milliseconds against MAX_DURATION_MS, and the clamp keeps timer drift
        // past 10000 ms from overfilling the bar.
        videoProgressBar.setMax(MAX_DURATION_MS);
        videoProgressBar.setProgress(Math.min(MAX_DURATION_MS, (int) time));
    }
}
