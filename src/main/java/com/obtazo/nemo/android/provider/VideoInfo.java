/*
 * Describes a MediaStore video that holds only the MediaInfo fields, so parceling and toString
 * defer to MediaInfo. Unlike a picture, sending hands the whole object to the chatting manager
 * rather than its uri.
 */
package com.obtazo.nemo.android.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.group.model.ChatGroup;

import java.util.List;

/**
 * A video in MediaStore.
 */
public class VideoInfo extends MediaInfo {

	private static final long serialVersionUID = 6271829467183057719L;

	/**
	 * The parcel constructor reads only what MediaInfo wrote, since this class adds no fields.
	 */
	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {

		@Override
		public VideoInfo createFromParcel(Parcel source) {
			return new VideoInfo(source);
		}

		@Override
		public VideoInfo[] newArray(int size) {
			return new VideoInfo[size];
		}
	};

	public VideoInfo(String id, Uri uri, String title, String mimeType) {
		super(id, uri, title, mimeType);
	}

	public VideoInfo(Parcel source) {
		super(source);
	}

	@Override
	public boolean sendMessages(List<ChatGroup> groups, Context context) {
		// The whole VideoInfo is passed, so the chatting manager reads whatever fields it needs.
		return NemoManagers.chattingManager.sendVideoMessages(groups, this);
	}

	@Override
	public String toString() {
		return "VideoInfo [" + super.toString() + "]";
	}
}
