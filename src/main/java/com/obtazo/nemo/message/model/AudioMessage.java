/*
 * Message carrying an audio file plus an optional album-art image. Each file has a local path on
 * external storage and a remote key under the sender's id. The local and remote path lists put the
 * album art first when it exists and the audio file last, while the asset getters return only the
 * audio entry. Two mutable flags record whether the audio and the album art have finished,
 * separately from the transfer state held by the base class. A new outgoing message starts already
 * in the transferring state at zero percent.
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

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class AudioMessage extends AbstractMediaMessage {

	private static final long serialVersionUID = 2869706268900764525L;
	
	public static AudioMessage createBySender(String fileName, String albumArt, String title, long fileLength,
			int thumbnailWidth, int thumbnailHeight, String s3Endpoint) {
		AudioMessage audioMessage = new AudioMessage(fileName, albumArt, title, fileLength, thumbnailWidth,
				thumbnailHeight, false, false, s3Endpoint);
		audioMessage.initial();
		// Starting the transfer at 0 means a freshly created outgoing message never sits in the
		// pending state.
		audioMessage.updateTransferAsTransfering(0);
		return audioMessage;

	}
	
	/**
	 * Thumbnails go into an s subfolder: with fileName a.mp3, thumb true gives
	 * cubie/cubie_audio/s/a.mp3 and false gives cubie/cubie_audio/a.mp3.
	 */
	public static LocalKeyPath createLocalKeyPath(boolean thumb, String fileName) {
		return thumb ? new ExternalLocalKeyPath(String.format("cubie/cubie_audio/s/%s", fileName))
				: new ExternalLocalKeyPath(String.format("cubie/cubie_audio/%s", fileName));
	}

	private final String albumArt;

	private final String fileName;

	private final String title;

	private final long fileLength;

	private final int thumbnailWidth;

	private final int thumbnailHeight;

	/**
	 * The completion flags start from the values passed to the creator and are only ever set to
	 * true, by audioComplete and albumArtComplete.
	 */
	private boolean audioComplete;

	private boolean albumArtComplete;
	
	@JsonCreator
	private AudioMessage(@JsonProperty("fileName") String fileName, @JsonProperty("albumArt") String albumArt,
			@JsonProperty("title") String title, @JsonProperty("fileLength") long fileLength,
			@JsonProperty("thumbnailWidth") int thumbnailWidth, @JsonProperty("thumbnailHeight") int thumbnailHeight,
			@JsonProperty("audioComplete") boolean audioComplete, @JsonProperty("albumArtComplete") boolean albumArtComplete,
			@JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.fileName = fileName;
		this.albumArt = albumArt;
		this.title = title;
		this.fileLength = fileLength;
		this.thumbnailWidth = thumbnailWidth;
		this.thumbnailHeight = thumbnailHeight;
		this.audioComplete = audioComplete;
		this.albumArtComplete = albumArtComplete;
	}
	

	public void albumArtComplete() {
		albumArtComplete = true;
	}

	public void audioComplete() {
		audioComplete = true;
	}

	@JsonProperty
	public String getAlbumArt() {
		return albumArt;
	}
	
	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		// isAlbumArtExists treats null, empty or whitespace-only albumArt as absent, so such
		// messages list just the audio path.
		List<LocalKeyPath> all = new ArrayList<LocalKeyPath>();
		if (isAlbumArtExists()) {
			all.add(getLocalKeyPath(true));
		}
		all.add(getLocalKeyPath(false));
		return all;
	}

	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		List<RemoteKeyPath> all = new ArrayList<RemoteKeyPath>();
		if (isAlbumArtExists()) {
			all.add(getRemoteKeyPathWithS3EndPoint(true));
		}
		all.add(getRemoteKeyPathWithS3EndPoint(false));
		return all;
	}

	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath(false);
	}

	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint(false);
	}
	
	@Override
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_audio) + "</span>";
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
		return isSender(senderUid) ? MessageItemViewType.AUDIO_SELF : MessageItemViewType.AUDIO_OTHER;
	}

	public LocalKeyPath getLocalKeyPath(boolean thumb) {
		// Asking for the thumb when there is no album art returns VoidLocalKeyPath.INSTANCE
		// instead of building a path from a blank name. Otherwise the thumb flag chooses both the
		// folder and the name used: albumArt or fileName.
		return thumb && !isAlbumArtExists() ? VoidLocalKeyPath.INSTANCE : createLocalKeyPath(thumb,
				thumb ? albumArt : fileName);
	}
	
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getText(R.string.last_audio_msg).toString(), params);
	}

	private String getRemoteKeyPath(boolean thumb) {
		// For example, sender id u1 with fileName a.mp3 gives cubie/u1/audio/a.mp3, and the thumb
		// form with albumArt c.jpg gives cubie/u1/audio/s/c.jpg.
		return thumb ? String.format("cubie/%s/audio/s/%s", getSenderId(), albumArt) : String.format(
				"cubie/%s/audio/%s", getSenderId(), fileName);
	}

	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint(boolean thumb) {
		String keyPath = getRemoteKeyPath(thumb);
		// A null endpoint, such as one read from JSON without s3endpoint, falls back to the
		// default region; otherwise the stored endpoint selects the region.
		return getS3endpoint() == null ? 
				RemoteKeyPath.createDefaultRegionKeyPath(keyPath) :
					RemoteKeyPath.createRegionKeyPath(getS3endpoint(), keyPath);
	}

	@Override
	public String getShareEvent() {
		return "share_audio";
	}

	@JsonProperty
	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	@JsonProperty
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	@JsonProperty
	public String getTitle() {
		return title;
	}
	
	@JsonProperty
	public boolean isAlbumArtComplete() {
		// Only a null albumArt counts as complete automatically, so a message without art never
		// waits for it. An empty but non-null albumArt still reports the stored flag, whereas
		// isAlbumArtExists treats a blank name as absent.
		return getAlbumArt() == null ? true : albumArtComplete;
	}

	public boolean isAlbumArtExists() {
		return StringUtils.isNotBlank(albumArt);
	}

	@JsonProperty
	public boolean isAudioComplete() {
		return audioComplete;
	}
	
	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String toString() {
		return "AudioMessage [albumArt=" + albumArt + ", fileName=" + fileName + ", title=" + title + ", fileLength="
				+ fileLength + ", thumbnailWidth=" + thumbnailWidth + ", thumbnailHeight=" + thumbnailHeight
				+ ", audioComplete=" + audioComplete + ", albumArtComplete=" + albumArtComplete + ", getS3endpoint()="
				+ getS3endpoint() + "]";
	}

	
}
