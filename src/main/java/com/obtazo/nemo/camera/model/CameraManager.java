/*
 * Chooses camera preview, picture and video sizes from device-supported lists and names the files
 * that camera output goes to. Size choice sorts the caller's lists in place by pixel area and
 * matches aspect ratios within 0.0001; the screen-aware method falls back to the plain best-fit
 * method when it finds no match. The static helpers send media-scan and gallery-refresh broadcasts
 * for saved pictures.
 */
package com.obtazo.nemo.camera.model;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CameraManager {

	// manage directory
	private static final String DIRECTORY_CAMERA = "Camera";
	private static final String GALLERY_PICTURE_PREFIX = "cubie_";

	/**
	 * Orders by pixel area ascending, e.g. 640x480 (307200) before 1280x720 (921600); sizes of
	 * equal area compare as equal.
	 */
	private final Comparator<Size> sizeComparator = new Comparator<Size>() {
		@Override
		public int compare(Size first, Size second) {
			long diff = first.width * first.height - second.width * second.height;
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * trimToEmpty makes a null title return false rather than fail.
	 */
	public static boolean isCubieGallery(PictureInfo picInfo) {
		return StringUtils.trimToEmpty(picInfo.getTitle()).startsWith(GALLERY_PICTURE_PREFIX);
	}
	
	public static void intentScanPic(Context context, Uri uri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		context.sendBroadcast(mediaScanIntent);
	}

	public static void intentRefreshGallery(Context context, Uri path) {
		// Only paths containing DCIM/Camera trigger the gallery scan broadcast; other paths are
		// ignored.
		if (StringUtils.contains(path.getPath(), Environment.DIRECTORY_DCIM + File.separator + DIRECTORY_CAMERA)) {
			NemoManagers.broadcastService.broadcastScanGallery();
		}
	}

	public void deleteTempVideoFile() {
		FileUtils.deleteQuietly(getTempVideoFile());
	}

	/**
	 * Returns the first size in list order with the preview's ratio and both sides at least 960,
	 * else null; callers sort ascending, so it is the smallest such, e.g. preview 1280x720 skips
	 * picture 1280x720 (height 720) and takes 1920x1080.
	 */
	private Size findPictureSizeByPreviewSize(Size previewSize, List<Size> pictureSizes) {
		double previewRatio = 1.0 * previewSize.width / previewSize.height;
		Size pictureSize = null;
		for (Size size : pictureSizes) {
			double pictureRatio = 1.0 * size.width / size.height;
			if (Math.abs(pictureRatio - previewRatio) < 0.0001) {
				if (size.width >= 960 && size.height >= 960) {
					pictureSize = size;
					break;
				}
			}
		}
		return pictureSize;
	}

	public Pair<Size, Size> getBestFitPreviewAndPictureSize(List<Size> previewSizes, List<Size> pictureSizes) {
		Pair<Size, Size> result = null;
		// Returns null when either list is null or empty.
		if (previewSizes != null && !previewSizes.isEmpty() && pictureSizes != null && !pictureSizes.isEmpty()) {
			Collections.sort(previewSizes, sizeComparator);
			Collections.sort(pictureSizes, sizeComparator);
			// step 1: get the picture size first
			Size pictureSize = null;
			// After the ascending sort this picks the smallest picture with both sides at least
			// 960; if none qualifies, the loop ends on the largest.
			for (Size size : pictureSizes) {
				pictureSize = size;
				if (size.width >= 960 && size.height >= 960) {
					break;
				}
			}
			// step 2: get the ratio
			Size previewSize = null;
			double pictureSizeRatio = 1.0 * pictureSize.width / pictureSize.height;
			// Reversed so the ratio search prefers the largest preview, and get(0) below is the
			// largest when no ratio matches; the caller's list stays in descending order.
			Collections.reverse(previewSizes);
			// step 3: try to pick a preview size with same ratio
			for (Size size : previewSizes) {
				double previewSizeRatio = 1.0 * size.width / size.height;
				if (Math.abs(pictureSizeRatio - previewSizeRatio) < 0.0001) {
					previewSize = size;
					break;
				}
			}
			if (previewSize == null) {
				previewSize = previewSizes.get(0);
			}
			result = new Pair<Camera.Size, Camera.Size>(previewSize, pictureSize);
		}
		return result;
	}
	
	/**
	 * Walks previews from smallest up, skipping square ones and those whose height is below the
	 * screen width, and takes the first with a matching picture; e.g. with screen width 720,
	 * 640x480 is skipped and 1280x720 wins if a 1920x1080 picture exists.
	 */
	public Pair<Size, Size> getBestFitPreviewAndPictureSizeWithScreenSize(Context context, List<Size> previewSizes, List<Size> pictureSizes) {
		Pair<Size, Size> result = null;
		if (previewSizes != null && !previewSizes.isEmpty() && pictureSizes != null && !pictureSizes.isEmpty()) {
			int screenWidth = NemoUIs.getScreenWidth(context);
			Collections.sort(previewSizes, sizeComparator);
			Collections.sort(pictureSizes, sizeComparator);
			
			Size targetPreviewSize = null;
			Size targetPictureSize = null;
			for (Size candidatePreviewSize : previewSizes) {
				// preview size must not be square
				if (candidatePreviewSize.width == candidatePreviewSize.height) {
					continue;
				}
				// preview size should not be less than screen size
				if (candidatePreviewSize.height < screenWidth) {
					continue;
				}
				// we need to find a picture size with smallest available size
				// and at same ratio
				Size candidatePictureSize = findPictureSizeByPreviewSize(
						candidatePreviewSize, pictureSizes);
				if (candidatePictureSize != null) {
					targetPreviewSize = candidatePreviewSize;
					targetPictureSize = candidatePictureSize;
					break;
				}
			}
			
			// if not found at step 1: get the largest size available, and get smallest picture size with same ratio
			if (targetPreviewSize == null || targetPictureSize == null) {
				// Second attempt: the largest preview, which is last after the ascending sort.
				targetPictureSize = findPictureSizeByPreviewSize(
						previewSizes.get(previewSizes.size() - 1), pictureSizes);
				// With no match here either, the plain best-fit method decides, re-sorting and
				// reversing the same lists.
				if (targetPictureSize == null) {
					// step 3 : can't find recommend camera size, fallback to previous best fit
					return getBestFitPreviewAndPictureSize(previewSizes, pictureSizes);
				} else {
					// step 2-1: get largest preview camera size 
					targetPreviewSize = previewSizes.get(previewSizes.size() - 1);
				}
			}
			
			result = new Pair<Camera.Size, Camera.Size>(targetPreviewSize, targetPictureSize);
		}
		return result;
	}

	/**
	 * Returns the largest preview no bigger than the profile's frame in either side and with the
	 * same ratio, e.g. profile 720x480: 800x480 is skipped, 720x480 chosen; null for an empty
	 * list, no profile, or no match.
	 */
	public Size getBestFitPreviewSizeForVideo(List<Size> previewSizes) {
		Size result = null;
		if (previewSizes == null || previewSizes.isEmpty()) {
			return result;
		}
		CamcorderProfile camcorderProfile = getCamcorderProfile();
		if (camcorderProfile == null) {
			return result;
		}
		Collections.sort(previewSizes, sizeComparator);
		Collections.reverse(previewSizes);
		double videoRatio = 1.0 * camcorderProfile.videoFrameWidth / camcorderProfile.videoFrameHeight;
		for (Size size : previewSizes) {
			if (size.width > camcorderProfile.videoFrameWidth || size.height > camcorderProfile.videoFrameHeight) {
				continue;
			}
			double previewRatio = 1.0 * size.width / size.height;
			if (Math.abs(videoRatio - previewRatio) < 0.0001) {
				if (result == null) {
					result = size;
					break;
				}
			}
		}
		return result;
	}
	

	/**
	 * Retrieve the largest video recording profile among the supported candidates.
	 */
	public CamcorderProfile getCamcorderProfile() {
		CamcorderProfile bestProfile = null;
		// Below API 11 only QUALITY_HIGH is used; later versions compare four fixed qualities.
		if (Build.VERSION.SDK_INT < 11) {
			bestProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

		} else {
			int[] availableVideos = new int[] { CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF,
					CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_QVGA };
			for (int id : availableVideos) {
				if (CamcorderProfile.hasProfile(id)) {
					CamcorderProfile camcorderProfile = CamcorderProfile.get(id);
					// A candidate replaces the current best only when both width and height are
					// strictly larger, so on a tie the quality checked earlier stays.
					if (bestProfile == null || bestProfile.videoFrameWidth < camcorderProfile.videoFrameWidth
							&& bestProfile.videoFrameHeight < camcorderProfile.videoFrameHeight) {
						bestProfile = camcorderProfile;
					}
				}
			}
		}
		return bestProfile;
	}

	public File getTempVideoFile() {
		// Same file name on every call, so deleteTempVideoFile removes the file this returns.
		return NemoManagers.nemoFileService.getTempFile("camera.mp4");
	}

	public File getTempPhotoFile() {
		return NemoManagers.nemoFileService.getTempFile("camera.jpg");
	}

	/**
	 * A new file in the device's DCIM/Camera folder, named with the gallery prefix and the time,
	 * e.g. cubie_20240101_120000_123.jpg. Creates the folder if needed.
	 */
	public File getFileInGallery() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), DIRECTORY_CAMERA);
		dir.mkdirs();
		// Millisecond resolution keeps names distinct for shots taken in different milliseconds;
		// Locale.US keeps the digits ASCII.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, GALLERY_PICTURE_PREFIX + time + ".jpg");
	}

}
