/*
 * Represents a chat message that carries one uploaded file. It records the file name, length,
 * original name and optional storage endpoint. It maps the file to a single local path under
 * cubie/cubie_file and to a single remote path under the sender's folder. createBySender builds it
 * for sending and marks it initialized with transfer progress 0, and Jackson rebuilds it through
 * the annotated private constructor.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class FileMessage extends AbstractMediaMessage {
	private static final long serialVersionUID = -3580092697012767304L;

	public static FileMessage createBySender(String fileName, long fileLength, String originalFileName, String s3endpoint) {
		FileMessage fileMessage = new FileMessage(fileName, fileLength, originalFileName, s3endpoint);
		fileMessage.initial();
		fileMessage.updateTransferAsTransfering(0);
		return fileMessage;
	}

	/**
	 * Only the last name segment is kept: "a/b/report.pdf" becomes "cubie/cubie_file/report.pdf".
	 * A null name is passed to format as null and gives "cubie/cubie_file/null".
	 */
	public static LocalKeyPath createLocalKeyPath(String fileName) {
		return new ExternalLocalKeyPath(String.format("cubie/cubie_file/%s", toLocalFileName(fileName)));
	}

	/**
	 * File.getName drops every directory part, so "../x" becomes "x". Names that end up empty,
	 * ".", or ".." throw IllegalArgumentException.
	 */
	private static String toLocalFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = new File(fileName).getName();
		if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			throw new IllegalArgumentException("invalid file name: " + fileName);
		}
		return name;
	}

	private final String fileName;
	private final long fileLength;
	private final String originalFileName;

	@JsonCreator
	private FileMessage(@JsonProperty("fileName") String fileName, @JsonProperty("fileLength") long fileLength,
			@JsonProperty("originalFileName") String originalFileName, @JsonProperty("s3endpoint") String s3endpoint) {
		super(s3endpoint);
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.originalFileName = originalFileName;
	}

	/**
	 * The list always holds exactly one path, the same one getAssetLocalKeyPath returns; the
	 * remote list below likewise holds exactly one.
	 */
	@Override
	public List<LocalKeyPath> getAllLocalKeyPaths() {
		List<LocalKeyPath> localKeyPaths = new ArrayList<LocalKeyPath>();
		localKeyPaths.add(getLocalKeyPath());
		return localKeyPaths;
	}

	@Override
	public List<RemoteKeyPath> getAllRemoteKeyPaths() {
		List<RemoteKeyPath> remoteKeyPaths = new ArrayList<RemoteKeyPath>();
		remoteKeyPaths.add(getRemoteKeyPathWithS3EndPoint());
		return remoteKeyPaths;
	}

	@Override
	public LocalKeyPath getAssetLocalKeyPath() {
		return getLocalKeyPath();
	}

	@Override
	public RemoteKeyPath getAssetRemoteKeyPath() {
		return getRemoteKeyPathWithS3EndPoint();
	}

	@Override
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_file) + "</span>";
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
	public MessageItemViewType getItemViewType(String loginUid) {
		return this.isSender(loginUid) ? MessageItemViewType.FILE_SELF : MessageItemViewType.FILE_OTHER;
	}

	public LocalKeyPath getLocalKeyPath() {
		return createLocalKeyPath(fileName);
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		return String.format(context.getText(R.string.last_file_msg).toString(), (Object[]) args);
	}

	@JsonProperty
	public String getOriginalFileName() {
		return originalFileName;
	}

	/**
	 * Uses the raw fileName, not the stripped local name, and needs MessageInfo to be set because
	 * getSenderId checks it. For example, sender "u1" and file "r.pdf" give "cubie/u1/file/r.pdf".
	 */
	private String getRemoteKeyPath() {
		return String.format("cubie/%s/file/%s", getSenderId(), fileName);
	}

	/**
	 * A null endpoint falls back to the default region; otherwise the path is tied to the
	 * message's endpoint.
	 */
	public RemoteKeyPath getRemoteKeyPathWithS3EndPoint() {
		String remoteKeyPath = getRemoteKeyPath();
		return getS3endpoint() == null ? RemoteKeyPath.createDefaultRegionKeyPath(remoteKeyPath) : RemoteKeyPath.createRegionKeyPath(getS3endpoint(),
				remoteKeyPath);
	}

	@Override
	public String getShareEvent() {
		return "share_file";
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
		return "FileMessage [fileName=" + fileName + ", fileLength=" + fileLength + ", originalFileName=" + originalFileName + "]";
	}

}
