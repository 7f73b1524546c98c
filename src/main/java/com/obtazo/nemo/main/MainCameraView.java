/*
 * Drives photo capture and short video recording on the legacy android.hardware.Camera API.
 * start() opens the camera chosen by the saved CameraMode, sets up zoom, flash and focus, sizes
 * the preview for photo or video mode and attaches a CameraPreview. stop() saves the mode and
 * releases the recorder and the camera. doOnResume and doOnPause call start and stop. Touch
 * handlers on the preview set focus areas and zoom, the capture button writes a JPEG to a temp
 * file, and the record button runs a MediaRecorder for up to ten seconds. Results go to the host
 * activity through MainCameraCallback, and the flags camera, previewStarted, photoTaken,
 * isFocusing and isRecording gate every handler.
 */
package com.obtazo.nemo.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.CameraPreview;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.camera.model.CameraManager;
import com.obtazo.nemo.chat.ChattingRequestCode;
import com.obtazo.nemo.share.SharableVideo;
import com.obtazo.nemo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MainCameraView extends MainFragment {

	/**
	 * Contract the host activity must implement; getMustImplementedCallback returns it, and the
	 * handlers cast getActivity() to it to report pictures, videos, readiness and gallery clicks.
	 */
	public static interface MainCameraCallback extends BaseFragmentCallback {
		public void onPictureTaken(Uri data, boolean useFrontCamera);
		public void onVideoTaken(SharableVideo video);
		public void onCameraReady();
		public void onGalleryButtonClicked();
	}

	public static Logger debugLogger = Logger.getInstance(MainCameraView.class);

	/**
	 * Constant true, so prepareVideoRecorder always hands the live preview display to the
	 * recorder.
	 */
	private static final boolean USE_PREVIEW = true;

	/**
	 * Maps each flash mode the UI can show to its button image; it doubles as a filter, since the
	 * flash button's cycle skips supported modes that are not keys here.
	 */
	private static Map<String,Integer> acceptableFlashModes = new HashMap<String, Integer>();
	static {
		acceptableFlashModes.put(Parameters.FLASH_MODE_AUTO, R.drawable.btn_camera_flash_auto);
		acceptableFlashModes.put(Parameters.FLASH_MODE_ON, R.drawable.btn_camera_flash_on);
		acceptableFlashModes.put(Parameters.FLASH_MODE_OFF, R.drawable.btn_camera_flash_none);
	}

	/**
	 * Index passed to Camera.open and Camera.getCameraInfo; start() overwrites it from the saved
	 * CameraMode, and the front/back button advances it modulo the camera count.
	 */
	private int cameraId = 0;
	/**
	 * Below Gingerbread CameraInfo is unavailable, so the camera is reported as not front-facing.
	 */
	private boolean isUsingFrontFacingCamera() {
		boolean isFront = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			debugLogger.debug("CameraInfo.facing:" + info.facing );
			isFront = (info.facing == CameraInfo.CAMERA_FACING_FRONT);
		}
		return isFront;
	}

	// =======================================================================================================================
	// Camera
	// ======-----------------------------------------------------------------------------------------------------------------
	private boolean previewStarted;
	private Camera camera;
	private CameraManager cameraManager;
	private Camera.Size previewSize;
	/**
	 * Degrees for the JPEG rotation and the video orientation hint, recomputed by the orientation
	 * listener as the device turns.
	 */
	private int rotation;
	/**
	 * True from an autoFocus request until its callback; while set, new taps are ignored and a
	 * capture press is deferred.
	 */
	private boolean isFocusing;
	private boolean hasAutoFocus;
	/**
	 * Set when capture is pressed during focusing, so the autofocus callback takes the picture.
	 */
	protected boolean shouldTakePictureAfterFocus;
	/**
	 * Set by a capture or a recording start and cleared only in start(), so further captures,
	 * recordings and focus taps are refused until the camera is reopened.
	 */
	private boolean photoTaken;
	private boolean isVideoMode;
	/**
	 * Flash mode to restore when the camera opens; saved into CameraMode by stop().
	 */
	private String lastFlashMode;
	private boolean hasFlashMode;
	private ScaleGestureDetector scaleDetector;
	private CameraPreviewContainer previewContainer;
	private OrientationEventListener orientationEventListener;

	/**
	 * Receives the JPEG bytes from takePicture. If no temp file can be had or the write fails, it
	 * returns without calling the activity.
	 */
	private final PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			File capturedFile = cameraManager.getTempPhotoFile();
			if (capturedFile == null){
				debugLogger.debug("Error creating media file, check storage permissions");
				return;
			}
			debugLogger.debug("onPictureTaken:" + capturedFile.getAbsolutePath());
			try {
				FileOutputStream fos = new FileOutputStream(capturedFile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				debugLogger.debug("Error accessing file: " + e.getMessage());
				return;
			}
			// The gallery copy runs only when the preference asks for it. A failed copy is only
			// printed, and the media scan and the activity callback still run.
			if (NemoManagers.pref.isSaveOriginalPhoto() ) {
				File fileInGallery = cameraManager.getFileInGallery();

				try {
					FileUtils.copyFile(capturedFile, fileInGallery);
				} catch (IOException e) {
					e.printStackTrace();
				}
				CameraManager.intentScanPic(getActivity(), Uri.fromFile(fileInGallery));
			}
			Uri fileUri = Uri.fromFile(capturedFile);
			((MainCameraCallback)getActivity()).onPictureTaken( fileUri, isUsingFrontFacingCamera() );
		}
	};

	/**
	 * Converts a preview frame to a bitmap rotated by 90 degrees and shows it in imagePreview.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera previewCamera) {
			debugLogger.debug( "onPreviewFrame" );
			YuvImage im = new YuvImage(data, ImageFormat.NV21, previewCamera.getParameters().getPreviewSize().width,previewCamera.getParameters().getPreviewSize().height, null);
			Rect r = new Rect(0,0,previewCamera.getParameters().getPreviewSize().width,previewCamera.getParameters().getPreviewSize().height);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			im.compressToJpeg(r, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Setting post rotate to 90
			Matrix mtx = new Matrix();
			mtx.postRotate(90);
			Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
			imagePreview.setImageBitmap(rotatedBMP);
		}
	};

	/**
	 * Releasing the camera on pause lets other apps open it; resume reopens it through start().
	 */
	@Override
	protected void doOnPause() {
		debugLogger.debug("doOnPause");
		this.stop();
	}

	@Override
	protected void doOnResume() {
		debugLogger.debug("doOnResume");
		this.start();
	}

	// ======-----------------------------------------------------------------------------------------------------------------
	// Capture
	// ------=================================================================================================================

	private void getCameraInstance() {
		// Does nothing when a camera is already open, so repeated start() calls cannot open it
		// twice.
		if (camera == null) {
			try {
				// Camera.open(int) needs API 9; older devices open the default camera and ignore
				// cameraId.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { // SDK 9
					debugLogger.debug("getCameraInstance: id:" + cameraId);
					camera = Camera.open(cameraId);// API level 9
				}
				else {
					debugLogger.debug("getCameraInstance");
					camera = Camera.open();
				}
			} catch (Exception e) {
				// On the test-on-production server type an open failure throws; otherwise camera
				// stays null and callers check for that.
				if(Constants.SERVER_TYPE.isTestOnProduction()) {
					throw new AssertionError("camera open failed:" + e.getMessage());
				}
				debugLogger.debug("Error opening camera:" + e.getMessage());
				return;
			}
			debugLogger.debug("getCameraInstance: camera:" + camera);
			// Parameters can be read only after the camera is open, so zoom, flash and focus are
			// set up here, after the open succeeds.
			this.setZoomCallback();
			this.setAutoFlashMode();
			this.setAutoFocusMode();
		}
		else {
			debugLogger.debug("getCameraInstance: Camera exists, return");
		}
	}

	private CameraPreview cameraPreview;

	@Override
	protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
		return MainCameraCallback.class;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		debugLogger.debug("onActivityResult:" + requestCode + " " + resultCode);
		// After returning from sending a video from the main tab, the recorded temp file is no
		// longer needed.
		if (requestCode == ChattingRequestCode.SEND_VIDEO_FROM_MAIN_TAB.ordinal() ) {
			cameraManager.deleteTempVideoFile();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView and start(), which both use it.
		cameraManager = new CameraManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			orientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					if (camera != null && orientation != ORIENTATION_UNKNOWN) {
						CameraInfo info = new CameraInfo();
						Camera.getCameraInfo(cameraId, info);
						// Rounds to the nearest multiple of 90: 44 gives 89/90*90 = 0, 50 gives
						// 95/90*90 = 90, and 359 gives 360, which the modulo below folds back to
						// 0.
						orientation = (orientation + 45) / 90 * 90;
						rotation = 0;
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							// Front sensors are mirrored, so the device angle is subtracted;
							// sensor 270 with device 90 gives (270-90+360)%360 = 180.
							rotation = (info.orientation - orientation + 360) % 360;
						} else { // back-facing camera
							// Back camera: sensor 90 with device 90 gives 180.
							rotation = (info.orientation + orientation) % 360;
						}

						// The JPEG rotation parameter is written on every orientation event while
						// a camera is open.
						Camera.Parameters parameters = camera.getParameters();
						parameters.setRotation(rotation);
						camera.setParameters(parameters);
					}
				}
			};
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		debugLogger.debug("onCreateView");

		rootView = inflater.inflate(R.layout.view_camera, container, false);

		focusTarget = rootView.findViewById(R.id.focusTarget);

		videoProgressBar = (ProgressBar) rootView.findViewById(R.id.videoProgressBar);

		topMask = rootView.findViewById(R.id.topMask);
		botMask = rootView.findViewById(R.id.bottomMask);

		previewContainer = (CameraPreviewContainer) rootView.findViewById(R.id.previewContainer);
		flashBtn = (ImageButton)rootView.findViewById(R.id.flashBtn);

		photoVideoSwitch = (CheckBox)rootView.findViewById(R.id.photoVideoSwitch);
		// Any toggle reapplies the mode's visibility and preview size.
		photoVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
				setVideoOrPhotoMode();
			}
		});

		previewContainer.setOnTouchListener(new View.OnTouchListener() {
			// Remembers that a multi-finger gesture happened, so the up that ends a pinch does not
			// trigger a focus.
			protected boolean upAfterScale;

			@Override
			public boolean onTouch(View view, final MotionEvent me) {
				// Focus taps are accepted only with an open, autofocus-capable camera whose
				// preview has started, in photo mode, with no focus in progress and no photo
				// taken.
				if (camera != null && hasAutoFocus && !isFocusing && !isVideoMode && !photoTaken && previewStarted ) {
					if (scaleDetector != null) {
						// Every event goes to the pinch detector before the tap logic, so zoom
						// keeps working alongside focusing.
						scaleDetector.onTouchEvent(me);
					}
					// Down and move are ignored; only release-type events can start a focus.
					if (me.getAction() != MotionEvent.ACTION_MOVE && me.getAction() != MotionEvent.ACTION_DOWN) {
						// A release while two or more pointers are down is part of a pinch, so it
						// only sets the flag.
						if( me.getPointerCount() >= 2 ) {
							upAfterScale = true;
						}
						else if (me.getAction() == MotionEvent.ACTION_UP && upAfterScale) {
							// The final up of a pinch clears the flag without focusing.
							upAfterScale = false;
						}
						else {
							final Camera.Parameters params = camera.getParameters();

							// Focus areas need API 14 and hardware support; without them the tap
							// still runs a plain autoFocus below.
							if (Build.VERSION.SDK_INT >= 14 && params.getMaxNumFocusAreas() > 0) {
								List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
								Point p = previewContainer.mapPointFromPreviewContainerToSurface(me.getX(), me.getY());
								Pair<Integer, Integer> surfaceSize = previewContainer.getSurfaceSize();
								// Taps that map beyond the surface are consumed without focusing.
								if (p.x > surfaceSize.first || p.y > surfaceSize.second) return true;
								// map the surface point into the camera's -1000..1000 focus coordinate space
								double fX = (p.y / (double) surfaceSize.second) * 2000 - 1000;
								double fY = ((surfaceSize.first - p.x) / (double) surfaceSize.first) * 2000 - 1000;
								int x = (int) fX;
								int y = (int) fY;
								// Each edge is clamped to -1000..1000. Continuing the example, the
								// rectangle is (-580, -80, -420, 80).
								Rect r = new Rect(Math.min(1000, Math.max(-1000, x - FOCUS_AREA_SIDE)),
										Math.min(1000, Math.max(-1000, y - FOCUS_AREA_SIDE)),
										Math.max(-1000, Math.min(1000, x + FOCUS_AREA_SIDE)),
										Math.max(-1000, Math.min(1000, y + FOCUS_AREA_SIDE))
										);
								// A point 80 or more units beyond a border clamps both edges to
								// the same value; that empty rectangle is rejected.
								if (r.left == r.right || r.top == r.bottom) return true;

								// One area at the maximum weight of 1000, so it alone drives
								// focusing.
								focusAreas.add(new Camera.Area(r, 1000));
								params.setFocusAreas(focusAreas);
								camera.setParameters(params);

								focusTarget.setVisibility(View.VISIBLE);
								// Centers the focus indicator on the touch point in container
								// coordinates.
								previewContainer.setFocusTargetPosition((int) me.getX() - focusTarget.getWidth() / 2, (int) me.getY() - focusTarget.getHeight() / 2);
							}

							// Set before autoFocus so taps and capture presses that arrive during
							// focusing see it.
							isFocusing = true;
							debugLogger.debug("previewContainer.onTouch: autoFocus");
							camera.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									// A callback arriving after the flag was cleared is treated as
									// a duplicate and ignored.
									if (!isFocusing) {
										debugLogger.debug("previewContainer.onTouch: onAutoFocus:" + success + " duplicated call => return");
										return;
									}
									debugLogger.debug("previewContainer.onTouch: onAutoFocus:" + success);
									isFocusing = false;
									focusTarget.setVisibility(View.INVISIBLE);
									// photoTaken was already set by the capture button, so only
									// the deferred picture itself is taken here.
									if (shouldTakePictureAfterFocus) {
										debugLogger.debug("previewContainer.onTouch: shouldTakePictureAfterFocus => takePicture");
										takePicture();
									}
								}
							});
						}
					}
				}
				else {
					debugLogger.debug("previewContainer.onTouch: hasAutoFocus:" + hasAutoFocus + " isFocusing:" + isFocusing + " isVideoMode:" + isVideoMode + " photoTaken:" + photoTaken + " previewStarted:" + previewStarted);
				}
				// The event is always consumed, even when ignored, so the container keeps
				// receiving the gesture.
				return true;
			}
		});

		recordButton = (ImageButton) rootView.findViewById(R.id.recordBtn);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera == null) return;

				// Recording stops only after more than MIN_VIDEO_DURATION; an earlier tap falls to
				// the else branch, where photoTaken (set at start) makes it return.
				if (isRecording && System.currentTimeMillis() - startRecordTime > MIN_VIDEO_DURATION) {
					// stop recording and release camera
					stopRecording();
				} else {
					if (photoTaken) return;
					// initialize video camera
					debugLogger.debug("start recording");
					// The recorder must be prepared before start(). photoTaken blocks capture and
					// focus until the next start(), and the timer begins after startRecordTime is
					// set.
					if (prepareVideoRecorder()) {
						isRecording = true;
						setButtonsWithRecording();
						// Camera is available and unlocked, MediaRecorder is prepared,
						// now you can start recording
						mediaRecorder.start();
						photoTaken = true;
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

		captureButton = rootView.findViewById(R.id.captureBtn);
		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (camera == null || photoTaken || !previewStarted ) return;
				// Set at once so a second tap cannot take a second picture while the first is
				// pending.
				photoTaken = true;
				if (isFocusing) { // take the picture once focusing finishes
					shouldTakePictureAfterFocus = true;
					debugLogger.debug("captureButton: isFocusing => shouldTakePictureAfterFocus");
				}
				else {
					debugLogger.debug("captureButton: takePicture");
					takePicture();
				}
			}
		});

		galleryBtn = rootView.findViewById(R.id.galleryBtn);
		galleryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainCameraCallback)getActivity()).onGalleryButtonClicked();
			}
		});

		// The switch is shown only when more than one camera exists and API 9 allows choosing one.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() > 1) {
			frontBackBtn = rootView.findViewById(R.id.frontBackBtn);
			frontBackBtn.setVisibility(View.VISIBLE);
			frontBackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					debugLogger.debug("MainActivity.frontBackBtn");
					// Two cameras cycle 0, 1, 0. The id changes before stop(), which saves it in
					// CameraMode, so start() reads the new id back.
					cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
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

	@Override
	public void onDestroy() {
		debugLogger.debug("onDestroy");
		super.onDestroy();
	}

	// ======-----------------------------------------------------------------------------------------------------------------
	// Video recording
	// ------=================================================================================================================
	private static final int MAX_DURATION_MS = 10 * 1000;
	/**
	 * Bit rates override the profile's own values before it is applied.
	 */
	private static final int VIDEO_BITRATE = 747520;
	private static final int AUDIO_BITRATE = 98304;
	/**
	 * Taps on the record button before this many milliseconds cannot stop a recording.
	 */
	private static final int MIN_VIDEO_DURATION = 2000 * 1; //In MilliSecond

	private MediaRecorder mediaRecorder;
	private long startRecordTime;
	private ImageButton recordButton;
	private boolean isRecording;
	private ProgressBar videoProgressBar;

	private View captureButton;
	private View galleryBtn;
	private ImageButton flashBtn;
	private CheckBox photoVideoSwitch;
	private View topMask;
	private View botMask;
	private View focusTarget;
	private View frontBackBtn;
	private ImageView imagePreview;
	private View rootView;

	/**
	 * Configuration follows MediaRecorder's required order: unlock and attach the camera, set
	 * sources, set the profile, set output and limits, then prepare. On false the recorder may
	 * exist with the camera unlocked, and the caller's releaseMediaRecorder undoes both.
	 */
	private boolean prepareVideoRecorder(){
		debugLogger.debug("prepareVideoRecorder");

		mediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		camera.unlock();

		mediaRecorder.setCamera(camera);

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);


		// Step 2: Set a CamcorderProfile (requires API Level 8 or higher)
		CamcorderProfile camcorderProfile = cameraManager.getCamcorderProfile();
		if (camcorderProfile == null) {
			return false;
		}
		camcorderProfile.videoBitRate = VIDEO_BITRATE;
		camcorderProfile.audioBitRate = AUDIO_BITRATE;

		debugLogger.debug("camcorder profile: fileFormat:" + camcorderProfile.fileFormat + " audioCodec:" + camcorderProfile.audioCodec
								+ " audioBitRate:" + camcorderProfile.audioBitRate + " audioSampleRate:" + camcorderProfile.audioSampleRate
								+ "\nvideoCodec:" + camcorderProfile.videoCodec + " videoFrameWidth:" + camcorderProfile.videoFrameWidth
								+ " videoFrameHeight:" + camcorderProfile.videoFrameHeight + " videoFrameRate:" + camcorderProfile.videoFrameRate
								+ " videoBitRate:" + camcorderProfile.videoBitRate
		);
		mediaRecorder.setProfile(camcorderProfile);

		// Step 3: Set output file
		mediaRecorder.setOutputFile(cameraManager.getTempVideoFile().getAbsolutePath() );
		// At 10000 ms the recorder reports MAX_DURATION_REACHED, and the listener below stops it
		// as if the button were pressed.
		mediaRecorder.setMaxDuration(MAX_DURATION_MS);
		mediaRecorder.setOnInfoListener(new OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what){
					stopRecording();
				}

			}
		});

		// Uses the rotation last computed by the orientation listener so the recorded video plays
		// upright.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) mediaRecorder.setOrientationHint(rotation);

		// Step 4: Set the preview output and prepare configured MediaRecorder
		try {
			if( USE_PREVIEW ) cameraPreview.setMediaRecorderPreviewDisplay(mediaRecorder);
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			debugLogger.debug( "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			debugLogger.debug( "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * Half the side of a focus rectangle in the -1000..1000 focus space, so areas are at most 160
	 * units wide.
	 */
	private static final int FOCUS_AREA_SIDE = 80;

	private void stopRecording() {
		debugLogger.debug("stop recording");
		// Flags and buttons are reset before the recorder stops.
		isRecording = false;
		setButtonsWithRecording();

		// stop recording and release camera
		mediaRecorder.stop();  // stop the recording
		releaseMediaRecorder(); // release the MediaRecorder object

		// The reported duration is measured from startRecordTime to now, and facing is converted
		// to the analytics enum.
		SharableVideo video = new SharableVideo(Uri.fromFile(cameraManager.getTempVideoFile() ),
				true, System.currentTimeMillis() - startRecordTime,
				isUsingFrontFacingCamera() ?
						IAnalyticsService.CameraFacing.front : IAnalyticsService.CameraFacing.rear);
		((MainCameraCallback)getActivity()).onVideoTaken( video );
	}

	/**
	 * Safe to call when no recorder exists. Relocking the camera gives it back to this app after
	 * the unlock in prepareVideoRecorder.
	 */
	private void releaseMediaRecorder(){
		debugLogger.debug("releaseMediaRecorder:" + mediaRecorder);
		if (mediaRecorder != null) {
			mediaRecorder.reset();   // clear recorder configuration
			mediaRecorder.release(); // release the recorder object
			mediaRecorder = null;
			camera.lock();           // lock camera for later use
		}
	}

	// ======-----------------------------------------------------------------------------------------------------------------
	// Capture
	// ------=================================================================================================================

	private void setAutoFlashMode() {
		Camera.Parameters parameters = camera.getParameters();
		final List<String> flashModes = parameters.getSupportedFlashModes();
		// Without auto flash, or on a front camera, hasFlashMode stays false, no click listener is
		// attached, and setVideoOrPhotoMode hides the button.
		if( flashModes == null ||
				!flashModes.contains(Parameters.FLASH_MODE_AUTO) ||
				isUsingFrontFacingCamera()) {
			hasFlashMode = false;
			debugLogger.debug("no flash modes or auto flash mode not supported");
			return;
		}

		hasFlashMode = true;
		flashBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (camera == null) return;
				Camera.Parameters parameters = camera.getParameters();
				String currentMode = parameters.getFlashMode();
				// Steps forward, wrapping, to the next supported mode with an image. With [off,
				// auto, on, torch], on goes to off because torch is skipped. An unknown current
				// mode has index -1, so the search starts at index 0.
				int currentIndex = flashModes.indexOf(currentMode);
				int i = currentIndex;
				// cycle to the next supported mode that has a button image
				do {
					i = (i + 1) % flashModes.size();
					currentMode = flashModes.get(i);
				} while (!acceptableFlashModes.containsKey(currentMode) );
				parameters.setFlashMode(currentMode);
				camera.setParameters(parameters);
				lastFlashMode = currentMode;
				updateFlashModeButton();
			}
		});
		// Restores the saved mode when there is one, otherwise defaults to auto.
		if (lastFlashMode == null) {
			lastFlashMode = Parameters.FLASH_MODE_AUTO;
			parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
		}
		else {
			parameters.setFlashMode(lastFlashMode);
		}
		camera.setParameters(parameters);
		updateFlashModeButton();
	}

	/**
	 * Set auto focus mode
	 */
	private void setAutoFocusMode() {
		// Sets hasAutoFocus, which gates tap-to-focus; without any auto mode, taps only log.
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();

		if ( focusModes == null || focusModes.isEmpty() ) {
			debugLogger.debug("no supported focus modes");
			return;
		}
		// prefer continuous-picture, fall back to auto
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
			hasAutoFocus = true;
			debugLogger.debug("auto focus mode:continuous-picture");
		}
		if (!hasAutoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			hasAutoFocus = true;
			debugLogger.debug("auto focus mode:auto");
		}
		if (!hasAutoFocus) {
			debugLogger.debug("no auto focus");
		}
	}

	/**
	 * If the manager finds no fit, the parameters stay untouched and previewSize keeps its
	 * previous value.
	 */
	private void setBestFitPreviewAndPictureSize() {
		Camera.Parameters parameters = camera.getParameters();

		Pair<Size,Size> previewAndPictureSize = cameraManager.getBestFitPreviewAndPictureSizeWithScreenSize(
				getActivity(), parameters.getSupportedPreviewSizes(), parameters.getSupportedPictureSizes());
		if( previewAndPictureSize != null ){
			previewSize = previewAndPictureSize.first;
			Size pictureSize = previewAndPictureSize.second;
			parameters.setPreviewSize( previewSize.width, previewSize.height );
			parameters.setPictureSize( pictureSize.width, pictureSize.height );
			camera.setParameters(parameters);
		}
	}

	private void setButtonsWithRecording() {
		// Controls that could disturb a recording are hidden while it runs; the progress bar
		// resets to 0 on both transitions.
		int visibility = isRecording ? View.INVISIBLE : View.VISIBLE;

		if (frontBackBtn != null) {
			frontBackBtn.setVisibility(visibility);
		}
		photoVideoSwitch.setVisibility(visibility);
		galleryBtn.setVisibility(visibility);
		recordButton.setImageResource( isRecording ? R.drawable.btn_camera_record_stop : R.drawable.btn_camera_record_start );

		videoProgressBar.setProgress(0);
	}

	/**
	 * Call a display update method every 50 ms while recording, since there is no
	 * updateDuration callback from recorder.
	 */
	private void setTimerToUpdateDuration() {
		// Each tick reposts itself only while isRecording is true, so the chain ends on the first
		// tick after recording stops.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					updateDuration( System.currentTimeMillis() - startRecordTime );
					setTimerToUpdateDuration();
				}
			}
		};
		handler.postDelayed(runnable, 50);
	}

	/**
	 * Set toolbar visibility according to photo / video mode
	 */
	private void setVideoOrPhotoMode() {
		// Does nothing without an open camera, because the size logic reads camera parameters.
		if (camera == null) return;
		isVideoMode = photoVideoSwitch.isChecked();
		debugLogger.debug("setVideoOrPhotoMode:" + isVideoMode);

		videoProgressBar.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
		captureButton.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
		recordButton.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
		topMask.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
		botMask.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
		// The flash button shows only in photo mode and only when setAutoFlashMode found auto
		// flash.
		if( hasFlashMode && !isVideoMode) {
			flashBtn.setVisibility(View.VISIBLE);
		}
		else {
			flashBtn.setVisibility(View.GONE);
		}
		if (isVideoMode) {
			debugLogger.debug("change to video mode");

			Camera.Parameters parameters = camera.getParameters();
			// Video mode prefers a size chosen for video, and falls back to the photo preview and
			// picture sizes when none is found.
			Size sizeForVideo = cameraManager.getBestFitPreviewSizeForVideo(parameters.getSupportedPreviewSizes());
			if( sizeForVideo != null ) {
				previewContainer.setPreviewSize( sizeForVideo.width, sizeForVideo.height );
				parameters.setPreviewSize(sizeForVideo.width, sizeForVideo.height);
				camera.setParameters(parameters);
			} else {
				this.setBestFitPreviewAndPictureSize();
				previewContainer.setPreviewSize( previewSize.width, previewSize.height );
			}
		}
		else {
			debugLogger.debug("change to camera mode");
			this.setBestFitPreviewAndPictureSize();
			previewContainer.setPreviewSize( previewSize.width, previewSize.height );
		}
		previewContainer.setIsVideoMode(isVideoMode);
	}

	private void setZoomCallback() {
		// camera param can only be get when camera is opened
		Camera.Parameters params = camera.getParameters();
		if (params.isZoomSupported()) {
			// The detector is created only when zoom is supported; the touch listener checks it
			// for null. The zoom ratios are only logged.
			scaleDetector = new ScaleGestureDetector( getActivity(), new ScaleListener());
			List<Integer> zoomRatios = params.getZoomRatios();
			for (Integer zoomRatio : zoomRatios) {
				debugLogger.debug("getCameraInstance: zoomRatio:" + zoomRatio);
			}
		}
	}

	/**
	 * Opens the camera with the saved camera mode and attaches the preview.
	 */
	public void start() {
		// Returns early when a camera is already open, so an extra resume cannot open a second
		// one.
		if (camera != null) return;
		debugLogger.debug("start");
		CameraMode config = NemoManagers.pref.getCameraMode();
		cameraId = config.cameraId;
		lastFlashMode = config.flashMode;

		getCameraInstance();
		// If the open fails, the preview and listeners stay detached.
		if (camera == null) return;

		// setChecked with the current value fires no listener, so the mode is applied directly
		// when the saved mode already matches the switch.
		if (config.isVideoMode == photoVideoSwitch.isChecked()) {
			setVideoOrPhotoMode();
		} else {
			photoVideoSwitch.setChecked(config.isVideoMode);
		}
		previewContainer.setCamera( camera );
		// Stays false until CameraPreview reports the preview running; taps and capture are
		// ignored until then.
		previewStarted = false;
		cameraPreview = new CameraPreview( getActivity(), camera );
		cameraPreview.setOnPreviewStartedListener(new CameraPreview.OnPreviewStartedListener() {
			@Override
			public void onPreviewStarted() {
				previewStarted = true;
			}
		});
		// Index 0 places the preview beneath the container's other children.
		previewContainer.addView(cameraPreview, 0);

		// Capture flags are cleared only here, after a fresh open, so a new photo or video can be
		// taken.
		photoTaken = false;
		isFocusing = false;
		shouldTakePictureAfterFocus = false;

		if (orientationEventListener != null ) {
			orientationEventListener.enable();
		}
	}

	/**
	 * Called when camera is going to be paused.
	 */
	public void stop() {
		if (camera == null) return;
		debugLogger.debug("stop");
		if (orientationEventListener != null ) {
			orientationEventListener.disable();
		}
		// The mode is saved before release so the next start() restores the camera, flash and
		// photo/video choice.
		CameraMode config = new CameraMode(lastFlashMode, cameraId, isVideoMode, false);
		NemoManagers.pref.setCameraMode(config);
		// The recorder is released before the camera. A recording cut short by stop() has its temp
		// file deleted and is never reported.
		releaseMediaRecorder(); // If you are using MediaRecorder, release it first.
		if (isRecording) {
			cameraManager.deleteTempVideoFile();
			isRecording = false;
			setButtonsWithRecording();
		}
		focusTarget.setVisibility(View.GONE);

		// The preview stops and is detached from both views before release, so nothing touches the
		// released camera.
		camera.stopPreview(); // Stop the camera preview.

		previewContainer.setCamera(null); // preview related
		cameraPreview.removeCamera();     // preview related
		previewContainer.removeView(cameraPreview); // preview related... view related
		cameraPreview = null;               // preview related

		// Release the camera for use by other applications.
		debugLogger.debug("releasing camera");
		camera.release();
		camera = null;
	}

	private void takePicture(){
		// pass a shutter callback only when notification sounds are audible
		AudioManager mgr = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		// The shutter callback goes in only when the notification volume is above zero and the
		// ringer mode is normal.
		if (streamVolume > 0 && mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			camera.takePicture(new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
				}
			}, null, this.jpegPictureCallback);
		} else {
			camera.takePicture(null, null,this.jpegPictureCallback);
		}
}

	private void updateDuration(long ms) {
		// Progress is clamped to the maximum; 10050 ms shows as 10000.
		videoProgressBar.setMax(MAX_DURATION_MS);
		videoProgressBar.setProgress(Math.min(MAX_DURATION_MS, (int) ms));
	}

	private void updateFlashModeButton() {
		debugLogger.debug("updateFlashModeButton:" + lastFlashMode);
		// The icon for lastFlashMode is looked up in acceptableFlashModes.
		flashBtn.setImageResource(acceptableFlashModes.get(lastFlashMode));
	}

	/**
	 * Each scale event moves the zoom one step. Factors between 0.99 and 1.01 are ignored, and
	 * results are clamped to 0..getMaxZoom(); at zoom 5 with max 5, a factor of 1.05 changes
	 * nothing and no parameters are written.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (camera == null) return true;
			final float LB = 1.01f;
			float scaleFactor = detector.getScaleFactor();
			int delta = 0;
			if (scaleFactor > LB) {
				delta = 1;
			} else if (scaleFactor < 0.99f) {
				delta = -1;
			} else {
				return true;
			}
			Camera.Parameters parameters = camera.getParameters();
			int origZoom = parameters.getZoom();
			int newZoom = Math.min(parameters.getMaxZoom(), Math.max(0, origZoom + delta));
			if (origZoom != newZoom) {
				debugLogger.debug(">>> onScale:" + scaleFactor + " zoom:" + origZoom + " => " + newZoom);
				parameters.setZoom(newZoom);
				camera.setParameters(parameters);
			}
			return true;
		}
	}
}
