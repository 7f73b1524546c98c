/*
 * Runs remote storage transfers (upload, download, delete and separate extra-file downloads) as an
 * Android IntentService and reports results through a ResultReceiver passed in each Intent.
 * onStartCommand runs first on the main thread: it handles cancels and media scans at once,
 * rejects duplicates and throttled downloads, registers the task, sends 0% progress, and only then
 * hands the Intent to the worker queue. onHandleIntent later fetches session credentials and
 * starts the transfer, and the progress listeners report back and remove the task when it ends.
 * The transferTasks map, guarded by its own lock, is shared by all these paths and by bound
 * clients through FileTransferInfo.
 */
package com.obtazo.nemo.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.amazon.auth.NemoBasicSessionCredentials;
import com.obtazo.aws.AwsSessionCredentialsDto;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener;
import com.obtazo.nemo.storage.aws.NemoS3Service;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Logger;
import com.obtazo.util.DesignContract;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileTransferAndroidService extends IntentService {
	
	/**
	 * Maps a key path string to the time in milliseconds of its last accepted download request;
	 * being static, it outlives a single service instance, and checkWithinOneMinute prunes entries
	 * older than one minute.
	 */
	private static final Map<String, Long> DOWNLOAD_THROTTLER = new HashMap<String, Long>();
	
	/**
	 * Intent extra keys; FROM and TO hold a File or a RemoteKeyPath depending on the action, and
	 * CALLBACK holds the ResultReceiver.
	 */
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String CALLBACK = "callback";
	public static final String CACHE_SECONDS = "cache_seconds";
	
	/**
	 * Result codes passed to the callback; CODE_TRANSMITTING carries a whole percent under
	 * BUNDLE_PROGRESS_INT, and CODE_DUPLICATE is sent with a null bundle.
	 */
	public static final int CODE_COMPLETE = 1;
	public static final int CODE_TRANSMITTING = 2;
	public static final int CODE_FAILED = 3;
	public static final int CODE_DUPLICATE = 4;

	public static final String BUNDLE_PROGRESS_INT = "PROGRESS";

	/**
	 * Returned from onBind so bound clients can read the transfer list and ask for progress to be
	 * sent again.
	 */
	public class LocalBinder extends Binder {
		public FileTransferInfo getFileTransferInfo() {
			return fileTransferInfoImpl;
		}
	}
	
	private enum FileTransferState {
		QUEUE, RUNNING
	}
	
	/**
	 * Per-transfer record stored in transferTasks: created in QUEUE state by onStartCommand,
	 * switched to RUNNING by upload or download on the worker thread, and flagged by cancel;
	 * canceled and state go through synchronized methods because cancel runs on a different
	 * thread.
	 */
	private static class TransferTask {
		private final FileTransferAction action;
		private boolean canceled = false;
		private double percentage;
		private final ResultReceiver receiver;
		private FileTransferState state = FileTransferState.QUEUE;
				
		public TransferTask(final FileTransferAction action, final ResultReceiver receiver) {
			this.action = action;
			this.receiver = receiver;
		}
		
		public synchronized void cancel() {
			canceled = true;
		}

		public FileTransferAction getAction() {
			return action;
		}
		
		public double getPercentage() {
			return percentage;
		}
			
		public ResultReceiver getReceiver() {
			return receiver;
		}

		public synchronized boolean isCancelled() {
			return canceled;
		}			
			
		public synchronized boolean isQueued() {
			return state == FileTransferState.QUEUE;
		}
		
		public synchronized void running() {
			state = FileTransferState.RUNNING;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("TransferTask [action=");
			sb.append(action);
			sb.append(", canceled=");
			sb.append(canceled);
			sb.append("]");
			return sb.toString();
		}

		/**
		 * Holds the latest fraction, 0 to 1, so triggerBroadcastProgress can resend it.
		 */
		public void updatePercentage(final double percentage) {
			this.percentage = percentage;
		}
	}

	/**
	 * Ten fixed threads with an unbounded queue, so extra-file downloads beyond ten wait in line;
	 * letting core threads time out ends every thread after 60 idle seconds.
	 */
	private static ExecutorService createExtraDownloadExecutor() {
		final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		return threadPoolExecutor;
	}

	/**
	 * Created in onCreate on the main thread, so posted media-scan work runs there.
	 */
	private Handler handler;
	private final NemoS3Service s3Service = NemoS3Service.getInstance();
	private final IBinder binder = new LocalBinder();
	private final FileTransferInfoImpl fileTransferInfoImpl = new FileTransferInfoImpl();
	/**
	 * Upload and download tasks keyed by remote path; every access is synchronized on this map,
	 * and a present entry is what marks a transfer as queued or active.
	 */
	private final Map<RemoteKeyPath, TransferTask> transferTasks = new HashMap<RemoteKeyPath, FileTransferAndroidService.TransferTask>();
	/**
	 * Paths of extra-file downloads in progress, used for duplicate detection and guarded by its
	 * own lock.
	 */
	private final Set<String> extraFileTransferTasks = new HashSet<String>();
	private final Logger logger = Logger.getInstance();
	private final ExecutorService extraDownloadExecutor = createExtraDownloadExecutor();

	public FileTransferAndroidService() {
		super("FileTransferAndroidService");
	}
	
	/**
	 * Replaces any entry for the same path; onStartCommand calls findTask first so duplicates
	 * never reach here.
	 */
	private void addTransferTask(final RemoteKeyPath remoteKeyPath, final FileTransferAction action, final ResultReceiver receiver) {
		synchronized (transferTasks) {
			transferTasks.put(remoteKeyPath, new TransferTask(action, receiver));
		}
	}

	/**
	 * Records only the path, which endExtraTransferTask removes when the download ends.
	 */
	private void addExtraTransferTask(final String remoteFilePath, final FileTransferAction action, final ResultReceiver receiver, ExtraFileType extraFileType) {
		synchronized (extraFileTransferTasks) {
			if (!extraFileTransferTasks.contains(remoteFilePath)) {
				extraFileTransferTasks.add(remoteFilePath);
			}
		}
	}

	/**
	 * Marks the task cancelled and ends it with CODE_FAILED, removing it from the map. A
	 * still-queued task needs no abort because onHandleIntent will later find no entry and return;
	 * a running one is aborted in the storage service. An absent or already cancelled task is
	 * ignored, so repeated cancel intents send nothing more.
	 */
	private void cancel(final FileTransferAction action, final RemoteKeyPath remoteKeyPath) {
		synchronized (transferTasks) {
			final TransferTask transferTask = transferTasks.get(remoteKeyPath);
			
			if (transferTask != null) {
				if (!transferTask.isCancelled()) {
					transferTask.cancel();

					try {
						if (!transferTask.isQueued()) {
							switch (action) {
							case CANCEL_DOWNLOAD:
								s3Service.abortDownload(remoteKeyPath);
								break;
							case CANCEL_UPLOAD:
								s3Service.abortUpload(remoteKeyPath);
								break;
							default:
								throw new IllegalArgumentException();
							}
						}
					}
					finally {
						// In finally so the task is removed and the caller told even when the
						// abort throws.
						endTransferTask(remoteKeyPath, CODE_FAILED, transferTask.getReceiver(), null);
					}
				}
			}
		}
	}

	/**
	 * Prunes every entry older than 60 seconds, then reports whether the path is still present.
	 * Example: a request stamped at time T makes a call at T+30s return true; at T+61s the entry
	 * is removed and the call returns false.
	 */
	private boolean checkWithinOneMinute(String remoteKeyPath) {
		Iterator<Map.Entry<String, Long>> it = DOWNLOAD_THROTTLER.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			if (System.currentTimeMillis() - entry.getValue() > 60000) {
				it.remove();
			}
		}
		
		return DOWNLOAD_THROTTLER.containsKey(remoteKeyPath);
	}

	/**
	 * Runs on the worker thread without registering a task, so deletes are neither listed nor
	 * cancellable; any exception is logged and reported as CODE_FAILED.
	 */
	private void delete(final RemoteKeyPath to, final ResultReceiver callback, AwsSessionCredentialsDto credentials) {
		try {
			s3Service.delete(to, new NemoBasicSessionCredentials(credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken(), credentials.getExpiration()));
			callback.send(CODE_COMPLETE, new Bundle());
		}
		catch(Exception e) {
			logger.warn("delete keypath failed", e);
			callback.send(CODE_FAILED, new Bundle());
		}
	}

	/**
	 * Checks and marks the task under the lock, so a cancel cannot slip between the check and
	 * RUNNING; the storage call runs outside the lock so cancels and progress callbacks are not
	 * held up. A missing entry means cancel already ended the task and told the caller.
	 */
	private void download(final RemoteKeyPath from, final File to, final ResultReceiver receiver, AwsSessionCredentialsDto credentials) {
		synchronized (transferTasks) {
			final TransferTask transferTask = transferTasks.get(from);
			
			if (transferTask == null) {
				return;
			}
			else if (transferTask.isCancelled()) {
				endTransferTask(from, CODE_FAILED, receiver, null);
				return;
			}
			
			transferTask.running();
		}

		s3Service.download(from, to, new FileTransferProgressListener(from, to, receiver), new NemoBasicSessionCredentials(credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken(), credentials.getExpiration()));
	}

	/**
	 * Hands the download to the thread pool so the IntentService worker returns at once and extra
	 * files download in parallel; the string path becomes a default-region key path.
	 */
	private void downloadExtraFile(final String from, final File to, final ResultReceiver receiver, AwsSessionCredentialsDto credentials) {
		extraDownloadExecutor.submit(() -> s3Service.download(RemoteKeyPath.createDefaultRegionKeyPath(from), to, new ExtraFileTransferProgressListener(from, receiver), new NemoBasicSessionCredentials(credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken(), credentials.getExpiration())));
	}
	
	/**
	 * Sends while holding the lock, so the set and the notification change together.
	 */
	private void endExtraTransferTask(String filePath, final int resultCode, final ResultReceiver receiver, final Bundle result) {
		synchronized (extraFileTransferTasks) {
			extraFileTransferTasks.remove(filePath);
			receiver.send(resultCode, result == null ? new Bundle() : result);
		}
	}
	
	/**
	 * Removes before sending, so listeners for this path then find no entry and send nothing
	 * further.
	 */
	private void endTransferTask(final RemoteKeyPath remoteKeyPath, final int resultCode, final ResultReceiver receiver, final Bundle result) {
		synchronized (transferTasks) {
			transferTasks.remove(remoteKeyPath);	
			receiver.send(resultCode, result == null ? new Bundle() : result);
		}
	}

	private TransferTask findTask(final RemoteKeyPath keyPath) {
		synchronized (transferTasks) {
			return transferTasks.get(keyPath);
		}
	}

	/**
	 * Uses credentials cached in preferences; when none are cached and an account exists, fetches
	 * them for the user id and caches them. Returns null when there is no account; an
	 * AsyncException from the fetch propagates to onHandleIntent.
	 */
	private AwsSessionCredentialsDto getAwsSessionCredentials() throws AsyncException {
		AwsSessionCredentialsDto credentials = NemoManagers.pref.getAwsSessionCredentials();
		
		if (credentials == null) {
			if (!NemoManagers.pref.isAccountExists()) {
				return null;
			}

			credentials = NemoManagers.awsSecurityService.getSessionCredentials(NemoManagers.pref.getUid());
			NemoManagers.pref.saveAwsSessionCredentials(credentials);
		}
		
		return credentials;
	}

	/**
	 * Reports a request that cannot start for lack of credentials. Extra-file paths are dropped
	 * from their set; delete and other task-less actions just get CODE_FAILED; the upload key is
	 * in TO and the download key in FROM, and the task is ended only if still registered, so one
	 * cancelled meanwhile is not reported twice.
	 */
	private void failRequest(final FileTransferAction action, final Intent intent, final ResultReceiver callback) {
		if (action == FileTransferAction.DOWNLOAD_EXTRA_FILE) {
			endExtraTransferTask(intent.getStringExtra(FROM), CODE_FAILED, callback, null);
			return;
		}
		if (action != FileTransferAction.UPLOAD && action != FileTransferAction.DOWNLOAD) {
			callback.send(CODE_FAILED, new Bundle());
			return;
		}
		final RemoteKeyPath keyPath = (RemoteKeyPath) intent.getSerializableExtra(action == FileTransferAction.UPLOAD ? TO : FROM);
		synchronized (transferTasks) {
			if (transferTasks.containsKey(keyPath)) {
				endTransferTask(keyPath, CODE_FAILED, callback, null);
			}
		}
	}

	/**
	 * Builds a new list under the lock, skipping cancelled tasks, so callers can iterate it
	 * freely.
	 */
	private List<RemoteKeyPath> listTargetFilePath(final EnumSet<FileTransferAction> actions) {
		synchronized (transferTasks) {
			final List<RemoteKeyPath> list = new ArrayList<RemoteKeyPath>();
	
			for (Map.Entry<RemoteKeyPath, TransferTask> entry : transferTasks.entrySet()) {
				if (actions.contains(entry.getValue().getAction()) && !entry.getValue().isCancelled()) {
					list.add(entry.getKey());
				}
			}
	
			return list;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	/**
	 * Runs on the IntentService worker thread, one Intent at a time, only for Intents passed on by
	 * onStartCommand, so cancel and scan actions never arrive here. Credentials are fetched before
	 * dispatch, and a missing account or fetch error ends the request as failed.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String actionName = intent.getAction();
		final FileTransferAction action = FileTransferAction.valueOf(actionName);
		DesignContract.preCondition(action != null);
		final ResultReceiver callback = intent.getParcelableExtra(CALLBACK);
		AwsSessionCredentialsDto credentials;
		
		try {
			credentials = getAwsSessionCredentials();

			if (credentials == null) {
				failRequest(action, intent, callback);
				return;
			}
		}
		catch (AsyncException e) {
			logger.debug("getSessionCredentials error:" + e.getMessage());
			failRequest(action, intent, callback);
			return;
		}
		
		switch (action) {
		case UPLOAD: {
			final File from = (File) intent.getSerializableExtra(FROM);
			final RemoteKeyPath to = (RemoteKeyPath) intent.getSerializableExtra(TO);
			// Defaults to 0 when the extra is absent.
			final int cacheSeconds = intent.getIntExtra(CACHE_SECONDS, 0);
			upload(from, to, cacheSeconds, callback, credentials);
			break;
		}
		case DELETE: {
			final RemoteKeyPath to = (RemoteKeyPath) intent.getSerializableExtra(TO);
			delete(to, callback, credentials);
			break;
		}
		case DOWNLOAD: {
			final RemoteKeyPath from = (RemoteKeyPath) intent.getSerializableExtra(FROM);
			final File to = (File) intent.getSerializableExtra(TO);
			download(from, to, callback, credentials);
			break;
		}
		case DOWNLOAD_EXTRA_FILE: {
			final String from = intent.getStringExtra(FROM);
			final File to = (File) intent.getSerializableExtra(TO);
			final ExtraFileType extraFileType = ExtraFileType.valueOf(intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE"));
			// Announces the start before the pool task is submitted.
			NemoManagers.broadcastService.broadcastExtraFileDownloadStart(extraFileType);
			downloadExtraFile(from, to, callback, credentials);
			break;
		}
		}
	}
	
	/**
	 * Runs on the main thread before any work is queued. Unknown or missing actions are dropped;
	 * cancel and scan actions are handled here and never queued; upload and download tasks are
	 * registered here, so duplicates are caught even while an earlier Intent still waits in the
	 * queue. Only cases that break out reach super.onStartCommand, which queues the Intent for
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		
		final String actionName = intent.getAction();
		final List<String> actionValues = FileTransferAction.toStrings();
		
		// Rejected before valueOf, which would throw for an unknown name.
		if (!actionValues.contains(actionName)) {
			return START_NOT_STICKY;
		}
		
		final FileTransferAction action = FileTransferAction.valueOf(actionName);
		DesignContract.preCondition(action != null);
		final ResultReceiver callback = intent.getParcelableExtra(CALLBACK);
		
		switch (action) {
		case CANCEL_DOWNLOAD: {
			final RemoteKeyPath from = (RemoteKeyPath) intent.getSerializableExtra(FROM);
			cancel(action, from);
			return START_NOT_STICKY;
		}
		case CANCEL_UPLOAD: {
			final RemoteKeyPath to = (RemoteKeyPath) intent.getSerializableExtra(TO);
			cancel(action, to);
			return START_NOT_STICKY;
		}
		case UPLOAD: {
			final RemoteKeyPath to = (RemoteKeyPath) intent.getSerializableExtra(TO);
			final TransferTask transferTask = findTask(to);
			
			if (transferTask != null) {
				callback.send(CODE_DUPLICATE, null);
				return START_NOT_STICKY;
			}
			
			sendProgressMessage(0, callback);
			addTransferTask(to, FileTransferAction.UPLOAD, callback);
			break;
		}
		case DOWNLOAD: {
			final RemoteKeyPath from = (RemoteKeyPath) intent.getSerializableExtra(FROM);
			
			// A download of the same path accepted within the last minute drops this request
			// without any callback; this check runs before the duplicate check.
			if (checkWithinOneMinute(from.getKeyPath())) {
				return START_NOT_STICKY;
			}
			
			final TransferTask transferTask = findTask(from);
			
			if (transferTask != null) {
				callback.send(CODE_DUPLICATE, null);
				return START_NOT_STICKY;
			}
			
			sendProgressMessage(0, callback);
			addTransferTask(from, FileTransferAction.DOWNLOAD, callback);
			// Stamped only for accepted requests, so duplicate and throttled requests do not
			// extend the one-minute window.
			DOWNLOAD_THROTTLER.put(from.getKeyPath(), System.currentTimeMillis());
			break;
		}
		case DOWNLOAD_EXTRA_FILE: {
			final String from = intent.getStringExtra(FROM);
				
			// For extra files the duplicate check comes first, so an in-progress path gets
			// CODE_DUPLICATE rather than being dropped silently by the throttle.
			synchronized (extraFileTransferTasks) {
				if (extraFileTransferTasks.contains(from)) {
					callback.send(CODE_DUPLICATE, null);
					return START_NOT_STICKY;
				}
			}
			
			if (checkWithinOneMinute(from)) {
				return START_NOT_STICKY;
			}
			
			sendProgressMessage(0, callback);
			addExtraTransferTask(from, FileTransferAction.DOWNLOAD_EXTRA_FILE, callback, ExtraFileType.valueOf(intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE")));
			DOWNLOAD_THROTTLER.put(from, System.currentTimeMillis());
			break;
		}
		case SCAN_MEDIA: {
			final File from = (File) intent.getSerializableExtra(FROM);
			// Posted to the main-thread handler rather than queued, so it does not wait behind
			// transfers.
			handler.post(() -> NemoManagers.nemoFileService.triggerMediaScannerIfRequired(from));
			return START_NOT_STICKY;
		}
		} // switch
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Converts a fraction to a whole percent by truncation; for example 0.257 becomes 25 and 1.0
	 * becomes 100.
	 */
	private void sendProgressMessage(final double percentage, final ResultReceiver callback) {
		final Bundle b = new Bundle();
		b.putInt(BUNDLE_PROGRESS_INT, (int) (percentage * 100));
		callback.send(CODE_TRANSMITTING, b);
	}

	/**
	 * Same check-then-run pattern as download, keyed by the TO path.
	 */
	private void upload(final File from, final RemoteKeyPath to, final int cacheSeconds, final ResultReceiver callback, AwsSessionCredentialsDto credentials) {
		synchronized (transferTasks) {
			final TransferTask transferTask = transferTasks.get(to);
	
			if (transferTask == null) {
				return;
			}
			else if (transferTask.isCancelled()) {
				endTransferTask(to, CODE_FAILED, callback, null);
				return;
			}
			
			transferTask.running();
		}

		// The listener takes the remote path first and the local file second, as in download.
		s3Service.upload(to, from, cacheSeconds, new FileTransferProgressListener(to, from, callback), new NemoBasicSessionCredentials(credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken(), credentials.getExpiration()));
	}

	/**
	 * Reports progress for a registered upload or download and ends its task. Each callback looks
	 * the task up under the lock and does nothing once the entry is gone, since cancel has then
	 * already sent CODE_FAILED.
	 */
	class FileTransferProgressListener implements DataTransferProgressListener {
		
		private final File localFile;
		private final RemoteKeyPath remoteKeyPath;
		private final ResultReceiver receiver;

		private FileTransferProgressListener(final RemoteKeyPath remoteKeyPath, final File localFile, final ResultReceiver receiver) {
			this.remoteKeyPath = remoteKeyPath;
			this.localFile = localFile;
			this.receiver = receiver;
		}

		@Override
		public void onComplete() {
			synchronized (transferTasks) {
				final TransferTask transferTask = transferTasks.get(remoteKeyPath);
				
				if (transferTask != null) {
					transferTask.updatePercentage(1);
					
					if (transferTask.isCancelled()) {
						endTransferTask(remoteKeyPath, CODE_FAILED, receiver, null);
					}					
					else {
						endTransferTask(remoteKeyPath, CODE_COMPLETE, receiver, null);
						// The media scan runs on the main thread, only on success, for the local
						// file.
						handler.post(() -> NemoManagers.nemoFileService.triggerMediaScannerIfRequired(localFile));
					}
				}
			}
		}

		@Override
		public void onDataTransfered(final double percentage) {
			synchronized (transferTasks) {
				final TransferTask transferTask = transferTasks.get(remoteKeyPath);
				
				if (transferTask == null) {
					return;
				}
				else if (transferTask.isCancelled()) {
					return;
				}

				transferTask.updatePercentage(percentage);
				// Sent under the lock. Cancelled or removed tasks have already returned above.
				sendProgressMessage(percentage, receiver);
			}
		}

		@Override
		public void onFailed(final ErrorCode error) {
			synchronized (transferTasks) {
				final TransferTask transferTask = transferTasks.remove(remoteKeyPath);
				
				if (transferTask != null) {
					// The listener's error code reaches the receiver under the key ERROR_CODE.
					final Bundle b = new Bundle();
					b.putSerializable("ERROR_CODE", error);
					endTransferTask(remoteKeyPath, CODE_FAILED, receiver, b);
				}
			}
		}
	}

	/**
	 * Listener for extra-file downloads; it keeps no task record, so progress is forwarded as it
	 * comes, and completion or failure removes the path from extraFileTransferTasks.
	 */
	private class ExtraFileTransferProgressListener implements DataTransferProgressListener {

		private final String filePath;
		private final ResultReceiver receiver;

		private ExtraFileTransferProgressListener(final String filePath, final ResultReceiver receiver) {
			this.filePath = filePath;
			this.receiver = receiver;
		}

		@Override
		public void onComplete() {
			endExtraTransferTask(filePath, CODE_COMPLETE, receiver, null);
		}

		@Override
		public void onDataTransfered(final double percentage) {
			sendProgressMessage(percentage, receiver);
		}

		@Override
		public void onFailed(final ErrorCode error) {
			final Bundle b = new Bundle();
			b.putSerializable("ERROR_CODE", error);
			endExtraTransferTask(filePath, CODE_FAILED, receiver, b);
		}
	}

	/**
	 * View handed out by LocalBinder; each method reads transferTasks under its lock.
	 */
	private class FileTransferInfoImpl implements FileTransferInfo {
		@Override
		public List<RemoteKeyPath> listAll() {
			// Only UPLOAD and DOWNLOAD entries are ever stored, so this lists both kinds;
			// extra-file downloads are not included.
			return listTargetFilePath(EnumSet.allOf(FileTransferAction.class));
		}
			
		@Override
		public List<RemoteKeyPath> listDownloading() {
			return listTargetFilePath(EnumSet.of(FileTransferAction.DOWNLOAD));
		}
	
		@Override
		public List<RemoteKeyPath> listUploading() {
			return listTargetFilePath(EnumSet.of(FileTransferAction.UPLOAD));
		}

		/**
		 * Resends each non-cancelled task's last percentage to its own receiver, e.g. a stored 0.6
		 * goes out as 60.
		 */
		@Override
		public void triggerBroadcastProgress() {
			synchronized (transferTasks) {
				for (TransferTask transferTask : transferTasks.values()) {
					if (!transferTask.isCancelled()) {
						sendProgressMessage(transferTask.getPercentage(), transferTask.getReceiver());
					}
				}
			}
		}
	}

	/**
	 * Names double as Intent action strings, matched by onStartCommand against the Intent's
	 * action.
	 */
	public enum FileTransferAction {
		DOWNLOAD, UPLOAD, CANCEL_UPLOAD, CANCEL_DOWNLOAD, DOWNLOAD_EXTRA_FILE, SCAN_MEDIA, DELETE;

		/**
		 * Returns the names in declaration order as a new list.
		 */
		public static List<String> toStrings() {
			final List<String> actionValues = new ArrayList<String>();

			for (FileTransferAction action : FileTransferAction.values()) {
				actionValues.add(action.name());
			}

			return actionValues;
		}
	}
}
