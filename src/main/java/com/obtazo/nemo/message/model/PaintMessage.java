/*
 * Describes a paint image sent as a chat message: one file with a name, byte length, width and
 * height, whose upload state is a single complete flag. The file name feeds every storage
 * location: a local path under the paint folder, thumbnail cache paths keyed by message id plus
 * the file's extension, and a remote key under the sender's id. That remote key is placed in the
 * default or a named region according to the S3 endpoint. createBySender starts a message
 * incomplete, and complete() marks it done later.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PaintMessage extends AbstractMediaMessage {

	private static final long serialVersionUID = 2025205813511307731L;
	
	public static final int WIDTH_OF_PAINT = 640;
	public static final int HEIGHT_OF_PAINT = 480;
	
	/**
	 * Starts with complete false, then calls initial() and updateTransferAsTransfering(0) in that
	 * order, as PictureMessage's factories do.
	 */
	public static PaintMessage createBySender(String fileName, long fileLength, int paintWidth, int paintHeight, String s3endpoint) {
		PaintMessage paintMessage = new PaintMessage(fileName, fileLength, paintWidth, paintHeight, false, s3endpoint);
		paintMessage.initial();
		paintMessage.updateTransferAsTransfering(0);
		return paintMessage;
	}
	
	@Override
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_paint) + "</span>";
	}
	
	/**
	 * Only the last segment of fileName is kept, so "a/b/x.png" maps to "cubie/cubie_paint/x.png",
	 * the same path as the bare "x.png".
	 */
	public static LocalKeyPath createLocalKeyPath(String fileName) {
		return new ExternalLocalKeyPath(String.format("cubie/cubie_paint/%s", FilenameUtils.getName(fileName)));
	}
	
	/**
	 * Example: message id "m1" and extension "png" give "cubie/cubie_paint/s/m1_cache.png".
	 */
	private static LocalKeyPath createThumbCacheLocalKeyPath(String messageId, String ext) {
		return new ExternalLocalKeyPath(String.format("cubie/cubie_paint/s/%s_cache.%s", messageId, ext));
	}

	private final String fileName;
	/**
	 * The only mutable field; nothing in this class sets it back to false once complete() has run.
	 */
	private boolean complete;
	private final long fileLength;	
	private final int paintWidth;
	private final int paintHeight;
	
	/**
	 * Private, so outside code gets instances from createBySender or from Jackson, which reads
	 * complete from the JSON as stored.
	 */
	@JsonCreator
	private PaintMessage(
			@JsonProperty("fileName") String fileName, @JsonProperty("fileLength") long fileLength, 
			@JsonProperty("paintWidth") int paintWidth, @JsonProperty("paintHeight") int paintHeight, 
			@JsonProperty("complete") boolean complete,
			@JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.fileName = fileName;
		this.complete = complete;
		this.fileLength = fileLength;
		this.paintWidth = paintWidth;
		this.paintHeight = paintHeight;
	}

	public void complete() {
		complete = true;
	}

	/**
	 * Holds only the main file's path; neither thumbnail cache path is included.
	 */
	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		List<LocalKeyPath> all = new ArrayList<LocalKeyPath>();
		all.add(getLocalKeyPath());
		return all;
	}

	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		List<RemoteKeyPath> all = new ArrayList<RemoteKeyPath>();
		all.add(getRemoteKeyPathWithS3EndPoint());
		return all;
	}

	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath();
	}

	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint();
	}
	
	/**
	 * For example "Sketch.PNG" gives PNG while "a.jpg" gives JPEG; a null fileName throws
	 * NullPointerException.
	 */
	public Bitmap.CompressFormat getCacheFileCompressFormat() {
		// PNG when the file name ends with "png", otherwise JPEG
		return getFileName().toLowerCase().endsWith(Bitmap.CompressFormat.PNG.name().toLowerCase())
				? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
	}
	
	/**
	 * For message "m1" and file "a.png" this gives "cubie/cubie_paint/s/m1_s.png", differing from
	 * the current cache path only by "_s" in place of "_cache".
	 */
	public LocalKeyPath getDeprecatedThumbCacheLocalKeyPath() {
		/* backward compatibility: the old thumbnail cache path */

		String extension = FilenameUtils.getExtension(fileName);
		return new ExternalLocalKeyPath(String.format("cubie/cubie_paint/s/%s_s.%s", getMessageId(), extension));
	}
	
	@JsonProperty
	public long getFileLength() {
		return fileLength;
	}

	@JsonProperty
	public String getFileName() {
		return fileName;
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isSender(senderUid) ? MessageItemViewType.PAINT_SELF : MessageItemViewType.PAINT_OTHER;
	}
	
	public LocalKeyPath getLocalKeyPath() {
		return createLocalKeyPath(fileName);
	}

	/**
	 * The params fill the format specifiers of the last_paint_msg resource in order; the cast
	 * makes the call pass the array's elements as the format arguments.
	 */
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getText(R.string.last_paint_msg).toString(), (Object[]) params);
	}

	@JsonProperty
	public int getPaintHeight() {
		return paintHeight;
	}

	@JsonProperty
	public int getPaintWidth() {
		return paintWidth;
	}
	
	/**
	 * Uses fileName as stored, directories included, so sender "u1" and "x.png" give
	 * "cubie/u1/paint/x.png".
	 */
	private String getRemoteKeyPath() {
		return String.format("cubie/%s/paint/%s", getSenderId(), fileName);
	}

	/**
	 * A null endpoint selects the default region; any other value, even an empty string, goes to
	 * createRegionKeyPath.
	 */
	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint() {
		String keyPath = getRemoteKeyPath();
		
		return getS3endpoint() == null ? RemoteKeyPath.createDefaultRegionKeyPath(keyPath) : RemoteKeyPath.createRegionKeyPath(getS3endpoint(), keyPath);
	}
	
	@Override
	public String getShareEvent() {
		return "share_paint";
	}
	
	public LocalKeyPath getThumbCacheLocalKeyPath() {
		/* thumbnail cache path, keeping the extension of the original file
		 * (see getCacheFileCompressFormat())
		 */
		
		String extension = FilenameUtils.getExtension(fileName);
		return createThumbCacheLocalKeyPath(getMessageId(), extension);
	}

	@JsonProperty
	public boolean isComplete() {
		return complete;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isPastableToBoard() {
		return true;
	}

	public boolean isUploadComplete() {
		return complete;
	}

	@Override
	public String toString() {
		return "PaintMessage [fileName=" + fileName
				+ ", complete=" + complete
				+ ", fileLength=" + fileLength
				+ ", paintWidth=" + paintWidth
				+ ", paintHeight=" + paintHeight
				+ ", getS3endpoint()=" + getS3endpoint()
				+ "]";
	}

}
