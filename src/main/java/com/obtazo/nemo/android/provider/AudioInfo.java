/*
 * An audio media item that can be passed between Android components as a Parcelable. It extends
 * MediaInfo with an album id, an artist and a file suffix. The parcel constructor reads these
 * three strings in the same order writeToParcel writes them, after the superclass's fields.
 * getAlbumArtUri looks up the album's art path in MediaStore's albums table, and sendMessages
 * passes the item to the chatting manager for delivery to chat groups.
 */
package com.obtazo.nemo.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.Logger;

import java.util.List;

public class AudioInfo extends MediaInfo {

	private static final long serialVersionUID = -7212651137873711676L;

	public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {

		@Override
		public AudioInfo createFromParcel(Parcel source) {
			return new AudioInfo(source);
		}

		@Override
		public AudioInfo[] newArray(int size) {
			return new AudioInfo[size];
		}
	};

	final Logger logger = Logger.getInstance();

	private final String albumId;
	private final String artist;
	private final String suffix;

	/**
	 * Reads the superclass fields first and then the three strings, in exactly the order
	 * writeToParcel writes them; if the two orders differ, unparceled objects get their fields
	 * swapped.
	 */
	public AudioInfo(Parcel source) {
		super(source);
		albumId = source.readString();
		artist = source.readString();
		suffix = source.readString();
	}

	public AudioInfo(String id, Uri uri, String title, String albumId, String artist, String mimeType, String suffix) {
		super(id, uri, title, mimeType);
		this.albumId = albumId;
		this.artist = artist;
		this.suffix = suffix;
	}

	/**
	 * Returns null when albumId is null or not positive, when no album row is found, or when the
	 * row has no art path. A non-numeric albumId makes Long.parseLong throw NumberFormatException.
	 * For example, albumId "12" queries the albums content URI with 12 appended and reads only the
	 * album-art column.
	 */
	public Uri getAlbumArtUri(Context context) {
		Uri result = null;
		if (getAlbumId() != null && Long.parseLong(getAlbumId()) > 0) {
			final ContentResolver res = context.getContentResolver();
			Cursor cursor = res.query(ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Long.parseLong(getAlbumId())),
					new String[] { MediaStore.Audio.AlbumColumns.ALBUM_ART }, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					String albumArtUri = cursor.getString(0);
					if (albumArtUri == null) {
						// Returning here still runs the finally block, so the cursor is closed on
						// this path too.
						return null;
					}
					result = Uri.parse(albumArtUri);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	public String getAlbumId() {
		return albumId;
	}

	public String getArtist() {
		return artist;
	}

	public String getSuffix() {
		return suffix;
	}

	@Override
	public boolean sendMessages(List<ChatGroup> groups, Context context) {
		return NemoManagers.chattingManager.sendAudioMessages(groups, this, context);
	}

	@Override
	public String toString() {
		return "AudioInfo [albumId=" + albumId + ", artist=" + artist + ", suffix=" + suffix + ", toString()="
				+ super.toString() + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass writes its fields first, matching the super(source) call in the parcel
		// constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(albumId);
		dest.writeString(artist);
		dest.writeString(suffix);
	}

}
