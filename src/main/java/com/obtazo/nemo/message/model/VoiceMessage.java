/*
 * Models a voice-clip chat message backed by one audio file, mapped to a single local path and a
 * single remote storage key. A sender's copy starts as incomplete with a transfer update at 0.
 * Jackson rebuilds received copies through the private creator with the stored completion flag.
 * Besides the persisted fields, it keeps two playback flags, playing and preparing, and its
 * setters keep them from both being true at once.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class VoiceMessage extends AbstractMediaMessage {

	private static final long serialVersionUID = 2869706268900764525L;

	public static VoiceMessage createBySender(String fileName, long fileLength, long duration, String s3Endpoint) {
		VoiceMessage audioMessage = new VoiceMessage(fileName, fileLength, false, duration, s3Endpoint);
		audioMessage.initial();
		audioMessage.updateTransferAsTransfering(0);
		return audioMessage;
	}

	/**
	 * Builds "cubie/cubie_voice/<fileName>" and rejects it with IllegalArgumentException when any
	 * segment is "..".
	 */
	public static LocalKeyPath createLocalKeyPath(String fileName) {
		return new ExternalLocalKeyPath(checkedRelativePath(String.format("cubie/cubie_voice/%s", fileName)));
	}

	/**
	 * Segments are split on slash or backslash and compared whole, so "a..b" passes and "a/../b"
	 * throws.
	 */
	private static String checkedRelativePath(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException("invalid local path: " + path);
			}
		}
		return path;
	}

	private final String fileName;
	private final long fileLength;
	private final long duration;
	/**
	 * Becomes true only through voiceComplete; nothing here sets it back to false.
	 */
	private boolean voiceComplete;

	/**
	 * Playback state that the creator does not take, so each new instance starts with both flags
	 * false until a setter runs.
	 */
	private boolean playing;
	private boolean preparing;
	
	@JsonCreator
	private VoiceMessage(@JsonProperty("fileName") String fileName,
			@JsonProperty("fileLength") long fileLength,
			@JsonProperty("voiceComplete") boolean voiceComplete,
			@JsonProperty("duration") long duration,
			@JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.voiceComplete = voiceComplete;
		this.duration = duration;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}
	
	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		// A voice message has one file, so both path lists hold exactly one entry.
		List<LocalKeyPath> all = new ArrayList<LocalKeyPath>();
		all.add(getLocalKeyPath());
		return all;
	}
	
	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath();
	}
	
	public LocalKeyPath getLocalKeyPath() {
		return createLocalKeyPath(fileName);
	}
	
	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		List<RemoteKeyPath> all = new ArrayList<RemoteKeyPath>();
		all.add(getRemoteKeyPathWithS3EndPoint());
		return all;
	}

	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint();
	}
	
	/**
	 * A null endpoint selects the default region; otherwise the key
	 * "cubie/<senderId>/voice/<fileName>" is placed in the region for that endpoint.
	 */
	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint(){
		String keyPath = getRemoteKeyPath();
		if (getS3endpoint() == null){
			return RemoteKeyPath.createDefaultRegionKeyPath(keyPath);
		}
		return RemoteKeyPath.createRegionKeyPath(getS3endpoint(), keyPath);
		
	}
	
	private String getRemoteKeyPath(){
		return String.format("cubie/%s/voice/%s", getSenderId(), fileName);
	}

	@JsonProperty
	public String getFileName() {
		return fileName;
	}

	@JsonProperty
	public boolean isVoiceComplete() {
		return voiceComplete;
	}

	public void voiceComplete() {
		this.voiceComplete = true;
	}

	@JsonProperty
	public long getFileLength() {
		return fileLength;
	}

	@JsonProperty
	public long getDuration() {
		return duration;
	}
	
	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Setting playing also clears preparing, even when playing is set to false, which leaves both
	 * flags false.
	 */
	public void setPlaying(boolean playing) {
		this.playing = playing;
		this.preparing = false;
	}

	public boolean isPreparing() {
		return preparing;
	}

	/**
	 * Mirrors setPlaying: after setPreparing(true) then setPlaying(true), preparing is false and
	 * playing is true; in the reverse order, only preparing is true.
	 */
	public void setPreparing(boolean preparing) {
		this.preparing = preparing;
		this.playing = false;
	}

	@Override
	public String toString() {
		return "VoiceMessage [fileName=" + fileName + ", fileLength=" + fileLength + ", voiceComplete="
				+ voiceComplete + ", duration=" + duration + ", playing=" + playing + ", preparing=" + preparing
				+ ", getS3endpoint()=" + getS3endpoint() + "]";
	}

	@Override
	public String getBackupMessage(Context ctx) {
		return "<span class=\"italic-font\">" + ctx.getString(R.string.export_msg_voice) + "</span>";
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isSender(senderUid) ? MessageItemViewType.VOICE_SELF : MessageItemViewType.VOICE_OTHER;
	}

	@Override
	public String getNotificationMsg(Context ctx, String... senderName) {
		// The Object[] cast spreads sender names across the placeholders.
		return String.format(ctx.getText(R.string.last_voice_msg).toString(), (Object[]) senderName);
	}

	@Override
	public String getShareEvent() {
		return "share_voice";
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
