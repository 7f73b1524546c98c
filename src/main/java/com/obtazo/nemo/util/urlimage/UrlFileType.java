/*
 * Maps a download URL to a cache file under a per-type folder in external storage. getKeyPath
 * builds the relative path from the folder, the uppercase MD5 hex of the URL and the URL's
 * extension, and getFile resolves that path through DeviceExternalStorage.
 */
package com.obtazo.nemo.util.urlimage;

import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum UrlFileType {
	STICKER_NOTICE_THUMBNAIL("temp" + File.separator + "sticker_thumbnail"),
	
	AD_ITEM("temp" + File.separator + "ad_item"),

	OPEN_API_APP_MSG_IMAGE("temp" + File.separator + "open_api_app_msg_image"),
	
	OPEN_API_APP_MSG_BUTTON("temp" + File.separator + "open_api_app_msg_button"),
	FORUM_TEMP_IMAGES("temp" + File.separator + "forum"),
	FORUM_PRESERVE_IMAGES("cubie_forum"),
	YOUTUBE_THUMBNAIL("temp"+File.separator+"youtube"),
	GOOGLE_IMAGES("temp"+File.separator+"google");

	private String localFolder;

	private static String MD5(String text){
		byte[] b;
		try {
			b = MessageDigest.getInstance("MD5").digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 not supported");
		}
		StringBuffer buf = new StringBuffer();
		for(byte bs :b){
			// High nibble first, then low nibble, for each byte, giving 32 uppercase hex
			// characters for the 16-byte digest.
			buf.append("0123456789ABCDEF".charAt((bs & 0xF0)>>4));
			buf.append("0123456789ABCDEF".charAt((bs & 0x0F)));
		}
		return buf.toString();
	}
	private UrlFileType(String localFolder) {
		this.localFolder = localFolder;
	}
	public File getFile(String fileUrl){
		return DeviceExternalStorage.getInstance().getFile(getKeyPath(fileUrl));
	}
	public String getKeyPath(String fileUrl) {
		// Everything from the last '.' is kept as the extension, so the URL must contain one or
		// substring(-1) throws.
		return localFolder+ File.separator+MD5(fileUrl)+fileUrl.substring(fileUrl.lastIndexOf("."));
	}
}
