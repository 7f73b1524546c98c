/*
 * Contract for messages that carry a media asset: local and remote key paths for the main asset
 * and for every stored file, plus an event name used when sharing.
 */
package com.obtazo.nemo.message.model;

import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.List;

public interface IMediaMessage extends IDomainMessage {

	List<LocalKeyPath> getAllLocalKeyPaths();

	List<RemoteKeyPath> getAllRemoteKeyPaths();

	LocalKeyPath getAssetLocalKeyPath();

	RemoteKeyPath getAssetRemoteKeyPath();

	String getShareEvent();

	public static final int UNSPECIFIED_THUMBNAIL_EDGE = -1;

}
