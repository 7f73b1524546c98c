/*
 * Base of the shareable media items. It keeps id, uri text, title and MIME type, writes them
 * either to a Parcel or through Java serialization, and leaves the sending to subclasses through
 * sendMessages. Equality and hashing use only id, uri and the exact class.
 */
package com.obtazo.nemo.android.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.nemo.group.model.ChatGroup;

import java.io.Serializable;
import java.util.List;

/**
 * A MediaStore item offered for sharing. The uri is kept as text so the object stays
 * Serializable.
 */
public abstract class MediaInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = 3516795730124657290L;

	private final String id;
	private final String uri;
	private final String title;
	private final String mimeType;

	public MediaInfo(String id, Uri uri, String title, String mimeType) {
		this.id = id;
		this.uri = uri == null ? null : uri.toString();
		this.title = title;
		this.mimeType = mimeType;
	}

	/**
	 * Reads id, uri, title and mimeType, in the order writeToParcel writes them.
	 */
	public MediaInfo(Parcel source) {
		id = source.readString();
		uri = source.readString();
		title = source.readString();
		mimeType = source.readString();
	}

	public String getId() {
		return id;
	}

	public Uri getUri() {
		// A null uri stays null; otherwise the stored text is parsed into a Uri on each call.
		return uri == null ? null : Uri.parse(uri);
	}

	public String getTitle() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public abstract boolean sendMessages(List<ChatGroup> groups, Context context);

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor, which reads the four strings back in the
		// same sequence.
		dest.writeString(id);
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(mimeType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass is used rather than instanceof, so a picture and a video with the same id and
		// uri are not equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MediaInfo other = (MediaInfo) obj;
		return (id == null ? other.id == null : id.equals(other.id))
				&& (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals. Title and MIME type are left out of both, so items
		// that differ only in those fields are equal.
		return 31 * (id == null ? 0 : id.hashCode()) + (uri == null ? 0 : uri.hashCode());
	}

	@Override
	public String toString() {
		return "MediaInfo [id=" + id + ", uri=" + uri + ", title=" + title + ", mimeType=" + mimeType + "]";
	}
}
