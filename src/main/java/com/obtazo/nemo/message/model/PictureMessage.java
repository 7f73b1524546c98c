/*
 * Describes a picture chat message backed by two files: fileNameS, used for every thumb path, and
 * fileNameN, used for every full path. Each file has its own upload flag, and the upload counts as
 * complete only when both are set. The message also records the byte length, two thumbnail sizes
 * (the first pair set by create to half the second), the full width and height, whose zero or
 * negative values mark a legacy message, and optional text. New messages come from create or
 * createForward, which start both flags false, while Jackson rebuilds serialized ones through the
 * private constructor.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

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
public class PictureMessage extends AbstractMediaMessage {

	private static final long serialVersionUID = 3271058647759357600L;
	
	/**
	 * thumbnailWidth2 and thumbnailHeight2 are stored as given and the smaller pair is half of
	 * each by integer division, so 301 by 200 gives 150 by 100. Like PaintMessage.createBySender,
	 * it then calls initial() and updateTransferAsTransfering(0) in that order.
	 */
	public static PictureMessage create(String fileNameS, String fileNameN, long fileLength, int thumbnailWidth2, int thumbnailHeight2, int width, int height, String text, String s3EndPoint) {
		
		int thumbnailWidth = thumbnailWidth2/2;
		int thumbnailHeight = thumbnailHeight2/2;

        PictureMessage pictureMessage = new PictureMessage(fileNameS, fileNameN, fileLength, 
        		thumbnailWidth, thumbnailHeight, 
        		thumbnailWidth2, thumbnailHeight2,
        		width,  height,
        		false, false, 
        		text, s3EndPoint);
        pictureMessage.initial();
        pictureMessage.updateTransferAsTransfering(0);
        return pictureMessage;
	}

	/**
	 * Copies the names, length, all sizes and text from origin, but both completion flags restart
	 * at false and the endpoint is the new one; remote keys use this message's getSenderId(), so
	 * they can differ from origin's.
	 */
	public static PictureMessage createForward(PictureMessage origin, String s3EndPoint) {
		PictureMessage pictureMessage = new PictureMessage(
				origin.getFileNameS(), origin.getFileNameN(), origin.getFileLength(), 
				origin.getThumbnailWidth(), origin.getThumbnailHeight(), 
				origin.getThumbnailWidth2(), origin.getThumbnailHeight2(), 
				origin.getWidth(),  origin.getHeight(),
				false, false, 
				origin.getText(), s3EndPoint);
		pictureMessage.initial();
        pictureMessage.updateTransferAsTransfering(0);
        return pictureMessage;
	}

	/**
	 * thumb picks the "s" subfolder; either way only the last segment of fileName is kept, so
	 * ("a/p.jpg", true) gives "cubie/cubie_picture/s/p.jpg".
	 */
	public static LocalKeyPath createLocalKeyPath(boolean thumb, String fileName) {
		String name = FilenameUtils.getName(fileName);
		return thumb ? new ExternalLocalKeyPath(String.format("cubie/cubie_picture/s/%s", name)) : new ExternalLocalKeyPath(String.format("cubie/cubie_picture/%s", name));
	}

	@Override
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_picture) + "</span>";
	}
	
	private final String fileNameS;
	private final String fileNameN;
	
	/**
	 * Set independently by completeS() and completeN(); isUploadComplete() needs both.
	 */
	private boolean completeS;
	private boolean completeN;
	
	private final long fileLength;
	
	/**
	 * Half of thumbnailWidth2 and thumbnailHeight2 when built by create; createForward copies them
	 * from the origin instead.
	 */
	private final int thumbnailWidth;
	private final int thumbnailHeight;
	
	private final int thumbnailWidth2;
	private final int thumbnailHeight2;
	
	private final int width; // 레거시 메시지에서는 0이 될 수 있다 (isLegacy)
	private final int height;
	
	private final String text;
	
	@JsonCreator
	private PictureMessage(
			@JsonProperty("fileNameS") String fileNameS, @JsonProperty("fileNameN") String fileNameN,
			@JsonProperty("fileLength") long fileLength, 
			@JsonProperty("thumbnailWidth") int thumbnailWidth, @JsonProperty("thumbnailHeight") int thumbnailHeight, 
			@JsonProperty("thumbnailWidth2") int thumbnailWidth2, @JsonProperty("thumbnailHeight2") int thumbnailHeight2, 
			@JsonProperty("width") int width, @JsonProperty("height") int height, 
			@JsonProperty("completeS") boolean completeS, @JsonProperty("completeN") boolean completeN, 
			@JsonProperty("text") String text, 
			@JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.fileNameS = fileNameS;
		this.fileNameN = fileNameN;
		
		this.width = width;
		this.height = height;
		
		this.completeS = completeS;
		this.completeN = completeN;
		this.fileLength = fileLength;
		
		this.thumbnailWidth = thumbnailWidth;
		this.thumbnailHeight = thumbnailHeight;
		
		this.thumbnailWidth2 = thumbnailWidth2;
		this.thumbnailHeight2 = thumbnailHeight2;

		this.text = text;
	}

	public void completeN() {
		completeN = true;
	}

	public void completeS() {
		completeS = true;
	}

	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		List<LocalKeyPath> all = new ArrayList<LocalKeyPath>();
		all.add(getLocalKeyPath(false));
		all.add(getLocalKeyPath(true));
		return all;
	}
	
	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		List<RemoteKeyPath> all = new ArrayList<RemoteKeyPath>();
		all.add(getRemoteKeyPathWithS3EndPoint(false));
		all.add(getRemoteKeyPathWithS3EndPoint(true));
		return all;
	}

	/**
	 * The asset is the full-size file named by fileNameN, not the thumbnail.
	 */
	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath(false);
	}

	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint(false);
	}
	
	@JsonProperty
	public long getFileLength() {
		return fileLength;
	}

	@JsonProperty
	public String getFileNameN() {
		return fileNameN;
	}

	@JsonProperty
	public String getFileNameS() {
		return fileNameS;
	}
	
	@JsonProperty
	public int getHeight() {
		return height;
	}

	/**
	 * Legacy messages use the plain view types and all others the _BIG ones; for example width 0
	 * and height 480 with isSender(senderUid) true gives PICTURE_SELF.
	 */
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isLegacy()
				? isSender(senderUid) ? MessageItemViewType.PICTURE_SELF : MessageItemViewType.PICTURE_OTHER
				: isSender(senderUid) ? MessageItemViewType.PICTURE_SELF_BIG : MessageItemViewType.PICTURE_OTHER_BIG;
	}
	
	public LocalKeyPath getLocalKeyPath(boolean thumb) {
		return createLocalKeyPath(thumb, thumb ? fileNameS : fileNameN);
	}

	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getText(R.string.last_picture_msg).toString(), (Object[]) params);
	}

	/**
	 * thumb uses fileNameS under "pic/s" and otherwise fileNameN under "pic"; unlike the local
	 * path, the name keeps any directories, e.g. sender "u1" and "p.jpg" give
	 * "cubie/u1/pic/s/p.jpg".
	 */
	private String getRemoteKeyPath(boolean thumb) {
		return thumb ? String.format("cubie/%s/pic/s/%s", getSenderId(), fileNameS) : String.format("cubie/%s/pic/%s", getSenderId(), fileNameN);
	}

	/**
	 * A null endpoint means the default region; any other value is passed to createRegionKeyPath
	 * with the key.
	 */
	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint(boolean thumb) {
		String keyPath = getRemoteKeyPath(thumb);
		return getS3endpoint() == null ? RemoteKeyPath.createDefaultRegionKeyPath(keyPath) : RemoteKeyPath.createRegionKeyPath(getS3endpoint(), keyPath);
	}

	@Override
	public String getShareEvent() {
		return "share_picture";
	}
	
	@JsonProperty
	public String getText() {
		return text;
	}
	
	@JsonProperty
	public int getThumbnailHeight() {
		return thumbnailHeight;
	}
	
	@JsonProperty
	public int getThumbnailHeight2() {
		return thumbnailHeight2;
	}
	
	@JsonProperty
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}
	
	@JsonProperty
	public int getThumbnailWidth2() {
		return thumbnailWidth2;
	}
	
	@JsonProperty
	public int getWidth() {
		return width;
	}
	
	@JsonProperty
	public boolean isCompleteN() {
		return completeN;
	}
	
	@JsonProperty
	public boolean isCompleteS() {
		return completeS;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	public boolean isLegacy() {
		return getWidth() <= 0 || getHeight() <= 0;
	}

	@Override
	public boolean isPastableToBoard() {
		return true;
	}

	/**
	 * Both the thumbnail and the full file must be marked; setting only one leaves this false.
	 */
	public boolean isUploadComplete() {
		return completeS && completeN;
	}

	@Override
	public String toString() {
		return "PictureMessage [fileNameS=" + fileNameS 
				+ ", fileNameN=" + fileNameN
				+ ", completeS=" + completeS
				+ ", completeN=" + completeN
				+ ", fileLength=" + fileLength
				+ ", thumbnailWidth=" + thumbnailWidth
				+ ", thumbnailHeight=" + thumbnailHeight
				+ ", thumbnailWidth2=" + thumbnailWidth2
				+ ", thumbnailHeight2=" + thumbnailHeight2
				+ ", width=" + width
				+ ", height=" + height
				+ ", text=" + text
				+ "]";
	}

}
