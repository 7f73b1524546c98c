/*
 * Watches external-storage images in MediaStore for new pictures and, once detections stop for
 * five seconds, shows a notification offering to share them in chat. initialize registers an
 * ExternalImageObserver. Each picture it accepts is added to two static sets, and a DETECTED
 * intent to this service is scheduled again, so a burst of pictures leads to one notification.
 * onHandleIntent dispatches on the intent's action name. Tapping the notification sends SHARED,
 * which opens a share screen, and dismissing it sends DELETED. Receiver turns a share-start
 * broadcast into START_SHARING_PICTURE. SHARED, DELETED and START_SHARING_PICTURE for a MediaStore
 * image each empty both sets.
 */
package com.obtazo.nemo.android.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.camera.model.CameraManager;
import com.obtazo.nemo.chat.model.SharePictureEvent;
import com.obtazo.nemo.share.ImageMultiSelectActivity;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DetectExternalImageIntentService extends IntentService {

	public static void initialize(Context context) {
		// The observer only overrides onChange(boolean, Uri), which Android calls from Jelly Bean
		// (API 16) onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				// Passing true also reports changes to individual item URIs under the collection,
				// which is what onChange needs in order to read a media id.
				context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
						new ExternalImageObserver(new Handler(Looper.getMainLooper()), context));
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Returns true only when the temp camera photo exists and has the same byte size as the
	 * picture at picInfo's URI. It returns false when the temp file is missing or the URI cannot
	 * be opened.
	 */
	private static boolean isExternalCameraByIntentFromCubie(Context context, PictureInfo picInfo) {

		// the image counts as taken through the app's camera intent when it has the same size as the temp camera photo
		boolean result = false;
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			File tempFile = NemoManagers.nemoFileService.getTempCameraPhoto();
			if (tempFile.exists()) {
				parcelFileDescriptor = context.getContentResolver().openFileDescriptor(picInfo.getUri(), "r");
				if (parcelFileDescriptor != null) {
					result = tempFile.length() == parcelFileDescriptor.getStatSize();
				}
			}
		} catch (FileNotFoundException e) {
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	private static final class ExternalImageObserver extends ContentObserver {

		private final Context context;
		private final Handler delayHandlder;

		/**
		 * Holds at most one pending task; each new detection cancels it and replaces it.
		 */
		private Runnable delayIntentTask;

		private ExternalImageObserver(Handler handler, final Context context) {
			super(handler);
			this.context = context;
			this.delayHandlder = new Handler(Looper.getMainLooper());
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Goes on only when detection is enabled, a user id is stored, the change is not the
			// observer's own, and the URI names a single item: it has no query and is not the
			// collection URI itself.
			if (NemoManagers.pref.isDetectExternalImage() && !selfChange && NemoManagers.pref.getUid() != null && uri != null && StringUtils.isBlank(uri.getQuery())
					&& !uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
				int mediaId = 0;
				try {
					// For a URI such as .../images/media/42 this gives 42; a non-numeric last
					// segment ends handling.
					mediaId = Integer.parseInt(uri.getLastPathSegment());
				} catch (NumberFormatException e) {
					return;
				}
				// Only ids above the last stored id pass, so changes to older images are ignored.
				// The stored id is raised before the filters below, so a picture that those
				// filters reject is not checked again either.
				if (NemoManagers.pref.getLastDetectedExternalImageMediaId() < mediaId) {
					NemoManagers.pref.setLastDetectedExternalImageMediaId(mediaId);
					PictureInfo picInfo = (PictureInfo) Medias.findMediaFilePath(context, uri);
					logger.debug("detected external picture:" + picInfo);
					if (picInfo != null && !CameraManager.isCubieGallery(picInfo)) {
						String title = StringUtils.trimToEmpty(picInfo.getTitle());

						if (
						// skip images titled with a uuid
						!title.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
								// jpeg only (or jpg)
								&& ("image/jpeg".equalsIgnoreCase(picInfo.getMimeType()) || "image/jpg".equalsIgnoreCase(picInfo.getMimeType()))
								// skip screenshots
								&& (!StringUtils.containsIgnoreCase(picInfo.getTitle(), "screen") || !StringUtils.containsIgnoreCase(picInfo.getTitle(), "shot"))
								// ignore the camera create image
								&& !isExternalCameraByIntentFromCubie(context, picInfo) && !recentDetectedMediaIds.contains(mediaId)) { // and skip duplicated detection
							recentDetectedMediaIds.add(mediaId);
							recentDetectedPictureInfos.add(picInfo);

							// Cancelling the earlier task means only the last picture of a burst
							// schedules an intent, and only after five quiet seconds. The earlier
							// pictures stay in recentDetectedPictureInfos.
							if (delayIntentTask != null) {
								delayHandlder.removeCallbacks(delayIntentTask);
								delayIntentTask = null;
							}
							final PictureInfo picInfoForDelayedRunnable = picInfo;

							delayIntentTask = new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(context, DetectExternalImageIntentService.class);
									intent.putExtra(INTENT_PICTURE_INFO_KEY, (Parcelable) picInfoForDelayedRunnable);
									intent.setAction(Action.DETECTED.name());
									context.startService(intent);
								}
							};
							// send it after a delay
							delayHandlder.postDelayed(delayIntentTask, 5000);
						}
					}
				}
			}
		}
	}

	private static enum Action {
		DETECTED, // intent action from ExternalImageObserver to detect an image
		SHARED, // intent action from the notification to share the images
		DELETED, // intent action from the notification which is cancelled
		START_SHARING_PICTURE // intent action from the Receiver when sharing a picture starts
	}

	private static final Logger logger = Logger.getInstance(DetectExternalImageIntentService.class);;

	private static final String INTENT_PICTURE_INFO_KEY = "picture_info";
	private static final String INTENT_MULTI_PICTURE_INFO_KEY = "picture_infos";

	/**
	 * Written by the observer on the main thread and read by the service's worker thread, hence
	 * synchronized. LinkedHashSet keeps insertion order and drops duplicates.
	 */
	private static final Set<Integer> recentDetectedMediaIds = Collections.synchronizedSet(new LinkedHashSet<Integer>());
	private static final Set<PictureInfo> recentDetectedPictureInfos = Collections.synchronizedSet(new LinkedHashSet<PictureInfo>());

	public DetectExternalImageIntentService() {
		super("DetectExternalImageIntentService");
	}

	private void handleDeleted(Intent intent) {
		recentDetectedMediaIds.clear();
		recentDetectedPictureInfos.clear();
	}

	private void handleDetected(Intent intent) {
		PictureInfo picInfo = intent.getParcelableExtra(INTENT_PICTURE_INFO_KEY);
		if (picInfo != null) {
			int rotateDegree;
			if (picInfo == null) {
				rotateDegree = 0;
			} else {
				rotateDegree = picInfo.getRotateDegree();
			}

			// Decodes the picture into a preview bitmap. On failure, only this picture's info is
			// removed; its media id stays in recentDetectedMediaIds.
			Optional<Bitmap> bitmap = ImageUtils.decodeToPictureMessageBitmap(this, picInfo.getUri(), false, rotateDegree);
			if (!bitmap.isPresent()) {
				// cannot retrieve the image bitmap.
				recentDetectedPictureInfos.remove(picInfo);
				return;
			}

			Intent shareIntent = new Intent(this, DetectExternalImageIntentService.class);
			// Takes a snapshot of every picture detected so far, not just the one named in this
			// intent.
			shareIntent.putParcelableArrayListExtra(INTENT_MULTI_PICTURE_INFO_KEY, new ArrayList<PictureInfo>(recentDetectedPictureInfos));
			shareIntent.setAction(Action.SHARED.name());
			// With request code 0 and FLAG_UPDATE_CURRENT, a later notification updates the extras
			// of the existing PendingIntent, so a tap shares the newest snapshot.
			PendingIntent pendingContentIntent = PendingIntent.getService(this, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent deleteIntent = new Intent(this, DetectExternalImageIntentService.class);
			deleteIntent.setAction(Action.DELETED.name());
			PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The count shown is the number of detected media ids, which can be larger than the
			// number of infos in the snapshot.
			NemoManagers.notifyManager.notifyShareDetectedNewExternalImage(bitmap.get(), pendingContentIntent, pendingDeleteIntent, recentDetectedMediaIds.size());
		}
	}

	private void handleShared(Intent intent) {
		// Both sets are cleared before filtering, so detection starts fresh whether or not
		// anything ends up shared.
		recentDetectedMediaIds.clear();
		recentDetectedPictureInfos.clear();
		ArrayList<PictureInfo> allPicInfos = intent.getParcelableArrayListExtra(INTENT_MULTI_PICTURE_INFO_KEY);
		if (allPicInfos != null) {
			ArrayList<PictureInfo> cleanedPicInfos = new ArrayList<PictureInfo>();
			for (PictureInfo pictureInfo : allPicInfos) {
				// Keeps only pictures whose files still exist as bitmaps; pictures deleted since
				// detection are dropped.
				if (ImageUtils.isBitmapExist(Medias.findFile(DetectExternalImageIntentService.this, pictureInfo.getUri()))) {
					cleanedPicInfos.add(pictureInfo);
				}
			}

			if (!cleanedPicInfos.isEmpty()) {
				Intent shareIntent;
				// One picture goes straight to choosing a chat group; several open the
				// multi-select screen with the whole list.
				if (cleanedPicInfos.size() == 1) {
					shareIntent = SelectSharingChatGroupActivity.createExternalMediaFromDetectExternalImage(this, cleanedPicInfos);
				} else {
					shareIntent = new ImageMultiSelectActivity.CreateIntent(this, cleanedPicInfos);
				}
				// FLAG_ACTIVITY_NEW_TASK is needed because this activity is started from a service
				// context rather than an activity.
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(shareIntent);
			}
		}
	}

	private void handleStartSharingPicture(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String uriString = uri.toString();
			// Only a picture from MediaStore's external images resets detection and removes the
			// pending share notification.
			boolean isFromExternalContentUri = uriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
			if (isFromExternalContentUri) {
				recentDetectedMediaIds.clear();
				recentDetectedPictureInfos.clear();
				NemoManagers.notifyManager.cancelShareDetectedNewExternalImage();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Action.valueOf throws IllegalArgumentException for an unknown action name and
		// NullPointerException for a missing one.
		Action action = Action.valueOf(intent.getAction());
		switch (action) {
		case DETECTED:
			handleDetected(intent);
			break;
		case DELETED:
			handleDeleted(intent);
			break;
		case SHARED:
			handleShared(intent);
			break;
		case START_SHARING_PICTURE:
			handleStartSharingPicture(intent);
			break;
		default:
			break;
		}
	}

	public static class Receiver extends BroadcastReceiver {
		/**
		 * Receive the share picture event
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on share-picture broadcasts whose event code is START_SHARING, and
			// forwards the picture URI as the intent's data.
			if (intent.getAction().equals("com.obtazo.nemo.chat.model.SHARE_PICTURE_EVENT") && intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE").equals(SharePictureEvent.START_SHARING)) {
				Uri uri = intent.getParcelableExtra("com.obtazo.nemo.chat.model.KEY_URI");
				Intent startIntent = new Intent();
				startIntent.setAction(Action.START_SHARING_PICTURE.name());
				startIntent.setData(uri);
				startIntent.setClass(context, DetectExternalImageIntentService.class);
				context.startService(startIntent);
			}
		}
	}

}
