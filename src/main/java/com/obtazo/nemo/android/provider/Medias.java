/*
 * Runs MediaStore queries for pictures, videos and music and maps each row to PictureInfo,
 * VideoInfo or AudioInfo. The to* helpers read columns by position from the matching projection.
 * Every query goes through query, which returns null on a RuntimeException; each public reader
 * treats null as no rows and closes its cursor in a finally block. listRecent serves both the
 * folder-limited lists and the device-wide list. getLastImageId gives an id that
 * deleteOneImageAfter takes as its lower bound.
 */
package com.obtazo.nemo.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.gallery.AlbumInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * MediaStore queries for the pickers and share screens. Lists are newest first.
 */
public final class Medias {

	/**
	 * Number of pictures in one page of listPicturesByAlbum.
	 */
	private static final int ALBUM_PAGE_SIZE = 60;

	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private static final Uri AUDIOS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	/**
	 * The to* helpers read these columns by position. For pictures the order is 0 id, 1 title, 2
	 * orientation, 3 MIME type. Column 0 must be _ID in every projection, because item uris are
	 * built from getLong(0).
	 */
	private static final String[] PICTURE_PROJECTION = new String[] { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.TITLE, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE };
	/**
	 * toVideo reads 0 id, 1 title, 2 MIME type.
	 */
	private static final String[] VIDEO_PROJECTION = new String[] { MediaStore.Video.Media._ID,
			MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE };
	/**
	 * toAudio reads id, title, album id, artist and MIME type in this order. It uses index 5, the
	 * file path, only to get the file extension.
	 */
	private static final String[] AUDIO_PROJECTION = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATA };
	/**
	 * The first four columns repeat the picture projection, so toPicture can read these rows.
	 * Columns 4 and 5 are the folder id and folder name that listAlbums groups by.
	 */
	private static final String[] ALBUM_PROJECTION = new String[] { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.TITLE, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	private Medias() {
	}

	private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args,
			String sortOrder) {
		try {
			return context.getContentResolver().query(uri, projection, selection, args, sortOrder);
		} catch (RuntimeException e) {
			// A refused permission or any other runtime failure of the provider becomes null,
			// which every caller treats as no rows.
			return null;
		}
	}

	private static PictureInfo toPicture(Cursor c, Uri uri) {
		return new PictureInfo(c.getString(0), uri, c.getString(1), c.getInt(2), c.getString(3));
	}

	private static VideoInfo toVideo(Cursor c, Uri uri) {
		return new VideoInfo(c.getString(0), uri, c.getString(1), c.getString(2));
	}

	private static AudioInfo toAudio(Cursor c, Uri uri) {
		return new AudioInfo(c.getString(0), uri, c.getString(1), c.getString(2), c.getString(3), c.getString(4),
				suffixOf(c.getString(5)));
	}

	private static String suffixOf(String path) {
		// The path is wrapped in a file uri so MimeTypeMap can take the extension from it, e.g.
		// "/sdcard/Music/a.mp3" gives "mp3".
		return path == null ? null : MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
	}

	private static String resolveMimeType(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			// The extension is lowercased so "IMG.JPG" finds the same entry as "img.jpg". Content
			// uris instead ask the provider for their type.
			return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		return context.getContentResolver().getType(uri);
	}

	/**
	 * Finds the picture, video or music behind a file or content uri; a content uri the MediaStore
	 * does not know still gives an entry with id "-1". Returns null for other kinds or unknown
	 * files.
	 */
	public static MediaInfo findMediaFilePath(Context context, Uri uri) {
		String mimeType = resolveMimeType(context, uri);
		if (mimeType == null) {
			return null;
		}
		Uri table;
		String[] projection;
		// The MIME prefix picks the table and the projection; for example, an "image/png" uri is
		// read with the picture columns. Any other type, such as "application/pdf", returns null.
		if (mimeType.startsWith("image/")) {
			table = IMAGES;
			projection = PICTURE_PROJECTION;
		} else if (mimeType.startsWith("video/")) {
			table = VIDEOS;
			projection = VIDEO_PROJECTION;
		} else if (mimeType.startsWith("audio/")) {
			table = AUDIOS;
			projection = AUDIO_PROJECTION;
		} else {
			return null;
		}
		Cursor cursor;
		// A file uri is matched against the DATA path column of the chosen table. A content uri is
		// queried directly, using the projection of its MIME kind.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			cursor = query(context, table, projection, MediaStore.MediaColumns.DATA + " = ?",
					new String[] { uri.getPath() }, null);
		} else {
			cursor = query(context, uri, projection, null, null, null);
		}
		try {
			if (cursor != null && cursor.moveToFirst()) {
				// A reference comparison is enough because table is always one of the three
				// constants.
				if (table == IMAGES) {
					return toPicture(cursor, uri);
				} else if (table == VIDEOS) {
					return toVideo(cursor, uri);
				}
				return toAudio(cursor, uri);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Fallback when no MediaStore row matched. A file uri must still name an existing file,
		// while a content uri is accepted as it is. The entry takes the last path segment as its
		// title and orientation 0.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && !new File(uri.getPath()).isFile()) {
			return null;
		}
		String title = uri.getLastPathSegment();
		if (table == IMAGES) {
			return new PictureInfo("-1", uri, title, 0, mimeType);
		} else if (table == VIDEOS) {
			return new VideoInfo("-1", uri, title, mimeType);
		}
		// Without a row there is no album id or artist, so the suffix is derived from the MIME
		// type instead of a path.
		return new AudioInfo("-1", uri, title, null, null, mimeType,
				MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
	}

	/**
	 * The local file behind a file uri or a MediaStore content uri, or null.
	 */
	public static File findFile(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String path = null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			path = uri.getPath();
		} else {
			// For a content uri the path comes from the DATA column. If the query fails or finds
			// no row, the path stays null.
			Cursor cursor = query(context, uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						path = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// Only an existing regular file is returned, so a stale row or a directory gives null.
		return file.isFile() ? file : null;
	}

	/**
	 * Selection matching items stored under one of the folders; null when no folder is usable.
	 */
	private static String[] folderArgs(File[] dirs) {
		List<String> args = new ArrayList<String>();
		for (File dir : dirs) {
			if (dir != null) {
				// Each folder becomes a LIKE prefix that matches anything below it, e.g.
				// "/sdcard/DCIM" gives "/sdcard/DCIM/%". Null entries are skipped.
				args.add(dir.getAbsolutePath() + "/%");
			}
		}
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	private static String folderSelection(int count) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			// A count of 2 builds "(_data LIKE ? OR _data LIKE ?)", one placeholder for each
			// folder argument.
			sb.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DATA).append(" LIKE ?");
		}
		return sb.append(")").toString();
	}

	private interface RowMapper<T> {
		T map(Cursor cursor, Uri uri);
	}

	private static <T> List<T> listRecent(Context context, Uri table, String[] projection, int max, File[] dirs,
			RowMapper<T> mapper) {
		String selection = null;
		String[] args = null;
		// A null dirs means no folder filter, so the whole table is read. A non-null array whose
		// entries are all null gives an empty list rather than every item.
		if (dirs != null) {
			args = folderArgs(dirs);
			if (args == null) {
				return new ArrayList<T>();
			}
			selection = folderSelection(args.length);
		}
		List<T> result = new ArrayList<T>();
		Cursor cursor = query(context, table, projection, selection, args,
				MediaStore.MediaColumns.DATE_ADDED + " DESC");
		if (cursor == null) {
			return result;
		}
		try {
			// Reading stops at max items even if rows remain; a max of 0 or less gives an empty
			// list.
			while (result.size() < max && cursor.moveToNext()) {
				// The item uri is the table uri with the row's _ID appended.
				result.add(mapper.map(cursor, ContentUris.withAppendedId(table, cursor.getLong(0))));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Shared by listRecentPictures and listRecentPicturesAsync, which map picture rows the same
	 * way.
	 */
	private static final RowMapper<PictureInfo> PICTURE = new RowMapper<PictureInfo>() {
		@Override
		public PictureInfo map(Cursor cursor, Uri uri) {
			return toPicture(cursor, uri);
		}
	};

	/**
	 * Music stored under the given folders.
	 */
	public static List<AudioInfo> listRecentMusics(Context context, int max, File[] dirs) {
		return listRecent(context, AUDIOS, AUDIO_PROJECTION, max, dirs, new RowMapper<AudioInfo>() {
			@Override
			public AudioInfo map(Cursor cursor, Uri uri) {
				return toAudio(cursor, uri);
			}
		});
	}

	/**
	 * Pictures stored under the given folders.
	 */
	public static List<PictureInfo> listRecentPictures(Context context, int max, File[] dirs) {
		return listRecent(context, IMAGES, PICTURE_PROJECTION, max, dirs, PICTURE);
	}

	/**
	 * Videos stored under the given folders.
	 */
	public static List<VideoInfo> listRecentVideos(Context context, int max, File[] dirs) {
		return listRecent(context, VIDEOS, VIDEO_PROJECTION, max, dirs, new RowMapper<VideoInfo>() {
			@Override
			public VideoInfo map(Cursor cursor, Uri uri) {
				return toVideo(cursor, uri);
			}
		});
	}

	/**
	 * The newest pictures of the whole device, read on a background thread.
	 */
	public static IFuture<List<PictureInfo>> listRecentPicturesAsync(final Context context, final int max) {
		return Futures.async(new Callable<List<PictureInfo>>() {
			@Override
			public List<PictureInfo> call() {
				// A null dirs drops the folder filter, so every picture in the table is a
				// candidate.
				return listRecent(context, IMAGES, PICTURE_PROJECTION, max, null, PICTURE);
			}
		});
	}

	/**
	 * One entry per picture folder, showing its newest picture and its picture count.
	 */
	public static List<AlbumInfo> listAlbums(Context context) {
		Cursor cursor = query(context, IMAGES, ALBUM_PROJECTION, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return Collections.emptyList();
		}
		// Three insertion-ordered maps keyed by bucket id. Rows come newest first, so the first
		// row of a bucket is its newest picture and becomes the cover, and buckets keep the order
		// of their newest pictures.
		Map<String, PictureInfo> covers = new LinkedHashMap<String, PictureInfo>();
		Map<String, String> names = new LinkedHashMap<String, String>();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		try {
			while (cursor.moveToNext()) {
				String bucketId = cursor.getString(4);
				// Rows without a folder id belong to no album.
				if (bucketId == null) {
					continue;
				}
				Integer count = counts.get(bucketId);
				// A null count means the bucket is new. For example, three rows of bucket X take
				// the cover and name from the first row and end with count 3.
				if (count == null) {
					covers.put(bucketId, toPicture(cursor, ContentUris.withAppendedId(IMAGES, cursor.getLong(0))));
					names.put(bucketId, cursor.getString(5));
					count = 0;
				}
				counts.put(bucketId, count + 1);
			}
		} finally {
			cursor.close();
		}
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		for (Map.Entry<String, PictureInfo> entry : covers.entrySet()) {
			PictureInfo cover = entry.getValue();
			// Each album reuses the cover picture's fields and adds the bucket id, the folder name
			// and the count.
			albums.add(new AlbumInfo(cover.getId(), cover.getUri(), cover.getTitle(), cover.getRotateDegree(),
					cover.getMimeType(), entry.getKey(), names.get(entry.getKey()), counts.get(entry.getKey())));
		}
		return albums;
	}

	/**
	 * One page of an album's pictures, starting at offset.
	 */
	public static List<PictureInfo> listPicturesByAlbum(Context context, String albumId, int offset) {
		List<PictureInfo> result = new ArrayList<PictureInfo>();
		Cursor cursor = query(context, IMAGES, PICTURE_PROJECTION, MediaStore.Images.Media.BUCKET_ID + " = ?",
				new String[] { albumId }, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return result;
		}
		try {
			// moveToPosition is false for an offset past the last row or a negative one, which
			// gives an empty page. Otherwise the row at offset is taken, followed by rows up to
			// ALBUM_PAGE_SIZE in total; offset 60 gives rows 60 to 119.
			if (cursor.moveToPosition(offset)) {
				do {
					result.add(toPicture(cursor, ContentUris.withAppendedId(IMAGES, cursor.getLong(0))));
				} while (result.size() < ALBUM_PAGE_SIZE && cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The largest picture id in MediaStore, 0 when there is none.
	 */
	public static int getLastImageId(Context context) {
		Cursor cursor = query(context, IMAGES, new String[] { MediaStore.Images.Media._ID }, null, null,
				MediaStore.Images.Media._ID + " DESC");
		if (cursor == null) {
			return 0;
		}
		try {
			// Sorting by _ID descending puts the largest id in the first row.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes the first picture added after the given id (e.g. the gallery copy of a camera shot)
	 * and returns how many rows were deleted.
	 */
	public static int deleteOneImageAfter(Context context, int imageId) {
		// Ascending _ID order makes the first row the smallest id above imageId; ids 10, 11 and 12
		// with imageId 10 select 11.
		Cursor cursor = query(context, IMAGES, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media._ID + " > ?", new String[] { String.valueOf(imageId) },
				MediaStore.Images.Media._ID + " ASC");
		if (cursor == null) {
			return 0;
		}
		long id;
		try {
			if (!cursor.moveToFirst()) {
				return 0;
			}
			id = cursor.getLong(0);
		} finally {
			// The cursor is closed before the delete runs.
			cursor.close();
		}
		// Deleting by the row's own uri removes at most that one row, and the provider's count of
		// deleted rows is returned.
		return context.getContentResolver().delete(ContentUris.withAppendedId(IMAGES, id), null, null);
	}
}
