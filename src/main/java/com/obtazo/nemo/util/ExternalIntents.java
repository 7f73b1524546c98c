/*
 * Builds and starts intents that hand work to other apps: opening this app's store page, picking
 * an image or video, taking a camera photo and playing an audio file. The pick and camera helpers
 * catch ActivityNotFoundException and show a toast instead, so a device without a matching app
 * does not crash. The pick and camera results come back to the caller's onActivityResult under the
 * given request code.
 */
package com.obtazo.nemo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * The common place for picking photos or videos from the gallery, taking photos with the camera etc...
 */
public class ExternalIntents {

	/**
	 * Returns an intent for this app's store page, preferring the market scheme and falling back
	 * to the https page.
	 */
	public static Intent createGooglePlayIntent(Context context, String referrerToEncode) {

		String param = "";
		// A null, empty or whitespace-only referrer adds no referrer parameter.
		if (StringUtils.isBlank(referrerToEncode)) {
		} else {
			// The referrer is URL-encoded here before it is appended.
			param = "&referrer=" + Uri.encode(referrerToEncode);
		}
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()
				+ param));
		// When the helper resolves no package for the market URI, the web URL with the same
		// parameters is used.
		if (Contexts.resolvePackageNameForIntent(context, marketIntent) == null) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
					+ context.getPackageName() + param));
		} else {
			return marketIntent;
		}

	}

	private static void intentActionPick(Activity activity, String type, int errorMsgResId, int requestCode) {
		try {

			Intent intentPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intentPic.setType(type);
			activity.startActivityForResult(intentPic, requestCode);
		} catch (ActivityNotFoundException e) {
			NemoUIs.showToast(activity, errorMsgResId);
		}
	}

	/**
	 * Starting from the fragment routes the result to that fragment's onActivityResult rather than
	 * only to its activity's.
	 */
	private static void intentActionPick(Fragment fragment, String type, int errorMsgResId, int requestCode) {
		try {
			Intent intentPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intentPic.setType(type);
			fragment.startActivityForResult(intentPic, requestCode);
		} catch (ActivityNotFoundException e) {
			NemoUIs.showToast(fragment.getActivity(), errorMsgResId);
		}
	}

	public static void intentCamera(Activity activity, int requestCode) {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the photo into the temp file given by the file service, so the
			// caller reads it from there after the result arrives.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(NemoManagers.nemoFileService.getTempCameraPhoto()));
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity.getApplicationContext(), R.string.error_feature_not_support_camera, Toast.LENGTH_SHORT).show();
		}
	}

	public static void intentPickPhoto(Activity activity, int requestCode) {
		intentActionPick(activity, "image/*", R.string.error_feature_not_support_pick_photo, requestCode);
	}

	public static void intentPickPhoto(Fragment fragment, int requestCode) {
		intentActionPick(fragment, "image/*", R.string.error_feature_not_support_pick_photo, requestCode);
	}

	/**
	 * Unlike photos, video picking has only an Activity variant.
	 */
	public static void intentPickVideo(Activity activity, int requestCode) {
		intentActionPick(activity, "video/*", R.string.error_feature_not_support_pick_video, requestCode);
	}

	/**
	 * No catch here: ActivityNotFoundException reaches the caller if no app handles audio.
	 */
	public static void intentPlayMusic(Context context, File file) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "audio/*");
		context.startActivity(intent);
	}

}
