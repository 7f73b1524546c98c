/*
 * Base for messages that carry a remote media file, tracking its transfer as pending, transferring
 * or complete along with a progress percentage. The remote endpoint is fixed at construction.
 * contains checks a key path against whatever list a subclass returns from getAllRemoteKeyPaths.
 * Once a message is marked complete, the pending and transferring updates are ignored, so a
 * finished transfer cannot fall back to an earlier state.
 */
package com.obtazo.nemo.message.model;

import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public abstract class AbstractMediaMessage extends DomainMessage implements IMediaMessage {

	private static final long serialVersionUID = 2753724752579798406L;

	public static enum TransferState {
		PENDING, TRANSFERING, COMPLETE
	}

	protected int progress;

	private TransferState state = TransferState.PENDING;

	private final String s3endpoint;

	public AbstractMediaMessage(@JsonProperty("s3endpoint") String s3endpoint) {
		this.s3endpoint = s3endpoint;
	}

	public boolean contains(RemoteKeyPath remoteKeyPath) {
		return getAllRemoteKeyPaths().contains(remoteKeyPath);
	}

	public int getProgress() {
		return progress;
	}
	
	@JsonProperty
	public final String getS3endpoint() {
		return s3endpoint;
	}
	
	public TransferState getTransferState() {
		return state;
	}

	@Override
	public boolean requirePush() {
		return true;
	}

	/**
	 * Completion always pins progress to 100, whatever value was last reported.
	 */
	public final void updateTransferAsComplete() {
		state = TransferState.COMPLETE;
		progress = 100;
	}

	public final void updateTransferAsPending() {
		if (state != TransferState.COMPLETE) {
			state = TransferState.PENDING;
			progress = 0;
		}
	}

	/**
	 * The progress value is stored as given, with no range applied here.
	 */
	public final void updateTransferAsTransfering(int progress) {
		if (state != TransferState.COMPLETE) {
			state = TransferState.TRANSFERING;
			this.progress = progress;
		}
	}
}
