/*
 * Lists media kinds, each tied to the name of a local folder its files are kept in; several kinds
 * share one folder, and the thumbnail kinds use an "/s" subfolder of their parent kind's folder.
 */
package com.obtazo.nemo.android.service;

public enum MediaType {
	PICTURE("cubie_picture"), AUDIO("cubie_audio"), USERICON("cubie_icon"), COVER("temp"), SECRET_PICTURE("temp"), VIDEO(
			"cubie_video"), PAINT("cubie_paint"), MAP("map"), VOICE("cubie_voice"), VOID("cubie_void"), PICTURE_THUMBNAIL(
			"cubie_picture/s"), VIDEO_THUMBNAIL("cubie_video/s"), AUDIO_THUMBNAIL("cubie_audio/s"), PAINT_CACHE(
			"cubie_paint/s"), PalPlus("PalPlus");;

	protected final String localPreserveFolder;;

	MediaType(String localPreserveFolder) {
		this.localPreserveFolder = localPreserveFolder;
	}

	public String getLocalPreserveFolder() {
		return localPreserveFolder;
	}

	public final static String MEDIA_TYPE_KEY = "MEDIA_TYPE";
}
