/*
 * Read-only view of queued and active transfers, plus a way to make each report its progress
 * again.
 */
package com.obtazo.nemo.android.service;

import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.List;

public interface FileTransferInfo {
	public List<RemoteKeyPath> listAll();
	public List<RemoteKeyPath> listDownloading();
	public List<RemoteKeyPath> listUploading();
	
	public void triggerBroadcastProgress();
}
