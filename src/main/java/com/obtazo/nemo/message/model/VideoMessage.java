/*
 * Models a video chat message made of a video file and an optional thumbnail, and maps each to a
 * local path and a remote storage key. A sender's copy starts with both completion flags false and
 * a transfer update at 0. Jackson rebuilds received copies through the private creator, completion
 * flags included. A non-blank thumbnail name decides whether a thumbnail exists, and that one test
 * controls whether the thumbnail appears in the path lists and whether a real local path is
 * returned. Remote keys sit under the sender's id and use the message's own endpoint when it has
 * one.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.VoidLocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class VideoMessage extends AbstractMediaMessage {
	
	public static final int MAX_SIDE = 310;

	private static final long serialVersionUID = 2025205813511307731L;

	public static VideoMessage createBySender(String thumbnail, String fileName, long fileLength, int thumbnailWidth, int thumbnailHeight, String s3Endpoint){
		VideoMessage videoMessage = new VideoMessage(thumbnail, fileName, fileLength, thumbnailWidth, thumbnailHeight, false, false, s3Endpoint);
		videoMessage.initial();
		videoMessage.updateTransferAsTransfering(0);
		return videoMessage;
	}
	
	/**
	 * Thumbnails go under an "s" subfolder of the video folder, so a video and a thumbnail with
	 * the same file name get different paths; the name passes the ".." check before use.
	 */
	public static LocalKeyPath createLocalKeyPath(boolean thumbnail, String fileName){
		if (thumbnail){
			return new ExternalLocalKeyPath(checkedRelativePath(String.format("cubie/cubie_video/s/%s", fileName)));
		} else {
			return new ExternalLocalKeyPath(checkedRelativePath(String.format("cubie/cubie_video/%s", fileName)));
		}
	}
	
	/**
	 * Splits on slash or backslash and throws IllegalArgumentException when any whole segment is
	 * "..".
	 */
	private static String checkedRelativePath(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException("invalid local path: " + path);
			}
		}
		return path;
	}
	
	private final String thumbnail;
	private final String fileName;
	private final int thumbnailWidth;
	private final int thumbnailHeight;
	
	/**
	 * These two completion flags are mutable and can only be set to true, through
	 * thumbnailComplete and videoComplete.
	 */
	private boolean thumbnailComplete;
	private boolean videoComplete;
	private final long fileLength;

	@JsonCreator
	private VideoMessage(
			@JsonProperty("thumbnail") String thumbnail,
			@JsonProperty("fileName") String fileName, 
			@JsonProperty("fileLength") long fileLength, 
			@JsonProperty("thumbnailWidth") int thumbnailWidth,
			@JsonProperty("thumbnailHeight") int thumbnailHeight,
			@JsonProperty("thumbnailComplete") boolean thumbnailComplete,
			@JsonProperty("videoComplete") boolean videoComplete,
			@JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.thumbnail = thumbnail;
		this.fileName = fileName;
		this.thumbnailComplete = thumbnailComplete;
		this.videoComplete = videoComplete;
		this.fileLength = fileLength;
		this.thumbnailWidth = thumbnailWidth;
		this.thumbnailHeight = thumbnailHeight;
	}
	
	@Override
	public boolean isCopyable() {
		return true;
	}
	
	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		List<LocalKeyPath> all = new ArrayList<LocalKeyPath>();
		all.add(getLocalKeyPath(false));
		if (isThumbnailExists()){
			all.add(getLocalKeyPath(true));
		}
		return all;
	}
	
	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath(false);
	}
	
	/**
	 * For thumbnail=true with a blank or null thumbnail name, this returns the shared
	 * VoidLocalKeyPath instead of building a path from that name.
	 */
	public LocalKeyPath getLocalKeyPath(boolean thumbnail){
		if (thumbnail){
			if (!isThumbnailExists()){
				return VoidLocalKeyPath.INSTANCE;
			}
		}
		return createLocalKeyPath(thumbnail, thumbnail ? this.thumbnail : fileName);
	}

	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		List<RemoteKeyPath> all = new ArrayList<RemoteKeyPath>();
		all.add(getRemoteKeyPathWithS3EndPoint(false));
		if (isThumbnailExists()){
			all.add(getRemoteKeyPathWithS3EndPoint(true));
		}
		return all;
	}
	
	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint(false);
	}
	
	/**
	 * With a null endpoint the key goes to the default region; otherwise, for endpoint E and
	 * thumbnail=false, it becomes a region key for E over "cubie/<senderId>/video/<fileName>".
	 */
	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint(boolean thumbnail){
		String keyPath = getRemoteKeyPath(thumbnail);
		if(getS3endpoint() == null){
			return RemoteKeyPath.createDefaultRegionKeyPath(keyPath);
		}
		return RemoteKeyPath.createRegionKeyPath(getS3endpoint(), keyPath);
	}

	private String getRemoteKeyPath(boolean thumbnail){
		if (thumbnail){
			return String.format("cubie/%s/video/s/%s", getSenderId(), this.thumbnail);
		} else {
			return String.format("cubie/%s/video/%s", getSenderId(), fileName);
		}
	}
	
	@JsonProperty
	public String getThumbnail() {
		return thumbnail;
	}

	@JsonProperty
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	@JsonProperty
	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	@JsonProperty
	public String getFileName() {
		return fileName;
	}

	@JsonProperty
	public boolean isThumbnailComplete() {
		// A null thumbnail name reports true regardless of the stored flag; any other name, even a
		// blank one, reports the stored flag.
		return getThumbnail() == null ? true : thumbnailComplete;
	}
	
	public boolean isThumbnailExists(){
		return StringUtils.isNotBlank(thumbnail);
	}

	@JsonProperty
	public boolean isVideoComplete() {
		return videoComplete;
	}

	public void thumbnailComplete() {
		this.thumbnailComplete = true;
	}

	public void videoComplete() {
		this.videoComplete = true;
	}

	@JsonProperty
	public long getFileLength() {
		return fileLength;
	}

	@Override
	public String toString() {
		return "VideoMessage [thumbnail=" + thumbnail + ", fileName=" + fileName + ", thumbnailComplete="
				+ thumbnailComplete + ", videoComplete=" + videoComplete + ", fileLength=" + fileLength
				+ ", thumbnailWidth=" + thumbnailWidth + ", thumbnailHeight=" + thumbnailHeight + ", getS3endpoint()="
				+ getS3endpoint() + "]";
	}

	@Override
	public String getBackupMessage(Context ctx) {
		return "<span class=\"italic-font\">" + ctx.getString(R.string.export_msg_video) + "</span>";
	}

	@Override
	public MessageItemViewType getItemViewType(String senderId) {
		return isSender(senderId) ? MessageItemViewType.VIDEO_SELF : MessageItemViewType.VIDEO_OTHER;
	}

	@Override
	public String getNotificationMsg(Context ctx, String... senderName) {
		// The Object[] cast spreads the sender names over the resource's placeholders.
		return String.format(ctx.getText(R.string.last_video_msg).toString(), (Object[]) senderName);
	}

	@Override
	public String getShareEvent() {
		return "share_video";
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	
}
