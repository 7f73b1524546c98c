/*
 * Wraps a MediaStore picture together with its rotation so it can be parceled between components,
 * shown as an ImageSrc, or sent to chat groups as a normal or secret picture message. The rotation
 * goes along with every use: the parcel constructor reads it after the MediaInfo fields, matching
 * the order writeToParcel writes them, and toImageSrc and both send paths pass it on with the uri.
 */
package com.obtazo.nemo.android.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.imagesrc.ImageSrc;
import com.obtazo.nemo.util.imagesrc.ImageUriSrc;

import java.util.List;

/**
 * A picture in MediaStore; orientation is its rotation in degrees.
 */
public class PictureInfo extends MediaInfo {

	private static final long serialVersionUID = -1839520719436290571L;

	/**
	 * Android rebuilds parceled instances through the parcel constructor, so that constructor and
	 * writeToParcel must agree on field order.
	 */
	public static final Parcelable.Creator<PictureInfo> CREATOR = new Parcelable.Creator<PictureInfo>() {

		@Override
		public PictureInfo createFromParcel(Parcel source) {
			return new PictureInfo(source);
		}

		@Override
		public PictureInfo[] newArray(int size) {
			return new PictureInfo[size];
		}
	};

	private final int orientation;

	/**
	 * A picture known only by its uri, with no MediaStore id and no rotation.
	 */
	public static PictureInfo createPseudo(Uri uri) {
		// The title is the uri's last path segment, so a uri whose path ends in /images/42 gets
		// the title "42"; the id is "-1" and there is no mime type.
		return new PictureInfo("-1", uri, uri.getLastPathSegment(), 0, null);
	}

	public PictureInfo(String id, Uri uri, String title, int orientation, String mimeType) {
		super(id, uri, title, mimeType);
		this.orientation = orientation;
	}

	public PictureInfo(Parcel source) {
		super(source);
		// Read last because writeToParcel writes the orientation after the MediaInfo fields.
		orientation = source.readInt();
	}

	public int getRotateDegree() {
		return orientation;
	}

	public ImageSrc toImageSrc(Context context) {
		return new ImageUriSrc(context, getUri(), orientation);
	}

	@Override
	public boolean sendMessages(List<ChatGroup> groups, Context context) {
		// The chatting manager gets the uri and rotation, and its boolean result is returned.
		return NemoManagers.chattingManager.sendPictureMessages(context, groups, getUri(), orientation, null);
	}

	public boolean sendSecretMessages(List<ChatGroup> groups, Context context) {
		// Same as sendMessages but through the secret-message path; this method is not an override
		// of MediaInfo.
		return NemoManagers.chattingManager.sendSecretPictureMessages(context, groups, getUri(), orientation, null);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(orientation);
	}

	@Override
	public String toString() {
		return "PictureInfo [orientation=" + orientation + ", " + super.toString() + "]";
	}
}
