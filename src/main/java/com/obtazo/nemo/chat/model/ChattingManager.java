/*
 * Coordinates chat messages on the device in both directions. Outgoing messages are built one per
 * target group, stored and broadcast through saveAndNotifyMessage, and their media file is
 * uploaded once through FileTransferManager; only then is each message marked complete and handed
 * to IChattingService. Incoming live, offline and robot messages all go through
 * processDomainMessage, which drops repeats, recovers the group and sender, runs a per-type
 * handler, acknowledges, caches the id and stores the message before sounds and status bar entries
 * are decided. Shared state is the bounded queue of recently processed ids plus the open group's
 * topic and scroll flag, which suppress notifications for the conversation on screen.
 */
package com.obtazo.nemo.chat.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService.AddFriendFrom;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.android.NotifyManager;
import com.obtazo.nemo.android.NotifyManager.NotifyCategory;
import com.obtazo.nemo.android.provider.AudioInfo;
import com.obtazo.nemo.android.provider.VideoInfo;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.android.service.FileTransferManager.DefaultFileTransferListener;
import com.obtazo.nemo.android.service.FileTransferManager.FileTransferListener;
import com.obtazo.nemo.android.service.FileTransferManager.UploadBatch;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.client.service.IAccountService;
import com.obtazo.nemo.client.service.IChattingService;
import com.obtazo.nemo.db.AccountDao;
import com.obtazo.nemo.db.ChatGroupDao;
import com.obtazo.nemo.db.DeletedMessageIdDao;
import com.obtazo.nemo.db.MessageDao;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.Account.FriendState;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupManager;
import com.obtazo.nemo.map.LocationHelper;
import com.obtazo.nemo.map.SharableLocation;
import com.obtazo.nemo.message.model.AddChatGroupMemberMessage;
import com.obtazo.nemo.message.model.AskLocationMessage;
import com.obtazo.nemo.message.model.AskPictureMessage;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.message.model.BecomeOneWayFriendMessage;
import com.obtazo.nemo.message.model.CallLogMessage;
import com.obtazo.nemo.message.model.ChangeChatGroupOwnerMessage;
import com.obtazo.nemo.message.model.ChannelUnsubscribeMessage;
import com.obtazo.nemo.message.model.ConfirmFriendMessage;
import com.obtazo.nemo.message.model.CreateChatGroupMessage;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.DeleteMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.DomainMessage.SendState;
import com.obtazo.nemo.message.model.FileMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.InviteFriendMessage;
import com.obtazo.nemo.message.model.LeaveChatGroupMessage;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.message.model.MissedCallMessage;
import com.obtazo.nemo.message.model.OpenApiAppMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.PubChannelMessage;
import com.obtazo.nemo.message.model.ReadedAck;
import com.obtazo.nemo.message.model.ReadedAckMessage;
import com.obtazo.nemo.message.model.RemoveChatGroupMemberMessage;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.message.model.UnknownMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.message.model.UpdateGroupNameMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.model.message.OfflineMessageDto;
import com.obtazo.nemo.model.message.OfflineSyncDto;
import com.obtazo.nemo.notice.model.NoticeManager;
import com.obtazo.nemo.setting.wallpaper.WallpaperData;
import com.obtazo.nemo.status.model.IChatStatus;
import com.obtazo.nemo.sticker.StickerDaemon;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.storage.VoidLocalKeyPath;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener.ErrorCode;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.storage.aws.S3PublicHttpClient;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.Pref;
import com.obtazo.nemo.util.RemoteAccessLog;
import com.obtazo.util.StringLean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Collaborators come in through the constructor, yet archiveMessages, notifyIconBadgeCountChange,
 * resendMessage and sendLikePictureMessage reach the global NemoManagers singletons instead, so
 * those paths also depend on NemoManagers having been set up.
 */
public class ChattingManager  {
	
	/**
	 * A group is archived only when it holds more than 600 messages and is then trimmed to 300, so
	 * after trimming it takes 301 further messages before the group qualifies again.
	 */
	private static final long MSG_PER_CHAT_GROUP_TO_ARCHIVAL=600L;
	private static final long MSG_PER_CHAT_GROUP_AFTER_ARCHIVAL=300L;
	
	/**
	 * Caption limit for picture and secret picture messages; StringUtils.abbreviate shortens
	 * longer text to at most 500 characters, the trailing ellipsis included, and leaves shorter or
	 * null text as it is.
	 */
	private static final int MAX_PICTURE_TEXT_LENGTH = 500;
	
	/**
	 * Outcome of processDomainMessage. success decides whether an offline message is acknowledged
	 * for purging, and newVisibleMessage decides whether a sound and a status bar entry are
	 * raised. fail() is returned when the group cannot be recovered or an AsyncException occurs;
	 * repeats, hidden messages and messages sent by this account end as success(false).
	 */
	private static class ProcessMessageResult{
		public static ProcessMessageResult fail() {
			return new ProcessMessageResult(false, false);
		}

		public static ProcessMessageResult success(boolean isNewVisibleMessage) {
			return new ProcessMessageResult(true, isNewVisibleMessage);
		}
		
		final boolean success;
		final boolean newVisibleMessage;

		private ProcessMessageResult(boolean success, boolean newVisibleMessage) {
			this.success = success;
			this.newVisibleMessage = newVisibleMessage;
		}

		public boolean isNewVisibleMessage() {
			return newVisibleMessage;
		}

		public boolean isSuccess() {
			return success;
		}
		
	}
	
	private final Logger logger = Logger.getInstance();
	private static final RemoteAccessLog debugLogger = RemoteAccessLog.RemoteAccessLogFactory.getLogger();
	private final Pref pref;
	private final AccountDao accountDao;
	private final ChatGroupDao chatGroupDao;
	private final MessageDao messageDao;
	private final IChattingService chattingService;
	private final FriendManager friendManager;
	private final NemoFileService nemoFileService;
	private final ChatGroupManager chatGroupManager;
	private final BroadcastManager broadcastService;
	private final NotifyManager notifyManager;
	private final FileTransferManager fileTransferManager;
	private final S3PublicHttpClient s3HttpClient; 
	private final NoticeManager noticeManager;
	private final DeletedMessageIdDao deletedMessageIdDao;
	private final IAccountService accountService;
	private final StickerDaemon stickerDaemon;

	public ChattingManager(Pref pref, AccountDao accountDao,
			ChatGroupDao chatGroupDao, MessageDao messageDao,
			IChattingService chattingService, FriendManager friendManager,
			NemoFileService nemoFileService,
			ChatGroupManager chatGroupManager,
			BroadcastManager broadcastService, NotifyManager notifyManager,
			FileTransferManager fileTransferManager,
			S3PublicHttpClient s3HttpClient, NoticeManager noticeManager,
			DeletedMessageIdDao deletedMessageIdDao,
			IAccountService accountService, StickerDaemon stickerDaemon) {
		this.pref = pref;
		this.accountDao = accountDao;
		this.chatGroupDao = chatGroupDao;
		this.messageDao = messageDao;
		this.chattingService = chattingService;
		this.friendManager = friendManager;
		this.nemoFileService = nemoFileService;
		this.chatGroupManager = chatGroupManager;
		this.broadcastService = broadcastService;
		this.notifyManager = notifyManager;
		this.fileTransferManager = fileTransferManager;
		this.s3HttpClient = s3HttpClient;
		this.noticeManager = noticeManager;
		this.deletedMessageIdDao = deletedMessageIdDao;
		this.accountService = accountService;
		this.stickerDaemon = stickerDaemon;
	}


	/**
	 * Ids of the most recently processed messages, capped at 100 by cacheMessage and read by
	 * checkIfRedundant. Being a concurrent queue, its add, poll and contains calls need no outside
	 * lock.
	 */
	private final ConcurrentLinkedQueue<String> redundantMessageCheckingQueue = new ConcurrentLinkedQueue<String>();
	
	/**
	 * Topic of the group the user has open, or null; set through setCurrentChatGroupTopic.
	 * notifyOnStatusBar returns early for this topic, and receiveDomainMessage combines it with
	 * the scroll flag to skip the sound.
	 */
	private final AtomicReference<String> currentChatGroupTopic = new AtomicReference<String> ();
	/**
	 * Whether the open group's list is at its bottom; only consulted together with
	 * currentChatGroupTopic in receiveDomainMessage.
	 */
	private final AtomicBoolean isChatGroupScrolledToBottom = new AtomicBoolean ();
	
	/**
	 * Opaque ARGB fill drawn under paintings before savePaint and sendPaintAsSecretPictureMessages
	 * write them, so transparent areas of the drawing end up on this solid color.
	 */
	public static final int PAINT_BACKGROUND_COLOR = 0xFFEDEDED;
	
	/**
	 * Spends a time budget archiving over-full groups in the map's iteration order. Each
	 * messageDao.archiveMessages call returns an amount that is subtracted from the remaining
	 * budget, and the budget is checked only after a call, so one call may overrun it: with a
	 * budget of 1000 and calls costing 700 and 500, the second group is still archived, the budget
	 * ends at -200 and later groups wait for the next run.
	 */
	public void archiveMessages( long maxExecutionTime){
		Map<String,Long> chatGroupMessageCountMap=NemoManagers.chattingManager.listAllChatgroupMessageCount();
		
		long executionTimeLeft=maxExecutionTime;
		Iterator<String> chatTopicIterator=chatGroupMessageCountMap.keySet().iterator();
		while(chatTopicIterator.hasNext()){
			String topic=chatTopicIterator.next();
			long currentMessageCount=chatGroupMessageCountMap.get(topic);
			// Groups at or below 600 messages are skipped; a group at 601 is the first that gets
			// archived down to 300.
			if(currentMessageCount<=MSG_PER_CHAT_GROUP_TO_ARCHIVAL) continue;
			
			debugLogger.debug("CM.archiveMessages:"+NemoManagers.chatGroupManager.findChatGroupByTopic(topic).getTitle()+" currentMessageCount:"+currentMessageCount+" executionTimeLeft:"+ executionTimeLeft,"Archive");
			
			executionTimeLeft = executionTimeLeft-messageDao.archiveMessages(topic,currentMessageCount,MSG_PER_CHAT_GROUP_AFTER_ARCHIVAL,executionTimeLeft);
			if(executionTimeLeft<0){
				debugLogger.debug("time's up","Archive");
				break;
			}
			
		}
	}
	
	/**
	 * FIFO eviction keeps the queue at 100 entries: the 101st add is followed by a poll that drops
	 * the oldest id. Only processDomainMessage calls this, and only after the handler succeeded.
	 */
	private void cacheMessage(DomainMessage message) {
		redundantMessageCheckingQueue.add(message.getMessageId());
		if(redundantMessageCheckingQueue.size()>100) {
			redundantMessageCheckingQueue.poll();
		}
	}
	
	/**
	 * Cancels only the asset transfer, the same single path that downloadMedia starts; when the
	 * message has no remote asset path nothing was started and nothing is cancelled.
	 */
	public void cancelDownloadMedia(IMediaMessage mediaMessage){
		RemoteKeyPath remoteKeyPath=mediaMessage.getAssetRemoteKeyPath();
		if(remoteKeyPath!=null){
			fileTransferManager.cancelDownload(remoteKeyPath);
		}
	}
	
	/**
	 * Cancels every remote path of the message, because the upload batches may carry a thumbnail
	 * or album art next to the asset file.
	 */
	public void cancelUploadMedia(IMediaMessage mediaMessage){
		List<RemoteKeyPath> remoteKeyPathList=mediaMessage.getAllRemoteKeyPaths();
		for(RemoteKeyPath remoteKeyPath : remoteKeyPathList){
			fileTransferManager.cancelUpload(remoteKeyPath);
		}
	}
	
	/**
	 * A message counts as a repeat when its id was recorded by deleteMessage, including deletions
	 * triggered by a peer's DeleteMessage, or when it is still among the last processed ids. The
	 * first check keeps deleted messages from coming back when the server delivers them again.
	 */
	private boolean checkIfRedundant(DomainMessage receivedMessage) {
		if(deletedMessageIdDao.exist(receivedMessage.getMessageId())) return true;
		
		boolean isRedundant = false;
		//only the last 100 received message ids are kept
		isRedundant = redundantMessageCheckingQueue.contains(receivedMessage.getMessageId());
		return isRedundant;
	}


	/**
	 * Writes both files of a secret picture from the bitmap returned by ImageUtils.encodeSecret:
	 * an unencrypted thumbnail in the given format, then the full image compressed at quality 60
	 * into memory and encrypted with SecretPictureMessage.encryptBitmap. The raw bitmap is
	 * recycled right after encoding and the encoded one in the inner finally block. Any failure
	 * returns false and leaves files already written in place.
	 */
	private boolean compressAndEncryptFile(Context context, Uri rawFileUri,
			CompressFormat compressFormat, Bitmap rawBitmap,
			LocalKeyPath thumbKeyPath, LocalKeyPath localKeyPath) {
		Bitmap realBitmap = ImageUtils.encodeSecret(context,rawBitmap);
		rawBitmap.recycle();
		
		try {
			// The scale is the largest of width/384, height/384 and 1, so images are only ever
			// shrunk: 1536x768 gives scale 4 and a 384x192 thumbnail, while 200x100 gives scale 1
			// and keeps its size.
			float scaleRatio=384.0F;
			float scale = Math.max(
							Math.max(realBitmap.getWidth() / scaleRatio,
									 realBitmap.getHeight()/ scaleRatio),1f);
			int thumbnailScaleWidth = Math.round(realBitmap.getWidth() / scale);
			int thumbnailScaleHeight = Math.round(realBitmap.getHeight() / scale);
			Bitmap thumbnail = Bitmap.createScaledBitmap(realBitmap,
					thumbnailScaleWidth, thumbnailScaleHeight, true);
			if(thumbnail==null){
				logger.warn("scale thumbnail bitmap failed:"+rawFileUri);
				return false;
			}
			File thumbnailFile = nemoFileService.createFile(thumbKeyPath);
			ImageUtils.compressBitmapTo(compressFormat, thumbnail, thumbnailFile);
			thumbnail.recycle();
			
			if(!fileHasContent(thumbnailFile)){//linux /data/ disk full would cause the above compress bitmap return False
				logger.warn("write thumbnail picture file fail, may be disk full");
				return false;
			}
			
		} catch (IOException e) {
			logger.error("Save thumbnail picture failed",e);
			return false;
		}

		
		File file;
		try {
			file = nemoFileService.createFile(localKeyPath);
				// The full image is compressed into memory and only the encrypted bytes are
				// written to the file, so the plain full-size image never lands on disk; only the
				// thumbnail above is stored unencrypted.
				ByteArrayOutputStream baos =new ByteArrayOutputStream();
				try {
					boolean compressResult = realBitmap.compress(compressFormat, 60, baos);
					if(!compressResult) {
						logger.warn("compress bitmap failed:"+rawFileUri);
						return false;
					}
					byte[] bytes = baos.toByteArray();
					byte[] encryptedData = SecretPictureMessage.encryptBitmap(bytes);
					FileUtils.writeByteArrayToFile(file, encryptedData);
				} finally {
					realBitmap.recycle();
					IOUtils.closeQuietly(baos);
				}
		} catch (IOException e) {
			logger.error("Save encrypted picture failed",e);
			return false;
		}catch (GeneralSecurityException e) {
			logger.error("encrypt failed:"+rawFileUri,e);
			return false;
		}
		if(!fileHasContent(file)){//linux /data/ disk full would cause the above compress bitmap return False
			logger.warn("write picture file fail, may be disk full");
			return false;
		}
		return true;
	}


	/**
	 * Builds and saves one location message per group, all naming the same thumbnail file. For a
	 * new location that file does not exist yet: startUploadLocationThumbnailThenSend fetches the
	 * map image into it afterwards. Each group is re-read from chatGroupDao, so
	 * saveAndNotifyMessage writes its update time onto the stored row's values rather than the
	 * caller's object.
	 */
	private List<LocationMessage> createLocationMessage(List<ChatGroup> chatGroups, SharableLocation sharableLocation,LocalKeyPath thumbLocalKeyPath) {
		File thumbFile = nemoFileService.getKeyPathFile(thumbLocalKeyPath);
		List<LocationMessage> locatioMessages = new ArrayList<LocationMessage>();
		for (ChatGroup chatGroup : chatGroups) {
			LocationMessage locationMessage = LocationMessage.createBySender(sharableLocation,
					 thumbFile.getName() ,pref.getBestS3Endpoint());
			locationMessage.setMessageInfo(MessageInfo
					.createMessageInfo(chatGroup.getTopic(),
							pref.getUid()));
			ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());
			locatioMessages.add(locationMessage);
			saveAndNotifyMessage(locationMessage, frWard);
		}
		return locatioMessages;
	}
	
	/**
	 * Every paint message is declared 640x480, the size writePaintFile renders to; all messages
	 * share the one file and its length.
	 */
	private List<PaintMessage> createPaintMessages(List<ChatGroup> chatGroups, LocalKeyPath localKeyPath) {
		List<PaintMessage> paintMessages = new ArrayList<PaintMessage>(
				chatGroups.size());
		File file=nemoFileService.getKeyPathFile(localKeyPath);
		for (ChatGroup chatGroup : chatGroups) {
			PaintMessage paintMessage = PaintMessage
					.createBySender(file.getName(), file.length(), 640,
							480,pref.getBestS3Endpoint());
			paintMessage.setMessageInfo(MessageInfo.createMessageInfo(
					chatGroup.getTopic(), pref.getUid()));
			paintMessages.add(paintMessage);
			saveAndNotifyMessage(paintMessage, chatGroup);
		}
		return paintMessages;
	}
	
	/**
	 * One message per group, all naming the same thumbnail and asset files and carrying the same
	 * sizes and caption. Only file names and length go into the message; uploadPicturesThenSend
	 * later uploads the files once for the whole list.
	 */
	private List<PictureMessage> createPictureMessages(
			List<ChatGroup> chatGroups, File thumbnailFile, File assetFile,
			int thumbnailWidth, int thumbnailHeight, int assetWidth,
			int assetHeight,String text) {
		List<PictureMessage> pictureMessages = new ArrayList<PictureMessage>(
				chatGroups.size());
		for (ChatGroup chatGroup : chatGroups) {
			PictureMessage pictureMessage = PictureMessage.create(
					thumbnailFile.getName(), assetFile.getName(),
					assetFile.length(), thumbnailWidth,
					thumbnailHeight, assetWidth, assetHeight,text, pref.getBestS3Endpoint());
			pictureMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(),pref.getUid()));
			pictureMessages.add(pictureMessage);
			saveAndNotifyMessage(pictureMessage, chatGroup);
		}
		return pictureMessages;
	}

	/**
	 * Turns transfer callbacks into broadcasts keyed by the remote path, so any listener can match
	 * progress, completion or failure to the message that owns that path.
	 */
	private FileTransferListener createRemoteKeyPathTransferListener(
			final RemoteKeyPath remoteKeyPath) {
		return new FileTransferManager.FileTransferListener() {
			@Override
			public void onComplete() {
				broadcastService.broadcastTransferComplete(remoteKeyPath);
			}

			@Override
			public void onFailed(ErrorCode error) {
				broadcastService.broadcastTransferFail(remoteKeyPath);
			}

			@Override
			public void onProgress(int progress) {
				broadcastService.broadcastTransferProgress(remoteKeyPath,
						progress);
			}
		};
	}


	/**
	 * Each message records the encrypted file's name and length together with the caption; all
	 * groups share that single encrypted file, which uploadSecretPicturesThenSend uploads once.
	 */
	private List<SecretPictureMessage> createSecretPictureMessages(
			List<ChatGroup> chatGroups, String text,
			LocalKeyPath localKeyPath) throws GeneralSecurityException {
		File file=nemoFileService.getKeyPathFile(localKeyPath);
		List<SecretPictureMessage> messages = new ArrayList<SecretPictureMessage>();
		for (ChatGroup chatGroup : chatGroups) {
			SecretPictureMessage pictureMessage = SecretPictureMessage
					.createBySender(file.getName(),
							file.length(), text, pref.getBestS3Endpoint());
			pictureMessage.setMessageInfo(MessageInfo.createMessageInfo(
					chatGroup.getTopic(), pref.getUid()));
			saveAndNotifyMessage(pictureMessage, chatGroup);
			messages.add(pictureMessage);
		}
		return messages;
	}


	/**
	 * Flattens the stored paint onto white and writes it as JPEG to the single temp path from
	 * getTempPaintFile, so each call overwrites the previous result and deleteTempPaint removes
	 * it. Returns null when the source is missing or empty, or when the JPEG could not be written
	 * with content.
	 */
	public File createSharablePaintFile(PaintMessage paintMessage) {
		File originFile=paintMessage.getLocalKeyPath().toFile(nemoFileService);
		File sharableFile = null;
		if(! fileHasContent(originFile)){
			return null;
		}
		Bitmap bitmap=ImageUtils.createBitmapWithBackground(originFile,Color.WHITE);
		sharableFile=getTempPaintFile();
		boolean compressBitmapResult = ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, bitmap, sharableFile);
		if(! compressBitmapResult ||!fileHasContent(sharableFile)) {
			sharableFile = null;
		}
		return sharableFile;
	}
	
	/**
	 * thumbnailFile may be null when no thumbnail could be made, and the message then gets a null
	 * thumbnail name; the video file's name and length are shared by all messages.
	 */
	private List<VideoMessage> createVideoMessages(List<ChatGroup> chatGroups, File videoFile,	File thumbnailFile, int width, int height) {
		List<VideoMessage> videoMessages = new ArrayList<VideoMessage>(
				chatGroups.size());
		for (ChatGroup chatGroup : chatGroups) {
			VideoMessage videoMessage = VideoMessage.createBySender(
					thumbnailFile!=null?thumbnailFile.getName():null,
					videoFile.getName(), 
					videoFile.length(),
					width,
					height,
					pref.getBestS3Endpoint());
			videoMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
			videoMessages.add(videoMessage);
			saveAndNotifyMessage(videoMessage, chatGroup);
		}
		return videoMessages;
	}


	/**
	 * The duration is copied unchanged into every message, and all messages share the one file
	 * placed at localKeyPath by writeVoiceFile or by forwarding.
	 */
	private List<VoiceMessage> createVoiceMessages(List<ChatGroup> chatGroups,
			LocalKeyPath localKeyPath, long duration) {
		File file=nemoFileService.getKeyPathFile(localKeyPath);
		List<VoiceMessage> voiceMessages = new ArrayList<VoiceMessage>(chatGroups.size());
		for (ChatGroup chatGroup : chatGroups) {
			VoiceMessage voiceMesssage = VoiceMessage.createBySender(
					file.getName(), file.length(), duration,
					pref.getBestS3Endpoint());
			voiceMesssage.setMessageInfo(MessageInfo.createMessageInfo(
					chatGroup.getTopic(), pref.getUid()));

			voiceMessages.add(voiceMesssage);
			saveAndNotifyMessage(voiceMesssage, chatGroup);
		}
		return voiceMessages;
	}
	
	/**
	 * Removes the row, then the local files kept by three types: a secret picture's file and
	 * temporary thumbnail, a picture's asset and thumbnail, and a paint's file and thumbnail
	 * cache. The id is then recorded in deletedMessageIdDao so checkIfRedundant drops a
	 * redelivered copy, and listeners are told about the new unread count and the deletion.
	 */
	public void deleteMessage(final IDomainMessage targetMessage) {
		messageDao.delete(targetMessage.getMessageId());
		LocalKeyPath localKeyPath = null;
		LocalKeyPath thumbLocalKeyPath = null;
		if(targetMessage instanceof SecretPictureMessage) {
			localKeyPath = ((SecretPictureMessage) targetMessage).getLocalKeyPath();
			thumbLocalKeyPath = ((SecretPictureMessage) targetMessage).getTemporaryLocalThumbnailKeyPath();
		}else if(targetMessage instanceof PictureMessage) {
			localKeyPath =  ((PictureMessage) targetMessage).getLocalKeyPath(false);
			thumbLocalKeyPath = ((PictureMessage) targetMessage).getLocalKeyPath(true);
		}else if(targetMessage instanceof PaintMessage) {
			localKeyPath = ((PaintMessage) targetMessage).getLocalKeyPath();
			thumbLocalKeyPath = ((PaintMessage) targetMessage).getThumbCacheLocalKeyPath();
		}
		
		// The |= keeps the flag true once either file was actually removed, and only then is a
		// gallery rescan broadcast at the end; FileUtils.deleteQuietly returns false for a file
		// that is not there and does not throw.
		boolean someFileDeleted = false;
		if(localKeyPath!=null){
			someFileDeleted |= FileUtils.deleteQuietly(localKeyPath.toFile(nemoFileService)) ; 
		}
		if(thumbLocalKeyPath != null) {
			someFileDeleted |= FileUtils.deleteQuietly(thumbLocalKeyPath.toFile(nemoFileService));
		}
		deletedMessageIdDao.save(targetMessage);
		ChatGroup chatGroup = chatGroupDao.findByTopic(targetMessage.getChatGroupTopic());
		if(chatGroup!=null) {
			// The unread count is recounted from the message table rather than decremented, so
			// deleting a read message or one's own message leaves the count right.
			int unreadCount = Long.valueOf(messageDao.getUnreadCount(chatGroup.getTopic())).intValue();
			chatGroup.setUnreadCount(unreadCount);
			chatGroupDao.updateUnreadCount(chatGroup);
			notifyIconBadgeCountChange();
			
			broadcastService.broadcastChatGroupReadCountChange(chatGroup.getTopic());
		}
		broadcastService.broadcastMessageDeleted(targetMessage);
		if (someFileDeleted) {
			broadcastService.broadcastScanGallery();
		}
	}

	/**
	 * Removes the shared temp JPEG written by createSharablePaintFile; File.delete on a file that
	 * is not there just returns false.
	 */
	public void deleteTempPaint() {
		File file = getTempPaintFile();
		if(file !=null ){
			file.delete();
		}
	}


	/**
	 * On success, listeners are told by topic to reload the icon. When the server reports
	 * NO_SUCH_KEY, the bundled default icon is copied to the same local path so later lookups find
	 * a file; an IOException from that copy is swallowed.
	 */
	public void downloadChatGroupIcon(final ChatGroup chatGroup) {
		final LocalKeyPath localKeyPathOfIcon = chatGroup
				.getLocalKeyPathOfIcon();
		fileTransferManager.downloadKeyPath(
				chatGroup.getRemoteKeyPathOfIcon(), localKeyPathOfIcon,
				new DefaultFileTransferListener() {
					@Override
					public void onComplete() {
						broadcastService.broadcastChatGroupIconChanged(chatGroup.getTopic());
					}
					
					@Override
					public void onFailed(ErrorCode error) {
						if(DataTransferProgressListener.ErrorCode.NO_SUCH_KEY.equals(error)){
							try {
								nemoFileService.copyDrawableResourceToLocal(R.drawable.default_chat_group_icon_large,
										localKeyPathOfIcon);
							} catch (IOException e) {
							}
						}
					}
				});
	}

	/**
	 * Downloads only the asset, with progress broadcasts from createRemoteKeyPathTransferListener;
	 * when either path is null the call does nothing.
	 */
	public void downloadMedia(IMediaMessage mediaMessage){
		RemoteKeyPath remoteKeyPath=mediaMessage.getAssetRemoteKeyPath();
		LocalKeyPath localKeyPath=mediaMessage.getAssetLocalKeyPath();
		if(remoteKeyPath!=null &&localKeyPath!=null){
			fileTransferManager.downloadKeyPath(remoteKeyPath, localKeyPath, 
					createRemoteKeyPathTransferListener(remoteKeyPath));
		}
	}
	
	/**
	 * Downloads the per-message icon copy that an UpdateGroupIconMessage names, a separate
	 * random-named file created in modifyChatGroupIcon, so the history entry has its own image
	 * apart from the group's current icon.
	 */
	public void downloadUpdateChatGroupIcon(
			final UpdateGroupIconMessage updateGroupIconMessage) {
		RemoteKeyPath remoteKeyPathOfIcon = updateGroupIconMessage
				.getRemoteKeyPathOfIcon();
		LocalKeyPath localKeyPathOfIcon = updateGroupIconMessage
				.getLocalKeyPathOfIcon();
		fileTransferManager.downloadKeyPath(remoteKeyPathOfIcon,
				localKeyPathOfIcon, new DefaultFileTransferListener() {
					@Override
					public void onComplete() {
						broadcastService.broadcastChatGroupHistoryIconChanged(updateGroupIconMessage);
					}
				});
	}
	

	/**
	 * Progress, completion and failure each go both to the status bar notification and to a
	 * broadcast keyed by the wallpaper code. On completion the file is rescaled in place by
	 * saveWallpaperFitXY after the completion broadcast has already been sent.
	 */
	public void downloadWallpaper(final Context context,
			final WallpaperData wallpaperData) {
		final LocalKeyPath localKeyPath = wallpaperData.getLocalKeyPath();
		fileTransferManager.downloadKeyPath(wallpaperData.getRemoteKeyPath(),
				localKeyPath, new FileTransferListener() {
					@Override
					public void onComplete() {
						notifyManager.notifyDownloadWallpaperComplete();
						broadcastService.broadcastExtraFileDownloadComplete(
								ExtraFileType.WALLPAPER, wallpaperData.getCode());
						saveWallpaperFitXY(context,nemoFileService.getKeyPathFile(localKeyPath));
					}

					@Override
					public void onFailed(ErrorCode error) {
						notifyManager.notifyDownloadWallpaperFailed();
						broadcastService.broadcastExtraFileDownloadFailed(
								ExtraFileType.WALLPAPER, wallpaperData.getCode());
					}

					@Override
					public void onProgress(int progress) {
						notifyManager.notifyDownloadWallpaperProgress(progress);
						broadcastService.broadcastExtraFileDownloadUpdate(
								ExtraFileType.WALLPAPER, wallpaperData.getCode(),
								progress);
					}
				});
	}

	/**
	 * Background download used for thumbnails and small assets of received messages; success sends
	 * a message update broadcast so the message is redrawn with its file, and a NO_SUCH_KEY
	 * failure is not broadcast as a transfer failure.
	 */
	public void downloadWithoutProgress(final IDomainMessage domainMessage,
			final RemoteKeyPath remoteKeyPath, LocalKeyPath localKeyPath) {
		fileTransferManager.downloadKeyPath(remoteKeyPath, localKeyPath,
				new DefaultFileTransferListener() {
					@Override
					public void onComplete() {
						broadcastService.broadcastMessageUpdate(domainMessage);
					}

					@Override
					public void onFailed(ErrorCode error) {
						if (DataTransferProgressListener.ErrorCode.NO_SUCH_KEY != error) {
							broadcastService.broadcastTransferFail(remoteKeyPath);
						}
					}
				});
	}
	
	/**
	 * Null, absent and zero-length files all count as failures; the callers use it after every
	 * write because a compress into a full disk can leave an empty file behind.
	 */
	private boolean fileHasContent(File file) {
		return file != null && file.exists() && file.length()>0; 
	}

	public List<DomainMessage> filterByKeyword(String topic,String keyword) {
		return messageDao.listTextMessagesByChatGroupAndKeyword(topic, keyword);
	}
	
	public Pair<DomainMessage,Boolean> findByIdReturnTable(String messageId){
		return messageDao.findByIdReturnTable(messageId);
	}
	
	public DomainMessage findMessage(String messageId) {
		return this.messageDao.findById(messageId);
	}
	
	/**
	 * The sender's own thumbnail file is reused; someone else's is copied under a fresh UUID base
	 * name so the forwarded messages own a separate file. The thumbnail already exists locally
	 * here, so it goes straight to uploadLocationThumbThenSend without fetching the map image
	 * again.
	 */
	private boolean forwardLocationMessage(LocationMessage locationMessage,
			List<ChatGroup> frWard) {
		LocalKeyPath thumLocalKeyPath = null;
		if (locationMessage.isSender(pref.getUid())) {
			thumLocalKeyPath = locationMessage.getLocalKeyPath();
		} else {
			String basename = UUID.randomUUID().toString();
			thumLocalKeyPath = locationMessage.getLocalKeyPath().replaceBaseName(basename);
			try {
				nemoFileService.copyLocalKeyPathToLocalKeyPath(
						locationMessage	.getLocalKeyPath(), thumLocalKeyPath);
			} catch (IOException e) {
				logger.error("copy location thumb file failed:",e);
				return false;
			}
		}
		List<LocationMessage> locationMessages = createLocationMessage(frWard,	SharableLocation.fromMessage(locationMessage),thumLocalKeyPath);
		uploadLocationThumbThenSend(locationMessages);
		return true;
	}

	/**
	 * only support following message types :
	 *  text paint picture video voice location youtube
	 */
	public boolean forwardMessage(DomainMessage contextMessage,
			List<ChatGroup> forwards) {
		// The message is looked up again by id so the stored copy, with its current local paths,
		// is forwarded rather than the caller's instance. A message not found or of an unlisted
		// type returns false and nothing is saved or sent.
		boolean result = false;
		
		DomainMessage localMessage = this.findMessage(contextMessage.getMessageId());
		if(localMessage!=null){
			if (localMessage instanceof TextMessage) {
				result = forwardTextMessage(
						((TextMessage) localMessage).getContent(), forwards);
			} else if (localMessage instanceof PaintMessage) {
				result = forwardPaintMessages((PaintMessage)localMessage, forwards);
			} else if (localMessage instanceof PictureMessage) {
				result = forwardPictureMessages((PictureMessage)localMessage, forwards);
			} else if (localMessage instanceof VideoMessage) {
				result = forwardVideoMessages((VideoMessage)localMessage, forwards);
			} else if (localMessage instanceof VoiceMessage) {
				result = forwardVoiceMessages((VoiceMessage)localMessage, forwards);
			} else if (localMessage instanceof LocationMessage) {
				result = forwardLocationMessage((LocationMessage)localMessage, forwards);
			} else if (localMessage instanceof YoutubeMessage) {
				result = forwardYoutubeMessage(((YoutubeMessage)localMessage), forwards);
			}
		}
		return result;
	}

	/**
	 * Same rule as the other forward methods: the sender's own file is shared, anyone else's is
	 * copied under a random base name first, and a failed copy returns false before any message is
	 * created.
	 */
	public boolean forwardPaintMessages(PaintMessage paintMessage,
			List<ChatGroup> chatGroups) {
		LocalKeyPath localKeyPath = null;
		if (paintMessage.isSender(pref.getUid())) {
			localKeyPath = paintMessage.getLocalKeyPath();
		} else {
			localKeyPath = paintMessage.getLocalKeyPath().replaceBaseName(UUID.randomUUID().toString());
			try {
				nemoFileService.copyLocalKeyPathToLocalKeyPath(paintMessage.getLocalKeyPath(),localKeyPath);
			} catch (IOException e) {
				logger.error("write forward paint message failed", e);
				return false;
			}
		}
		List<PaintMessage> paintMessages = createPaintMessages(chatGroups,localKeyPath);
		uploadPaintsThenSend(paintMessages);
		return true;
	}

	/**
	 * For a copy, the thumbnail base name is the asset's with _s appended, so a UUID u gives u_s
	 * and u, the same pairing sendPictureMessages uses. Both files must exist with content;
	 * otherwise false is returned and no message is saved.
	 */
	public boolean forwardPictureMessages(PictureMessage forwardMessage,
			List<ChatGroup> chatGroups) {
		LocalKeyPath thumbLocalKeyPath  = null;
		LocalKeyPath fileLocalKeyPath = null;
		if (forwardMessage.isSender(pref.getUid())) {
			thumbLocalKeyPath = forwardMessage.getLocalKeyPath(true);
			fileLocalKeyPath = forwardMessage.getLocalKeyPath(false);
		} else {
			String basename = UUID.randomUUID().toString();
			String thumbFileName = basename + "_s";
			thumbLocalKeyPath = forwardMessage.getLocalKeyPath(true).replaceBaseName(thumbFileName);
			fileLocalKeyPath = forwardMessage.getLocalKeyPath(false).replaceBaseName(basename);
			try {
				nemoFileService.copyLocalKeyPathToLocalKeyPath(forwardMessage.getLocalKeyPath(true),thumbLocalKeyPath);
				nemoFileService.copyLocalKeyPathToLocalKeyPath(forwardMessage.getLocalKeyPath(false),fileLocalKeyPath);
			} catch (IOException e){
				logger.error("copy forward picture file failed", e);
				return false;
			}
		}
		File thumbnailFile = nemoFileService.getKeyPathFile(thumbLocalKeyPath);
		File assetFile = nemoFileService.getKeyPathFile(fileLocalKeyPath);
		boolean result = false;
		if(fileHasContent(thumbnailFile) && fileHasContent(assetFile)){
			List<PictureMessage> messages =  new ArrayList<PictureMessage>(chatGroups.size());
			for(ChatGroup chatGroup : chatGroups) {
				PictureMessage pictureMessage = PictureMessage.createForward(forwardMessage,
						 pref.getBestS3Endpoint());
				pictureMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
				messages.add(pictureMessage);
				saveAndNotifyMessage(pictureMessage, chatGroup);
			}
			uploadPicturesThenSend(messages);
			result = true;
		}
		return result;
	}


	/**
	 * Each group gets a fresh TextMessage with its own id, stored and broadcast through
	 * saveAndNotifyMessage before it is handed to chattingService. Always returns true.
	 */
	public boolean forwardTextMessage(String text,List<ChatGroup> chatGroups) {
		for(ChatGroup chatGroup : chatGroups) {
			TextMessage textMessage = TextMessage.createBySender(text);
			textMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
			ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());
			saveAndNotifyMessage(textMessage, frWard);
			this.chattingService.sendMessage(textMessage);
		}
		return true;
	}

	/**
	 * A received video without a thumbnail forwards with VoidLocalKeyPath.INSTANCE as its
	 * thumbnail path and skips that copy. The sizes are taken from the source message's thumbnail
	 * width and height unchanged, whereas sendVideoMessages halves its computed sizes.
	 */
	public boolean forwardVideoMessages(VideoMessage forWard,List<ChatGroup> chatGroups) {
		boolean result = false;
		
		LocalKeyPath thumbLocalKeyPath = null;
		LocalKeyPath fileLocalKeyPath = null;
		if(forWard.isSender(pref.getUid())) {
			thumbLocalKeyPath = forWard.getLocalKeyPath(true);
			fileLocalKeyPath = forWard.getLocalKeyPath(false);
		}else{
			String basename = UUID.randomUUID().toString();
			try {
				if(forWard.isThumbnailExists()) {
					thumbLocalKeyPath = forWard.getLocalKeyPath(true).replaceBaseName(basename + "_s");
					nemoFileService.copyLocalKeyPathToLocalKeyPath(forWard.getLocalKeyPath(true),thumbLocalKeyPath);	
				}else{
					thumbLocalKeyPath = VoidLocalKeyPath.INSTANCE;
				}
				fileLocalKeyPath = forWard.getLocalKeyPath(false).replaceBaseName(basename);
				nemoFileService.copyLocalKeyPathToLocalKeyPath(forWard.getLocalKeyPath(false),fileLocalKeyPath);
			} catch (IOException e) {
				logger.error("copy forward video file failed",e);
				return result;
			}
		}
		File thumbnailFile = thumbLocalKeyPath.toFile(nemoFileService);
		File videoFile =nemoFileService.getKeyPathFile(fileLocalKeyPath);
		List<VideoMessage> videoMessages = createVideoMessages(chatGroups, videoFile, thumbnailFile,forWard.getThumbnailWidth(),forWard.getThumbnailHeight());
		uploadVideosThenSend(videoMessages);
		result = true;
		return result;
	}
	
	/**
	 * The duration is taken from the source message; a failed copy of someone else's file returns
	 * false before any message is created.
	 */
	public boolean forwardVoiceMessages(VoiceMessage voiceMessage,
			List<ChatGroup> chatGroups) {
		LocalKeyPath localKeyPath = null;
		if(voiceMessage.isSender(pref.getUid())) {
			localKeyPath = voiceMessage.getLocalKeyPath();
		}else{
			localKeyPath = voiceMessage.getLocalKeyPath().replaceBaseName(UUID.randomUUID().toString());
			try {
				nemoFileService.copyLocalKeyPathToLocalKeyPath(voiceMessage.getLocalKeyPath(),localKeyPath);
			} catch (IOException e) {
				logger.error("forward write vocie message file failed",e);
				return false;
			}
		}
		List<VoiceMessage> voiceMessages = createVoiceMessages(chatGroups, localKeyPath, voiceMessage.getDuration());
		uploadVoicesThenSend(voiceMessages);
		return true;
	}
	
	/**
	 * Nothing to copy: the title and video id are enough to rebuild the message for each group,
	 * which is stored and then sent.
	 */
	private boolean forwardYoutubeMessage(YoutubeMessage youtubeMessage,
			List<ChatGroup> chatGroups) {
		for (ChatGroup chatGroup : chatGroups) {
			YoutubeMessage innerMessage = YoutubeMessage.createBySender(youtubeMessage.getTitle(),youtubeMessage.getVideoId());
			innerMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
			ChatGroup withAttachment = chatGroupDao.findByTopic(chatGroup.getTopic());
			saveAndNotifyMessage(innerMessage, withAttachment);
			this.chattingService.sendMessage(innerMessage);
		}
		return true;
	}
	
	/**
	 * Sums the counts of the live and the archived message tables for the topic.
	 */
	public long getAllMessageCountByTopic(String topic){
		return messageDao.getCount(topic,"ARCHIVED_MESSAGES")
						+messageDao.getCount(topic,"MESSAGES");
				
	}
	
	public IDomainMessage getLastMessage(String topic) {
		return messageDao.getLastMessage(topic);
	}
	
	public long getRemainUnreadCount(ChatGroup chatGroup) {
		return messageDao.getRemainUnreadCount(chatGroup.getTopic());
	}

	
	/**
	 * Fixed path built from the name _temp.jpg and shared by createSharablePaintFile and
	 * deleteTempPaint.
	 */
	private File getTempPaintFile() {
		return PaintMessage.createLocalKeyPath("_temp.jpg").toFile(nemoFileService);
	}
	
	public long getTotalUnreadCount() {
		return  messageDao.getTotalUnreadCount();
	}
	
	/**
	 * Fits the thumbnail into a 310-pixel box keeping the aspect ratio: the side with the larger
	 * ratio to 310 becomes 310. Images under 310 on both sides keep their size. 620x400 gives
	 * ratios 2 and 1.29 and so (310, 200); 620x200 takes the width-only branch and gives (310,
	 * 100). A null bitmap gives (-1, -1).
	 */
	private Pair<Integer,Integer> getVideoThumbnailWidthHeight(Bitmap bitmap) {
		Pair<Integer,Integer> pair = null;
		int limitSize = 310;
		if(bitmap == null ) {
			pair = new Pair<Integer, Integer>(-1,-1);
		}else{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if(width < limitSize && height < limitSize ) {
				pair = new Pair<Integer, Integer>(width, height);
			}else {
				final float ratioWidth = width / ((float)limitSize);
				final float ratioHeight = height / ((float)limitSize);
				if(width > limitSize && height > limitSize){
					if(ratioWidth > ratioHeight ) {
						pair = new Pair<Integer, Integer>(limitSize, (int)(height * 1.f /ratioWidth));
					}else{
						final int scaleWidth = (int) (width * 1.f / ratioHeight);
						pair = new Pair<Integer, Integer>(scaleWidth, limitSize);
					}
				}else if(width > limitSize){
					pair = new Pair<Integer, Integer>(limitSize, (int)(height * 1.f /ratioWidth));
				}else{
					final int scaleWidth = (int) (width * 1.f / ratioHeight);
					pair = new Pair<Integer, Integer>(scaleWidth, limitSize);
				}
			}
		}
		return pair;
	}


	/**
	 * A message under 5 seconds old always counts as sending; after that the service's pending-ack
	 * state decides. A message created 3 s ago is sending, one from 8 s ago only while still
	 * awaiting its ack.
	 */
	public boolean isSending(IDomainMessage message) {
		if(System.currentTimeMillis() - message.getCreateTime().getTime() < 5000){
			return true;	
		}else{
			return chattingService.isWaitSendAck(message.getMessageId());
		}
	}

	public boolean isWaitingForSendAck(IDomainMessage message) {
		return this.chattingService.isWaitSendAck(message.getMessageId());
	}

	/**
	 * Unchecked cast: T is whatever the caller asks for, so it must match messageType, or a
	 * ClassCastException surfaces where an element is used.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IDomainMessage> List<T> listAllArchivedMessagesByType(String chatGroupTopic, String messageType,int offset, int limit) {
		return (List<T>)messageDao.listByChatGroupAndTypeByTable("ARCHIVED_MESSAGES", chatGroupTopic, messageType, offset, limit);
	}
	
	public Map<String,Long> listAllChatgroupMessageCount(){
		return messageDao.listAllChatgroupMessageCount();
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IDomainMessage> List<T> listAllMessagesByType(String chatGroupTopic, String messageType,int offset, int limit) {
		// Same query as listAllArchivedMessagesByType, but on the live table.
		return (List<T>)messageDao.listByChatGroupAndTypeByTable("MESSAGES", chatGroupTopic, messageType, offset, limit);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IDomainMessage> List<T> listArchivedMessagesByTypeAndTime(String topic, String type,long time,int old,int limit){
		return (List<T>)messageDao.listByChatGroupAndTypeAndTimeByTable("ARCHIVED_MESSAGES", topic, type, time, old, limit);
	}

	public List<DomainMessage> listMessages(final String chatGroupTopic,final int pageSize,final int offset) {
		return this.messageDao.listByChatGroup(chatGroupTopic,pageSize,offset);
	}
	
	public List<DomainMessage> listMessagesByChatGroup(final String topic,final int pageSize, final int offset){
		return this.messageDao.listMessagesByChatGroup(topic, pageSize, offset);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IDomainMessage> List<T> listMessagesByTypeAndTime(String topic, String type,long time,int old,int limit){
		// Live-table counterpart of listArchivedMessagesByTypeAndTime; time, old and limit are
		// passed to messageDao unchanged.
		return (List<T>)messageDao.listByChatGroupAndTypeAndTimeByTable("MESSAGES", topic, type, time, old, limit);
	}

	/**
	 * Runs when there are unread rows or the stored count is non-zero, so a stale count with no
	 * unread rows is still reset to 0. Each row is marked read first, and each message from
	 * someone else gets a ReadedAckMessage back to its sender in this group; own messages need no
	 * ack.
	 */
	public void markMessagesAsReaded(ChatGroup chatGroup) {
		List<DomainMessage> unreadMessages = this.messageDao
				.listUnreadByChatGroup(chatGroup.getTopic());
		if (unreadMessages.size() != 0 || chatGroup.getUnreadCount()!=0) {
			for (DomainMessage unreadMessage : unreadMessages) {
				//this operation should be before the following step 
				messageDao.updateMessageReaded(unreadMessage.getMessageId());
				if (!unreadMessage.isSender(pref.getUid())) {
					ReadedAckMessage readedAckMessage = new ReadedAckMessage(
							unreadMessage.getMessageId(),
							unreadMessage.getSenderId());
					readedAckMessage.setMessageInfo(MessageInfo
							.createMessageInfo(chatGroup.getTopic(),
									pref.getUid()));
					chattingService.sendMessage(readedAckMessage);
				}
			}
			chatGroup.setUnreadCount(0);
			chatGroupDao.updateUnreadCount(chatGroup);
			this.notifyIconBadgeCountChange();
			broadcastService.broadcastChatGroupUpdated(chatGroup.getTopic());
		}
	}

	/**
	 * Blocks the calling thread up to 30 seconds while two uploads run one after the other: first
	 * to the group's fixed icon key, then to a copy key under a random name that the
	 * UpdateGroupIconMessage refers to. After both succeed the file is copied to both local paths
	 * and the message is saved and sent; every failure callback deletes the local icon and
	 * releases the latch with false.
	 */
	public boolean modifyChatGroupIcon(final ChatGroup chatGroup,
			final File newIconFile) {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean result = new AtomicBoolean(false);
		String randomUid = UUID.randomUUID().toString();
		final String copiedFileName = randomUid + "."+ Files.extractSuffix(newIconFile);
		final LocalKeyPath copiedLocalKeyPath = UpdateGroupIconMessage
				.createLocalKeyPath(chatGroup.getTopic(), copiedFileName);
		final RemoteKeyPath copiedRemoteKeyPath = UpdateGroupIconMessage
				.createRemoteKeyPathOfIcon(chatGroup.getTopic(), copiedFileName);
		fileTransferManager.uploadKeyPath(newIconFile,
				chatGroup.getRemoteKeyPathOfIcon(),
				new DefaultFileTransferListener() {
					@Override
					public void onComplete() {
						fileTransferManager.uploadKeyPath(newIconFile,
								copiedRemoteKeyPath,
								new DefaultFileTransferListener() {
									@Override
									public void onComplete() {
										try {
											nemoFileService.copyFileToLocalKeyPath(
															newIconFile,
															chatGroup.getLocalKeyPathOfIcon());
											nemoFileService.copyFileToLocalKeyPath(
															newIconFile,
															copiedLocalKeyPath);
										} catch (IOException e) {
											// A failed local copy removes the possibly partial
											// local icon but does not stop the update message,
											// since both uploads have already succeeded.
											nemoFileService.delete(chatGroup
													.getLocalKeyPathOfIcon());
										}
										ChatGroup frWard = chatGroupDao
												.findByTopic(chatGroup
														.getTopic());

										UpdateGroupIconMessage updateGroupIconMessage = UpdateGroupIconMessage
												.createBySender(
														chatGroup.getTopic(),
														copiedFileName);
										updateGroupIconMessage
												.setMessageInfo(MessageInfo
														.createMessageInfo(
																chatGroup
																		.getTopic(),
																pref.getUid()));
										saveAndNotifyMessage(
												updateGroupIconMessage,
												frWard);
										chattingService
												.sendMessage(updateGroupIconMessage);
										result.set(true);
										latch.countDown();
									}

									@Override
									public void onFailed(ErrorCode error) {
										nemoFileService.delete(chatGroup
												.getLocalKeyPathOfIcon());
										result.set(false);
										latch.countDown();
									}
								});
					}

					@Override
					public void onFailed(ErrorCode error) {
						nemoFileService.delete(chatGroup
								.getLocalKeyPathOfIcon());
						result.set(false);
						latch.countDown();
					}
				});
		try {
			// Only a true result within 30 s broadcasts the icon change and returns true; a
			// timeout is logged, while a reported failure or an interrupt returns false without a
			// log, and the interrupt flag is restored for the caller.
			boolean await = latch.await(30, TimeUnit.SECONDS);
			if(await && result.get()){
				broadcastService.broadcastChatGroupIconChanged(chatGroup.getTopic());
				return true;
			}else if(!await){
				logger.warn("fileTransferManager.uploadUserIcon timeout (30s), abort");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}


	/**
	 * Broadcaster accounts get a channel subscription notification instead of a friend
	 * confirmation; the friend confirmed broadcast goes out either way with the whole id set. The
	 * sender's account is expected in accountDao, since its type and screen name are read.
	 */
	public void notifyConfirmFriendOnStatusBar(IDomainMessage domainMessage,Set<String> friendIds) {
		Account account = this.accountDao.findById(domainMessage.getSenderId());
		if(account.isBroadcaster()){
			notifyManager.notifyChannelSubscription(account);
		}else{
			this.notifyManager.notifyFriendConfirmOnStatusBar(domainMessage, friendIds,account.getScreenName());
		}
		broadcastService.broadcastFriendConfirmed(friendIds);
	}

	/**
	 * The status bar entry names the sender of the given message while the broadcast carries every
	 * id in the set; the sender's account is expected in accountDao.
	 */
	public void notifyFriendInviteOnStatusBar(IDomainMessage domainMessage,Set<String> friendIds) {
		Account senderAccount = this.accountDao.findById(domainMessage.getSenderId());
		this.notifyManager.notifyFriendInviteOnStatusBar(domainMessage, friendIds,senderAccount.getScreenName());
		broadcastService.broadcastFriendInvitation(friendIds);
	}

	/**
	 * Posts nothing for the open group, or when the sender account or the group is not stored. The
	 * message type picks the text arguments: a member added (the you resource when it is this
	 * account, otherwise the friend's name or ??? when unknown), a rename (the new name), a member
	 * leaving, a member removed (that member's name) and a group created; every other type uses
	 * the you resource and the group title. addCount is 1 for live messages and the batch count
	 * for offline ones.
	 */
	public void notifyOnStatusBar(final IDomainMessage domainMessage,
			int addCount) {
		if (domainMessage.getChatGroupTopic().equals(currentChatGroupTopic.get())) {
			return;
		}

		Account account = this.accountDao.findById(domainMessage.getSenderId());
		if(account==null) return;
		
		ChatGroup chatGroup = chatGroupManager.findChatGroupByTopic(domainMessage.getChatGroupTopic());
		if(chatGroup == null ) return;
		String name = chatGroup.getTitle();			
		if (domainMessage instanceof AddChatGroupMemberMessage) {
			String friendUid = ((AddChatGroupMemberMessage) domainMessage).getFriendUid();
			if(pref.getUid().equals(friendUid)) {
				notifyManager.notifyNewMsgOnStatusBarWithStyle(
						domainMessage, 
						addCount, 
						account.getScreenName(), 
						R.string.you,name);
			}else{
				Account friend = this.accountDao.findById(friendUid);
				notifyManager.notifyNewMsgOnStatusBarWithStyle(domainMessage, addCount, account.getScreenName(), friend==null?"???":friend.getScreenName(), name);
			}
			
		} else if (domainMessage instanceof UpdateGroupNameMessage) {
			notifyManager
					.notifyNewMsgOnStatusBarWithStyle(
							domainMessage,
							addCount,
							account.getScreenName(),
							((UpdateGroupNameMessage) domainMessage).getName());
		} else if (domainMessage instanceof LeaveChatGroupMessage){
			notifyManager.notifyNewMsgOnStatusBarWithStyle(domainMessage, addCount, account.getScreenName(), name);
		} else if (domainMessage instanceof RemoveChatGroupMemberMessage) {
			RemoveChatGroupMemberMessage removeChatGroupMemberMessage = (RemoveChatGroupMemberMessage) domainMessage;
			notifyManager.notifyNewMsgOnStatusBarWithStyle(removeChatGroupMemberMessage, addCount, account.getScreenName(), removeChatGroupMemberMessage.getToBeRemovedName(), name);
		} else if(domainMessage instanceof CreateChatGroupMessage) {
			notifyManager.notifyNewMsgOnStatusBarWithStyle(domainMessage,addCount,account.getScreenName(),name);
		} else {
			notifyManager.notifyNewMsgOnStatusBarWithStyle(domainMessage, addCount, account.getScreenName(), R.string.you, name);
		}
		this.notifyIconBadgeCountChange();
	}
	
	/**
	 * Reads the total unread count on a background thread and sets the app icon badge in
	 * onPostExecute, which runs on the UI thread; both steps go through NemoManagers, so those
	 * singletons must be set up.
	 */
	protected void notifyIconBadgeCountChange() {
		new AsyncTask<Void, Void, Long>(){
			@Override
			protected Long doInBackground(Void... params) {
				return NemoManagers.chattingManager.getTotalUnreadCount();
			}
			
			@Override
			protected void onPostExecute(Long result) {
				NemoManagers.notifyManager.setIconBadge(result);
			}
		}.execute();
	}
	
	/**
	 * Opens the secret locally, then sends a DeleteMessage for its id to the group; receivers
	 * handle it in receiveDeleteMessage, which removes their copy and records the id as deleted.
	 * The local copy is not removed here.
	 */
	public void openSecret(ISecret secretMessage) {
		secretMessage.open();
		DeleteMessage deleteMessage = new DeleteMessage(secretMessage.getMessageId(), pref.getUid());
		deleteMessage.setMessageInfo(MessageInfo.createMessageInfo(secretMessage.getChatGroupTopic(), pref.getUid()));
		chattingService.sendMessage(deleteMessage);
	}
	
	/**
	 * Shared receive path for live, offline and robot messages, in a fixed order: repeat check,
	 * group recovery, sender recovery, membership repair, handling of own messages, per-type
	 * handler, optional receive ack, id caching, then storing. A handler that throws
	 * AsyncException leaves the message unacked, uncached and unsaved, and the result is fail().
	 */
	private ProcessMessageResult processDomainMessage(DomainMessage domainMessage,boolean needAck) {
		// Repeats count as success so offline sync acknowledges them, but they are neither acked
		// again on the live path nor stored a second time.
		if(checkIfRedundant(domainMessage)){
			return ProcessMessageResult.success(false);
		}
		
		boolean isAnalyseFromSubAccount = false;
		try {
			// A hidden message recovers the group without making it visible; null means the group
			// is deleted locally or being removed, and fail() keeps an offline copy on the server.
			ChatGroup chatGroup = chatGroupManager.recoverChatGroup(domainMessage.getChatGroupTopic(),!domainMessage.isHidden());
			//if chatGroup is deleted locally or being removed
			if(chatGroup == null) {
				return ProcessMessageResult.fail();
			}
			
			boolean fromSubAccount = domainMessage.isSender(pref.getUid());
			//if from subAccount or robot, disable analytic report
			if(chatGroup.isRobot() || fromSubAccount ) {
				isAnalyseFromSubAccount = true;
				AnalyticsServices.getInstance().enableReceiveMessage(false);
			}
			
			// The sender is recovered as visible only for a visible message in a one-to-one group.
			friendManager.recoverFriends(Arrays.asList(domainMessage.getSenderId()),chatGroup.isOneToOne() && !domainMessage.isHidden());
			
			// A sender missing from the local member list triggers one refresh from the server; if
			// the sender is still absent, it is recorded as a deactivated member. Robot groups
			// skip this check.
			if(!chatGroup.containsMember(domainMessage.getSenderId()) && !chatGroup.isRobot() ) {
				chatGroup = chatGroupManager.recoverChatGroupFromServer(chatGroup.getTopic(),chatGroup.isVisible());
				
				if(!chatGroup.containsMember(domainMessage.getSenderId())) {
					chatGroupManager.deactivateMember(chatGroup.getTopic(),domainMessage.getSenderId());
				}
			}
			
			// Messages whose sender is this account's uid: secrets are dropped before any ack or
			// storage, and every other type is stored as already sent and read, so it adds no
			// unread count.
			if(fromSubAccount) {
				if(domainMessage instanceof ISecret) {
					return ProcessMessageResult.success(false);
				}
				domainMessage.setSendState(DomainMessage.SendState.SUCCESS);
				domainMessage.setReadMark(true);
			}
			
			// Only the first matching instanceof branch runs, so a type matching several tests
			// takes the earliest one; MissedCallMessage and FileMessage are tested before
			// IMediaMessage. The handlers' boolean return values are ignored.
			if (domainMessage instanceof TextMessage) {
				receiveTextMessage(chatGroup, (TextMessage) domainMessage);
				AnalyticsServices.getInstance().receiveTextMessage();
				
			}else if (domainMessage instanceof LikePictureMessage) {
				receiveLikePictureMessage(chatGroup,(LikePictureMessage)domainMessage);
				AnalyticsServices.getInstance().receiveLikePictureMessage();
				
			}else if (domainMessage instanceof SecretTextMessage) {
				receiveSecretMessage(chatGroup,(SecretTextMessage)domainMessage);
				AnalyticsServices.getInstance().receiveSecretTextMessage();
				
			}else if (domainMessage instanceof DeleteMessage) {
				receiveDeleteMessage(chatGroup,(DeleteMessage)domainMessage);
			} else if (domainMessage instanceof CreateChatGroupMessage) {
				receiveCreateChatGroupMessage((CreateChatGroupMessage)domainMessage);
			} else if (domainMessage instanceof AddChatGroupMemberMessage) {
				receiveAddChatGroupMemberMessage(chatGroup,(AddChatGroupMemberMessage)domainMessage);
			} else if (domainMessage instanceof LeaveChatGroupMessage) {
				LeaveChatGroupMessage leaveChatGroupMessage = (LeaveChatGroupMessage)domainMessage;
				receiveLeaveChatGroupMessage(leaveChatGroupMessage);
			} else if(domainMessage instanceof RemoveChatGroupMemberMessage) {
				RemoveChatGroupMemberMessage removeChatGroupMemberMessage = (RemoveChatGroupMemberMessage)domainMessage;
				receiveRemoveChatGroupMemberMessage(removeChatGroupMemberMessage);
			} else if(domainMessage instanceof ChangeChatGroupOwnerMessage) {
				ChangeChatGroupOwnerMessage changeChatGroupOwnerMessage = (ChangeChatGroupOwnerMessage)domainMessage;
				receiveChangeChatGroupOwnerMessage(changeChatGroupOwnerMessage);
			} else if (domainMessage instanceof ReadedAckMessage) {
				ReadedAckMessage readedAckMessage = (ReadedAckMessage) domainMessage;
				receiveReadedAckMessage(chatGroup, readedAckMessage);
			} else if (domainMessage instanceof UpdateGroupNameMessage) {
				UpdateGroupNameMessage updateGroupNameMessage = (UpdateGroupNameMessage) domainMessage;
				receiveUpdateGroupNameMessage(chatGroup, updateGroupNameMessage);
			} else if (domainMessage instanceof UpdateGroupIconMessage) {
				UpdateGroupIconMessage updateGroupIconMessage = (UpdateGroupIconMessage) domainMessage;
				receiveUpdateGroupIconMessage(chatGroup, updateGroupIconMessage);
			} else if (domainMessage instanceof InviteFriendMessage) {
				receiveInviteFriendMessage((InviteFriendMessage) domainMessage);
				AnalyticsServices.getInstance().receiveFriendInvitation(1);
			} else if (domainMessage instanceof ConfirmFriendMessage) {
				receiveConfirmFriendMessage((ConfirmFriendMessage) domainMessage);
			} else if (domainMessage instanceof ChannelUnsubscribeMessage) {
				receiveChannelUnsubscribeMessage((ChannelUnsubscribeMessage) domainMessage);
			} else if (domainMessage instanceof StickerMessage) {
				receiveStickerMessage(chatGroup,(StickerMessage)domainMessage);
				AnalyticsServices.getInstance().receiveStickerMessage();
				
			} else if (domainMessage instanceof BecomeOneWayFriendMessage){
				BecomeOneWayFriendMessage becomeOneWayFriendMessage = (BecomeOneWayFriendMessage)domainMessage;
				receiveBecomeOneWayFriendMessage(becomeOneWayFriendMessage);
			}else if(domainMessage instanceof AskPictureMessage) {
				AnalyticsServices.getInstance().receiveAskPictureMessage();
				
			}else if(domainMessage instanceof AskLocationMessage) {
				AnalyticsServices.getInstance().receiveAskLocationMessage();
				
			}else if( domainMessage instanceof YoutubeMessage) {
				AnalyticsServices.getInstance().receiveYoutubeMessage();
				
			} else if (domainMessage instanceof MissedCallMessage) {
				//ignore for now
			}else if (domainMessage instanceof FileMessage) {
				//ignore for now
			}else if (domainMessage instanceof IMediaMessage) {
				receiveMediaMessage((IMediaMessage) domainMessage);
			}else if(domainMessage instanceof CustomStickerMessage){
				AnalyticsServices.getInstance().receiveCustomStickerMessage();
			}else if(domainMessage instanceof OpenApiAppMessage) {
				AnalyticsServices.getInstance().receiveOpenApiAppMessage();
			}else if(domainMessage instanceof PubChannelMessage){
				AnalyticsServices.getInstance().receivePubChannelMessage();
			} else {
				// Unmatched types other than UnknownMessage throw outside production builds.
				// IllegalArgumentException is not the caught AsyncException, so it leaves this
				// method after the finally block has re-enabled analytics.
				if(!(domainMessage instanceof UnknownMessage) && Constants.SERVER_TYPE != ServerType.PRODUCTION ) {
					throw new IllegalArgumentException("lack of receiveMethod  for message:" + domainMessage);
				}
			}
			// The receive ack follows a successful handler, so a message whose handling failed is
			// not acked. Offline processing passes false because those messages are acknowledged
			// in bulk through chattingService.acknowledge.
			if(needAck) {
				chattingService.sendReceiveAck(domainMessage.getMessageId());
			}
			this.cacheMessage(domainMessage);
			// Hidden messages are handled and acked but never stored. Only a message whose insert
			// succeeded and that was not sent by this account counts as new visible, which is what
			// triggers sound and status bar entries.
			if(!domainMessage.isHidden()){
				boolean isNewVisibleMessage = this.saveAndNotifyMessage(domainMessage, chatGroup,fromSubAccount);
				if (isNewVisibleMessage) {
					return ProcessMessageResult.success(!fromSubAccount);
				}
			}
			return ProcessMessageResult.success(false);
		} catch (AsyncException e) {
			return ProcessMessageResult.fail();
		} finally {
			// Analytics were switched off only for robot groups or own messages; this turns them
			// back on for every way out of the try block.
			if(isAnalyseFromSubAccount) {
				AnalyticsServices.getInstance().enableReceiveMessage(true);
			}
		}
	}
	
	public void processOfflineMesssage() {
		// The loop stops after three AsyncExceptions in a row, or after a batch none of whose
		// messages could be processed. Any acknowledged batch resets the counter to 0.
		int retryCount = 0;
		OfflineBatchCalculator offlineCalculator = new OfflineBatchCalculator();
		do {
			try {
				// start and end bracket only the getNextSync call, so the next batch size depends
				// on how long this fetch took. When getNextSync throws, end() is skipped and the
				// previous size is reused for the retry.
				offlineCalculator.start();
				int messageCount = offlineCalculator.getBatchCount();
				OfflineSyncDto offlineSyncDto = chattingService.getNextSync(messageCount);
				offlineCalculator.end();
				// An empty batch ends the loop. A non-empty batch is acknowledged only after every
				// message in it has gone through receiveOfflineMessages, and only for the messages
				// processed successfully, so the failed ones stay on the server for a later sync.
				if(offlineSyncDto.getMessages().isEmpty()){
					break;
				}
				List<OfflineMessageDto> purgeableOfflineMessages = receiveOfflineMessages(offlineSyncDto.getMessages());
				// The checkpoint from the fetch is sent back together with the subset that
				// processed successfully.
				chattingService.acknowledge(new OfflineSyncDto(offlineSyncDto.getCheckPoint(), purgeableOfflineMessages));
				retryCount = 0;
				// Nothing was purged, so the next fetch could bring the same batch again.
				if(purgeableOfflineMessages.isEmpty()){
					break;
				}
			} catch (AsyncException e) {
				offlineCalculator.onAsyncException();
				logger.debug("processOfflineMesssage has AsyncException:" + e);
				retryCount++;
			}
		} while (retryCount < 3);
	}

	/**
	 * Assigns the robot group's topic and the fixed sender id given here, marks the message sent
	 * and unread, and runs it through processDomainMessage without a receive ack. The result is
	 * ignored, so no sound or status bar entry is raised from here.
	 */
	public void processRobotMessage(DomainMessage domainMessage,ChatGroup robotGroup) {
		domainMessage.setMessageInfo(MessageInfo.createMessageInfo(robotGroup.getTopic(), "18e1df3b-d427-4ed2-885c-7f4510e853b2"));
		domainMessage.setSendState(SendState.SUCCESS);
		domainMessage.setReadMark(false);
		processDomainMessage(domainMessage,false);
	}

	/**
	 * Syncs the group from the server as visible and tells listeners, then recovers the added
	 * member through friendManager with the visibility flag false, unless the added member is this
	 * account.
	 */
	protected void receiveAddChatGroupMemberMessage(ChatGroup chatGroup,AddChatGroupMemberMessage message) throws AsyncException {
		chatGroupManager.syncChatGroupFromServer(message.getTopic(),true);
		broadcastService.broadcastChatGroupUpdated(message.getTopic());
		String friendUid = message.getFriendUid();
		if(!pref.getUid().equals(friendUid)) {
			friendManager.recoverFriends(Arrays.asList(friendUid),false);
		}
	}
	
	/**
	 * Only two states change anything: WAIT_ACCEPT turns the sender into a full friend and records
	 * the analytics source, NONE only broadcasts that a one-way friend exists. The sender's
	 * account is expected to be found by friendManager.
	 */
	void receiveBecomeOneWayFriendMessage(BecomeOneWayFriendMessage domainMessage) throws AsyncException {
		String friendUid = domainMessage.getSenderId();
		Account account = friendManager.findFriendByFriendId(friendUid);
		//避免被加为Friend后自己也没把对方当Friend时，再次收到BecomeOneWayFriend时会不断弹出
		//避免have added you as a one way friend
		if(FriendState.WAIT_ACCEPT == account.getFriendState() ){
			friendManager.addFriend(friendUid);
			AnalyticsServices.getInstance().addFriendFrom(AddFriendFrom.receive_one_way_friend);
		}else if(FriendState.NONE == account.getFriendState() ) {
			broadcastService.broadcastHasNewOneWayFriend();
		}
	}

	/**
	 * The new owner is not read from the message; the group is re-synced from the server and
	 * listeners are told by topic.
	 */
	private void receiveChangeChatGroupOwnerMessage(
			ChangeChatGroupOwnerMessage changeChatGroupOwnerMessage) throws AsyncException {
		chatGroupManager.syncChatGroupFromServer(changeChatGroupOwnerMessage.getTopic(),true);
		broadcastService.broadcastChatGroupUpdated(changeChatGroupOwnerMessage.getTopic());
		
	}

	/**
	 * Acts only for stored broadcaster accounts that are not in the NONE state, so a repeated
	 * unsubscribe does not notify again once the account is gone; the account is deleted locally
	 * and a friend deleted broadcast follows.
	 */
	void receiveChannelUnsubscribeMessage(
			ChannelUnsubscribeMessage channelUnsubscribeMessage) {
		Account broadcaster = this.friendManager.findFriendByFriendId(channelUnsubscribeMessage.getBroadcasterUid());
		if(broadcaster !=null && broadcaster.isBroadcaster() && broadcaster.getFriendState()!=FriendState.NONE) {
			this.notifyManager.notifyChannelUnsubscription(channelUnsubscribeMessage, broadcaster);
			friendManager.deleteFriendLocally(broadcaster.getId());
			broadcastService.broadcastFriendDeleted(broadcaster.getId());
		}
		
	}

	/**
	 * The sender becomes a friend and the analytics source is recorded; a failing addFriend
	 * propagates AsyncException, so processDomainMessage returns fail().
	 */
	private void receiveConfirmFriendMessage(ConfirmFriendMessage confirmFriendMessage) throws AsyncException {
		friendManager.addFriend(confirmFriendMessage.getSenderId());
		AnalyticsServices.getInstance().addFriendFrom(AddFriendFrom.receive_confirm);
	}

	
	/**
	 * Only a broadcast is needed: processDomainMessage has already recovered and stored the group
	 * before this handler runs.
	 */
	protected void receiveCreateChatGroupMessage(CreateChatGroupMessage domainMessage) {
		broadcastService.broadcastChatGroupCreated(domainMessage.getChatGroupTopic());
	}


	/**
	 * The target is deleted only when it exists and belongs to the same group the DeleteMessage
	 * arrived in, so a delete never reaches a message in another group.
	 */
	private void receiveDeleteMessage(ChatGroup chatGroup,DeleteMessage deleteMessage) {
		DomainMessage targetMessage = this.findMessage(deleteMessage.getTargetMessageId());
		if(targetMessage!=null && chatGroup!=null
				&& chatGroup.getTopic().equals(targetMessage.getChatGroupTopic())) {
			deleteMessage(targetMessage);
		}
	}

	/**
	 * Live entry point. Friend state is sampled before processing because the invite, confirm and
	 * one-way handlers change it, and the later checks compare against that snapshot; the account
	 * is then read again so the one-way check sees the state the handler left.
	 */
	public void receiveDomainMessage(final DomainMessage domainMessage) {
		// Live messages take the arrival time as their receive time; offline messages use their
		// creation time instead.
		domainMessage.markReceived(new Date());
		boolean isAlreayFriendBeforeGetMessage = false;
		Account account = this.friendManager.findFriendByFriendId(domainMessage.getSenderId());
		if(account!=null && account.getFriendState()==FriendState.FRIEND){
			isAlreayFriendBeforeGetMessage = true;
		}
		ProcessMessageResult result = processDomainMessage(domainMessage,true);
		if (result.isSuccess()) {
			account = this.friendManager.findFriendByFriendId(domainMessage.getSenderId());
			if (result.isNewVisibleMessage()) {
				// The sound is skipped only when the message is in the open group, that list is at
				// its bottom and smart notification is on; notifyOnStatusBar still runs but
				// returns early for the open group anyway.
				boolean isStopNotify = domainMessage.getChatGroupTopic().equals(currentChatGroupTopic.get()) && isChatGroupScrolledToBottom.get() && NemoManagers.pref.isSmartNotificationOn() ;
				if(!isStopNotify ){
					this.notifyManager.playNotification(domainMessage);
				}
				this.notifyOnStatusBar(domainMessage,1);
			} else if (domainMessage instanceof InviteFriendMessage) {
				// Invite and confirm notifications fire only for senders who were not friends
				// before this message arrived.
				if(!isAlreayFriendBeforeGetMessage){
					this.notifyManager.playNotification(NotifyCategory.CHATTING);
					Set<String> ids = new HashSet<String>();
					ids.add(domainMessage.getSenderId());
					this.notifyFriendInviteOnStatusBar(domainMessage,ids);
				}
			} else if (domainMessage instanceof ConfirmFriendMessage) {
				if(!isAlreayFriendBeforeGetMessage){
					this.notifyManager.playNotification(NotifyCategory.CHATTING);
					Set<String> ids = new HashSet<String>();
					ids.add(domainMessage.getSenderId());
					this.notifyConfirmFriendOnStatusBar(domainMessage,ids);
				}
			} else if (domainMessage instanceof BecomeOneWayFriendMessage){
				if(!isAlreayFriendBeforeGetMessage && Account.FriendState.WAIT_ACCEPT == account.getFriendState()){
					this.notifyManager.playNotification(NotifyCategory.CHATTING);
					Set<String> ids = new HashSet<String>();
					ids.add(domainMessage.getSenderId());
					this.notifyConfirmFriendOnStatusBar(domainMessage,ids);
				}
			}
		}
	}
	
	private void receiveInviteFriendMessage(final InviteFriendMessage inviteFriendMessage) throws AsyncException {
		this.friendManager.addWaitConfirmFriend(inviteFriendMessage.getSenderId());
	}
	
	protected void receiveLeaveChatGroupMessage(LeaveChatGroupMessage leaveChatGroupMessage) throws AsyncException {
		String topic = leaveChatGroupMessage.getTopic();
		chatGroupManager.syncChatGroupFromServer(topic, true);
		broadcastService.broadcastChatGroupUpdated(topic);
	}
	
	/**
	 * Hook with no work; processDomainMessage ignores the returned value.
	 */
	protected boolean receiveLikePictureMessage(ChatGroup chatGroup, LikePictureMessage domainMessage) {
		return true;
	}
	
	/**
	 * Starts downloads per type: audio album art and video thumbnails only when present, the whole
	 * file for paints and locations, pictures through receivePictureMessage, and voice and secret
	 * pictures through downloadMedia with progress broadcasts. Other media types download nothing
	 * here.
	 */
	void receiveMediaMessage(IMediaMessage domainMessage){
		if(domainMessage instanceof AudioMessage){
			AudioMessage audioMessage = (AudioMessage) domainMessage;
			if(audioMessage.isAlbumArtExists()) {
				downloadWithoutProgress(audioMessage,audioMessage.getRemoteKeyPathWithS3EndPoint(true), audioMessage.getLocalKeyPath(true));
			}
			AnalyticsServices.getInstance().receiveAudioMessage();
		}else if(domainMessage instanceof PaintMessage){
			PaintMessage paintMessage = (PaintMessage)domainMessage;
			downloadWithoutProgress(paintMessage,paintMessage.getRemoteKeyPathWithS3EndPoint(),paintMessage.getLocalKeyPath());
			AnalyticsServices.getInstance().receivePaintMessage();
		}else if(domainMessage instanceof PictureMessage){
			receivePictureMessage((PictureMessage) domainMessage);
		}else if(domainMessage instanceof VideoMessage){
			VideoMessage videoMessage = (VideoMessage)domainMessage;
			if(videoMessage.isThumbnailExists()) {
				downloadWithoutProgress(videoMessage,videoMessage.getRemoteKeyPathWithS3EndPoint(true), videoMessage.getLocalKeyPath(true));
			}
			AnalyticsServices.getInstance().receiveVideoMessage();
		}else if(domainMessage instanceof  LocationMessage){
			LocationMessage locationMessage = (LocationMessage) domainMessage;
			downloadWithoutProgress(locationMessage,locationMessage.getRemoteKeyPathWithS3EndPoint(),locationMessage.getLocalKeyPath());
			AnalyticsServices.getInstance().receiveLocationMessage();
		}else if(domainMessage instanceof VoiceMessage){
			downloadMedia(domainMessage);
			AnalyticsServices.getInstance().receiveVoiceMessage();
		}else if(domainMessage instanceof SecretPictureMessage){
			downloadMedia(domainMessage);
		}
	}
	
	/**
	 * Processes a batch in order and raises at most three alerts: one for chat messages, one for
	 * invitations and one for confirmations, each naming the last such message. It returns the
	 * DTOs whose processing succeeded, so failed ones stay on the server. Example: three new
	 * visible messages across two groups, one of them unmuted, give one chat sound and a status
	 * bar entry for the third message with count 3.
	 */
	List<OfflineMessageDto> receiveOfflineMessages(
			List<OfflineMessageDto> offlineMessages) {
		List<OfflineMessageDto> purgeableOfflineMessages = null;
		if (offlineMessages.size() == 0) {
			purgeableOfflineMessages = Collections.emptyList();
		} else {
			IDomainMessage lastMessage = null;
			IDomainMessage lastInviteFriendMessage = null;
			IDomainMessage lastConfirmFriendMessage = null;
			int messageCount = 0;
			Set<String> inviteFriendSet = new HashSet<String>();
			Set<String> confirmFriendSet = new HashSet<String>();
			purgeableOfflineMessages = new ArrayList<OfflineMessageDto>();
			boolean allMuteMessage = true;
			for (OfflineMessageDto offlineMessageDto : offlineMessages) {
				DomainMessage domainMessage = chattingService.convertDomainMessage(offlineMessageDto);
				// The receive time is set to the creation time so offline messages sort where they
				// were sent rather than when the sync ran.
				domainMessage.markReceived(domainMessage.getCreateTime());
				boolean isAlreayFriendBeforeGetMessage = false;
				Account account = this.friendManager.findFriendByFriendId(domainMessage.getSenderId());
				if(account!=null && account.getFriendState()==FriendState.FRIEND){
					isAlreayFriendBeforeGetMessage = true;
				}
				ProcessMessageResult result = processDomainMessage(domainMessage,false);
				if (result.isSuccess()) {
					account = this.friendManager.findFriendByFriendId(domainMessage.getSenderId());
					if (result.isNewVisibleMessage()) {
						++messageCount;
						lastMessage = domainMessage;
						// Once a visible message lands in an unmuted group the flag stays false
						// and the lookup is skipped; a batch entirely in muted groups plays no
						// chat sound and posts no entry.
						if(allMuteMessage){
							ChatGroup	chatGroup = chatGroupManager.findChatGroupByTopic(domainMessage.getChatGroupTopic());
							if(chatGroup != null && !chatGroup.isMute()){
								allMuteMessage = false;
							}
						}
					} else if (domainMessage instanceof InviteFriendMessage) {
						// Existing friends and blocked senders are left out of the invite and
						// confirm sets; a one-way friend message joins the confirm set when the
						// sender is in WAIT_ACCEPT after processing.
						if(!isAlreayFriendBeforeGetMessage && FriendState.BLOCK != account.getFriendState()){
							inviteFriendSet.add(domainMessage.getSenderId());
							lastInviteFriendMessage = domainMessage;
						}
					} else if (domainMessage instanceof ConfirmFriendMessage) {
						if(!isAlreayFriendBeforeGetMessage && FriendState.BLOCK != account.getFriendState()){
							confirmFriendSet.add(domainMessage.getSenderId());
							lastConfirmFriendMessage = domainMessage;
						}
					} else if (domainMessage instanceof BecomeOneWayFriendMessage){
						if(!isAlreayFriendBeforeGetMessage && Account.FriendState.WAIT_ACCEPT == account.getFriendState()){
							confirmFriendSet.add(domainMessage.getSenderId());
							lastConfirmFriendMessage = domainMessage;
						}
					}
					// Every successful result is purgeable, whether or not it led to an alert.
					purgeableOfflineMessages.add(offlineMessageDto);
				}
			}
			if (messageCount != 0 && !allMuteMessage) {
				this.notifyManager.playNotification(NotifyCategory.CHATTING);
				this.notifyOnStatusBar(lastMessage, messageCount);
			}
			if (!inviteFriendSet.isEmpty()) {
				this.notifyManager.playNotification(NotifyCategory.CHATTING);
				this.notifyFriendInviteOnStatusBar(lastInviteFriendMessage,inviteFriendSet);
			}
			if (!confirmFriendSet.isEmpty()) {
				this.notifyManager.playNotification(NotifyCategory.CHATTING);
				this.notifyConfirmFriendOnStatusBar(lastConfirmFriendMessage,confirmFriendSet);
			}
		}
		return purgeableOfflineMessages;
	}
	
	/**
	 * Legacy picture messages download their thumbnail, newer ones the full asset;
	 * uploadPicturesThenSend likewise uploads a thumbnail only for legacy messages.
	 */
	private void receivePictureMessage(PictureMessage domainMessage) {
		if(domainMessage.isLegacy()) {
			downloadWithoutProgress(domainMessage,domainMessage.getRemoteKeyPathWithS3EndPoint(true), domainMessage.getLocalKeyPath(true));
		}else{
			downloadWithoutProgress(domainMessage,domainMessage.getRemoteKeyPathWithS3EndPoint(false), domainMessage.getLocalKeyPath(false));
		}
		AnalyticsServices.getInstance().receivePictureMessage();
	}
		
	/**
	 * Counts each reader once: nothing changes unless insertReadedAck succeeds. The read count is
	 * capped at the member count, so in a 3-member group a message at 2 moves to 3 and one already
	 * at 3 stays at 3. The receipt also sets the system-acked flag when it is not yet set and
	 * opens a secret message.
	 */
	protected void receiveReadedAckMessage(ChatGroup chatGroup, ReadedAckMessage readAckMessage) {
		String messageId = readAckMessage.getReadedMessageId();
		IDomainMessage message = messageDao.findById(messageId);
		if(message != null && message.getReadCount() <= chatGroup.getMembers().size() ){
			if( messageDao.insertReadedAck(new ReadedAck(messageId,readAckMessage.getSenderId())) ) {
				if( message instanceof ISecret) {
					((ISecret)message).open();
					messageDao.updateMessageContent(message);
				}
				if(!message.isSystemAck()) {
					messageDao.updateMessageSystemAcked(messageId);
				}
				long readCountMin = Math.min(chatGroup.getMembers().size(), message.getReadCount()+1L);
				messageDao.updateMessageReadedCount(messageId,readCountMin);
				broadcastService.broadcastMessageUpdate(messageDao.findById(messageId));
			}
		}
	}
	
	/**
	 * Another member being removed is only deactivated locally; when this account is the one
	 * removed, the stored group is marked removed by the owner and listeners are told.
	 */
	private void receiveRemoveChatGroupMemberMessage(RemoveChatGroupMemberMessage removeChatGroupMemberMessage) {
		String toBeRemovedUid = removeChatGroupMemberMessage.getToBeRemovedUid();
		String topic = removeChatGroupMemberMessage.getTopic();
		if(!toBeRemovedUid.equals(pref.getUid())){
			chatGroupManager.deactivateMember(topic, toBeRemovedUid);
		}else{
			ChatGroup chatGroup = chatGroupManager.findChatGroupByTopic(topic);
			if(chatGroup != null ) {
				chatGroupManager.setRemovedByOwner(chatGroup);
				this.broadcastService.broadcastChatGroupRemovedByOwner(topic);
			}
		}
	}
	

	/**
	 * Hook with no work; processDomainMessage ignores the returned value.
	 */
	protected boolean receiveSecretMessage(ChatGroup ch,SecretTextMessage secretTextMessage) {
		return true;
	}
	
	/**
	 * Prefetches the sticker by code so it is ready before the message is shown; the return value
	 * is ignored by the caller.
	 */
	protected boolean receiveStickerMessage(ChatGroup chatGroup,StickerMessage textMessage) {
		stickerDaemon.prefetchSticker(textMessage.getCode());
		return true;
	}
	
	/**
	 * Hook with no work; processDomainMessage ignores the returned value.
	 */
	protected boolean receiveTextMessage(ChatGroup chatGroup, TextMessage textMessage) {
		return true;
	}
	
	/**
	 * The cached icon is deleted first so the old image is not shown while the new one downloads;
	 * then both the group's current icon and the message's own icon copy are fetched.
	 */
	private void receiveUpdateGroupIconMessage(ChatGroup chatGroup,
			UpdateGroupIconMessage updateGroupIconMessage) {
		LocalKeyPath localKeyPathOfIcon = chatGroup.getLocalKeyPathOfIcon();
		nemoFileService.delete(localKeyPathOfIcon);
		downloadChatGroupIcon(chatGroup);
		downloadUpdateChatGroupIcon(updateGroupIconMessage);
	}
	
	/**
	 * The new name is written to the in-memory group and the DAO before the broadcast, so
	 * listeners reading by topic see it.
	 */
	protected void receiveUpdateGroupNameMessage(ChatGroup chatGroup, UpdateGroupNameMessage domainMessage) {
		chatGroup.setName(domainMessage.getName());
		chatGroupDao.updateName(chatGroup);
		broadcastService.broadcastChatGroupTitleChanged(chatGroup.getTopic());
	}
	
	private Uri redressFileUri(Uri rawFileUri) {
		Uri fileUri = null;
		if("file".equals(rawFileUri.getScheme())) {
			fileUri = rawFileUri;
		}else{
			if(rawFileUri.getScheme()==null){
				File file = new File(rawFileUri.toString());
				if(fileHasContent(file)){
					fileUri = Uri.fromFile(new File(rawFileUri.toString()));
				}
			}
		}
		return fileUri;
	}
	
	/**
	 * updateResendMessage runs first for every type found; the picture and video branches then
	 * return false when a needed local file is not there. Unknown ids return false without
	 * touching anything.
	 */
	public boolean resendMessage(String messageId) {
		boolean isSuccess = false;
		DomainMessage message = findMessage(messageId);
		if(message!=null) {
			updateResendMessage(message);
			if(message instanceof PictureMessage) {
				PictureMessage pictureMessage = (PictureMessage)message;
				File thumbnailFile = pictureMessage.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService);
				File assetFile = pictureMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
				if(!Files.exists(thumbnailFile) || !Files.exists(assetFile)) {
					return isSuccess;
				}
				uploadPicturesThenSend(Arrays.asList(pictureMessage));
				
			}else if(message instanceof PaintMessage){
				uploadPaintsThenSend(Arrays.asList((PaintMessage)message));
			}else if(message instanceof VoiceMessage) {
				uploadVoicesThenSend(Arrays.asList((VoiceMessage)message));
				
			}else if(message instanceof VideoMessage) {
				VideoMessage videoMessage = (VideoMessage)message;
				// A video without a thumbnail only needs its asset file to be resent.
				File thumbnailFile = videoMessage.isThumbnailExists() ? videoMessage.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService) : null;
				File assetFile = videoMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
				if((thumbnailFile != null && !Files.exists(thumbnailFile)) || !Files.exists(assetFile)) {
					return isSuccess;
				}
				uploadVideosThenSend(Arrays.asList(videoMessage));
				
			}else if(message instanceof LocationMessage) {
				// A resent location fetches the map image again before uploading, unlike
				// forwarding, which uploads the thumbnail it already has.
				startUploadLocationThumbnailThenSend(Arrays.asList((LocationMessage)message));
			}else if(message instanceof SecretPictureMessage) {
				uploadSecretPicturesThenSend(Arrays.asList((SecretPictureMessage)message));
			}else{
				// Types without files are just sent again.
				this.chattingService.sendMessage(message);
			}
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Two-argument form for messages created on this device, which never count as coming from
	 * another client of this account.
	 */
	private boolean saveAndNotifyMessage(final DomainMessage domainMessage,final ChatGroup chatGroup) {
		return saveAndNotifyMessage(domainMessage, chatGroup,false);
	}
	
	/**
	 * Inserts the message and, only if the insert succeeds, moves the group's last update time to
	 * the message's receive time, raises the unread count for messages from others unless
	 * fromSubAccount is set, refreshes the badge and broadcasts the new message. The insert result
	 * is returned, and processDomainMessage treats true as a new visible message.
	 */
	private boolean saveAndNotifyMessage(final DomainMessage domainMessage,final ChatGroup chatGroup,boolean fromSubAccount) {
		boolean success = messageDao.insert(domainMessage);
		if (success) {
			chatGroup.setLastUpdateTime(domainMessage.getReceiveTime());
			chatGroupDao.updateLastUpdateTime(chatGroup);
			if(!domainMessage.isSender(pref.getUid())&&!fromSubAccount) {
				int unreadCount = chatGroup.getUnreadCount() + 1;
				chatGroup.setUnreadCount(unreadCount);
				chatGroupDao.updateUnreadCount(chatGroup);
				this.notifyIconBadgeCountChange();
			}
			broadcastService.broadcastNewMessage(domainMessage,fromSubAccount);
		}
		return success;
	}

	/**
	 * Stores a call log entry locally and never sends it. If this account dialed, it goes into the
	 * one-to-one group with the receiver as an own message in SUCCESS state; otherwise into the
	 * group with the dialer, with the dialer as sender and the current time as receive time. No
	 * unread count is added.
	 */
	public CallLogMessage saveCallLogMessage(String dialerUid,String receiverUid,long dialSecond) {
		CallLogMessage callLogMessage = CallLogMessage.createBySender(dialSecond);
		ChatGroup frWard = null;
		if(pref.getUid().equals(dialerUid)){
			Account receiver = accountDao.findById(receiverUid);
			frWard = chatGroupDao.findOneToOneByAccount(receiver);
			callLogMessage.setMessageInfo(MessageInfo.createMessageInfo(frWard.getTopic(), pref.getUid()));
			callLogMessage.setSendState(SendState.SUCCESS);
		}else{
			Account dialer = accountDao.findById(dialerUid);
			frWard= chatGroupDao.findOneToOneByAccount(dialer);
			callLogMessage.setMessageInfo(MessageInfo.createMessageInfo(frWard.getTopic(),dialerUid));
			callLogMessage.markReceived(new Date());
			
		}
		boolean success = messageDao.insert(callLogMessage);
		
		if (success) {
			frWard.setLastUpdateTime(callLogMessage.getReceiveTime());
			chatGroupDao.updateLastUpdateTime(frWard);
			broadcastService.broadcastNewMessage(callLogMessage, false);
		}
		
		return callLogMessage; 
	}
	
	/**
	 * Renders the paint over the paint background color into a new PNG under the picture storage
	 * path, then asks FileTransferAndroidService to scan it as media. Returns false when the
	 * source is absent or empty or the PNG could not be written.
	 */
	public boolean savePaint(Context context,PaintMessage paintMessage){
		boolean result = false;
		File originFile=paintMessage.getLocalKeyPath().toFile(nemoFileService);
		if(! fileHasContent(originFile)){
			return result;
		}
		String picUid=UUID.randomUUID().toString();
		Bitmap savedBitmap=ImageUtils.createBitmapWithBackground(originFile,PAINT_BACKGROUND_COLOR);
		LocalKeyPath newPictureLocalKeyPath=PictureMessage.createLocalKeyPath(false, picUid + ".png");
		File file=newPictureLocalKeyPath.toFile(nemoFileService);
		boolean compressBitmapResult = ImageUtils.compressBitmapTo(Bitmap.CompressFormat.PNG, savedBitmap, file);
		if(compressBitmapResult) {
			Intent intent = new Intent(context, FileTransferAndroidService.class);
			intent.setAction(FileTransferAndroidService.FileTransferAction.SCAN_MEDIA.name());
			intent.putExtra("from", file);
			context.startService(intent);
			result =  true;		}
		return result;
	}
	
	
	/**
	 * Flattens the source onto white and writes JPEG, so a transparent PNG does not come out with
	 * undefined background; returns false for an absent or empty source.
	 */
	public boolean savePictureImageAsJpeg(File sourceFile,File destFile){
		boolean result = false;
		if(!fileHasContent(sourceFile)) return result;
			
		Bitmap bitmap = ImageUtils.createBitmapWithBackground(sourceFile, Color.WHITE);
		result = ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, bitmap, destFile);
		return result;
	}
	
	/*
	 * This method just return without storing anything when
	 * exceptions occur.
	 */
	public void saveThumbnailForBigPictureMessage(Context context,
			PictureMessage pictureMessage) {
		// Does nothing when a thumbnail already exists. Otherwise decodes the stored asset at
		// thumbnail size (the true argument, as in sendPictureMessages) with no rotation and
		// writes it in the asset's own format at quality 60 through writePictureFile.
		LocalKeyPath thumbKeyPath = pictureMessage.getLocalKeyPath(true);
		if(thumbKeyPath.toFile(nemoFileService).exists() ) {
			return;
		}
		
		File bigFile = pictureMessage.getLocalKeyPath(false).toFile(nemoFileService);
		if (!Files.exists(bigFile)) {
			logger.warn("could not save thumbnail for big picture message because big file not exist");
			return;
		}
		Uri bigFileUri = Uri.fromFile(bigFile);
		Bitmap.CompressFormat compressFormat;
		try {
			compressFormat = ImageUtils.getCompressFormat(context, bigFileUri);
		} catch (FileNotFoundException e) {
			logger.warn("could not save thumbnail for big picture message", e);
			return;
		}
		Optional<Bitmap> decodedBitmap = ImageUtils.decodeToPictureMessageBitmap(
				context, bigFileUri, true, 0);
		if (!decodedBitmap.isPresent()) {
			logger.warn("could not save thumbnail for big picture message because convert bitmap failed");
			return;
		}
		writePictureFile(decodedBitmap.get(), compressFormat,
				thumbKeyPath);
	}

	
	/**
	 * Reads only the bounds first. A wallpaper no larger than the screen in both directions is
	 * kept. Otherwise it is scaled so the side with the smaller ratio matches the screen and the
	 * other side overflows, keeping the aspect: on a 1080x1920 screen, 2160x1920 has ratios 2 and
	 * 1 and becomes 2160x1920, while 2160x3840 has ratios 2 and 2 and becomes 1080x1920. The
	 * result overwrites the same file as JPEG quality 100.
	 */
	private void saveWallpaperFitXY(Context context,File wallpaperFile) {
		if(!fileHasContent(wallpaperFile)){
			return;
		}
		BitmapFactory.Options options  = new  BitmapFactory.Options();
		options.inJustDecodeBounds  = true ;
		String pathName = wallpaperFile.getAbsolutePath();
		BitmapFactory.decodeFile(pathName,options);
		int width = options.outWidth;
		int height = options.outHeight;
		int screenWidth = NemoUIs.getScreenWidth(context);
		int screenHeight = NemoUIs.getScreenHeight(context);
		if(screenHeight >= height && screenWidth >= width){
			return;
		}else{
			float ratioWidth = (width /((float)screenWidth));
			float ratioHeight = (height / ((float)screenHeight));
			int scaleWidth = screenWidth;
			int scaleHeight = screenHeight;
			
			if(ratioWidth > ratioHeight){
				scaleWidth = (int) Math.ceil(width /ratioHeight);
			}else{
				scaleHeight = (int) Math.ceil(height / ratioWidth); 
			}
			Optional<Bitmap> bitmapOptional = ImageUtils.decodeAndScaleUpOrDownToBitmap(pathName, scaleWidth, scaleHeight);
			if(bitmapOptional.isPresent()){
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(wallpaperFile);
					bitmapOptional.get().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}finally {
					bitmapOptional.get().recycle();
					IOUtils.closeQuietly(outputStream);
				}
			}
		}
	}
	
	/**
	 * Status updates for a null topic are dropped.
	 */
	public void sendChatStatus(String topic, IChatStatus status) {
		if (topic != null) {
			chattingService.sendStatus(topic, status);
		}
	}
	
	/**
	 * Stored and broadcast first, then sent; the group is re-read from chatGroupDao before saving,
	 * as in the other simple senders.
	 */
	public void sendCustomStickerMessage(ChatGroup chatGroup,
			CustomSticker customSticker) {
		CustomStickerMessage customStickerMessage = CustomStickerMessage
				.createBySender(customSticker);
		customStickerMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
		ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());
		this.saveAndNotifyMessage(customStickerMessage, frWard);
		this.chattingService.sendMessage(customStickerMessage);
	}

	/**
	 * The like names the liked message's id and its original sender and goes to that message's
	 * group, looked up through NemoManagers.chatGroupManager.
	 */
	public void sendLikePictureMessage(DomainMessage domainMessage) {
		 LikePictureMessage likePictureMessage = LikePictureMessage.createBySender(domainMessage.getMessageId(),domainMessage.getSenderId());
		 likePictureMessage.setMessageInfo(MessageInfo.createMessageInfo(domainMessage.getChatGroupTopic(), pref.getUid()));
		 saveAndNotifyMessage(likePictureMessage, NemoManagers.chatGroupManager.findChatGroupByTopic(domainMessage.getChatGroupTopic()));
		 this.chattingService.sendMessage(likePictureMessage);
	}

	public void sendLocationMessage(ChatGroup chatGroup,SharableLocation sharableLocation) {
		ArrayList<ChatGroup> chatGroups = new ArrayList<ChatGroup>();
		chatGroups.add(chatGroup);
		sendLocationMessages(chatGroups, sharableLocation);
	}

	/**
	 * The thumbnail path is a new random .jpg; messages are saved first, then the map image is
	 * fetched into that path, uploaded and the messages sent.
	 */
	public void sendLocationMessages(List<ChatGroup> chatGroups,SharableLocation location) {
		LocalKeyPath thumbLocalKeyPath = LocationMessage.createLocalKeyPath(UUID.randomUUID()
				.toString() + ".jpg");
		
		List<LocationMessage> locatioMessages = createLocationMessage(chatGroups, location, thumbLocalKeyPath);
		startUploadLocationThumbnailThenSend(locatioMessages);
	}
	
	/**
	 * Sent to the one-to-one group with the dialee but not stored locally, unlike
	 * saveCallLogMessage.
	 */
	public void sendMissedCallMessage(String dialeeUid,long callTime) {
		MissedCallMessage missedCallMessage = MissedCallMessage.createBySender(callTime);
		Account dialee = accountDao.findById(dialeeUid);
		ChatGroup frWard = chatGroupDao.findOneToOneByAccount(dialee);
		missedCallMessage.setMessageInfo(MessageInfo.createMessageInfo(frWard.getTopic(), pref.getUid()));
		this.chattingService.sendMessage(missedCallMessage);
		AnalyticsServices.getInstance().voipMissedCall();
	}
	
	/**
	 * The temp file can be deleted in the finally block because sendSecretPictureMessages has
	 * decoded it and written its own encrypted copy before returning, and the upload reads that
	 * copy. The painting goes out with no rotation and no caption.
	 */
	public boolean sendPaintAsSecretPictureMessages(Context context,ChatGroup chatGroup, Bitmap bitmap, CompressFormat compressFormat) {
		//create a temp file
		Bitmap screenBitmap = ImageUtils.createBitmapWithBackground(bitmap, PAINT_BACKGROUND_COLOR);
		File tempFile =nemoFileService.getTempFile();
		boolean success = ImageUtils.compressBitmapTo(compressFormat, screenBitmap, tempFile);
		screenBitmap.recycle();
		if(!success) {
			logger.warn("save temp paint file failed");
			return false;
		}
		try{
			return sendSecretPictureMessages(context, chatGroup, Uri.fromFile(tempFile), 0,null);
		}finally{
			FileUtils.deleteQuietly(tempFile);
		}
	}
	
	/**
	 * The suffix is the lowercase format name, so PNG gives .png and JPEG gives .jpeg; the
	 * painting is rendered to 640x480 by writePaintFile before any message is created.
	 */
	public boolean sendPaintMessages(List<ChatGroup> chatGroups, Bitmap paintBitmap, CompressFormat compressFormat) {
		String picUid = UUID.randomUUID().toString();
		String suffix = compressFormat.toString().toLowerCase(Locale.ENGLISH);
		LocalKeyPath localKeyPath = PaintMessage.createLocalKeyPath(picUid+"."+suffix);
		boolean writePaintFileResult = writePaintFile(paintBitmap,compressFormat, localKeyPath);
		if(!writePaintFileResult){
			return false;
		}
		
		List<PaintMessage> paintMessages = createPaintMessages(chatGroups, localKeyPath);
		uploadPaintsThenSend(paintMessages);
		return true;
	}

	/**
	 * Decodes the image twice with the same rotation, once at thumbnail size and once as the full
	 * asset, writing each at quality 60. Both names share a UUID u: u_s.ext for the thumbnail and
	 * u.ext for the asset, where PNG gives .png and every other format .jpg. Any decode or write
	 * failure returns false before a message exists, leaving files already written in place.
	 */
	public boolean sendPictureMessages(Context context, List<ChatGroup> chatGroups, final Uri rawFileUri,int rotateDegree,final String rawText) {
		String text = StringUtils.abbreviate(rawText, MAX_PICTURE_TEXT_LENGTH);
		
		//decode the file to a bitmap
		CompressFormat compressFormat;
		try {
			 compressFormat = ImageUtils.getPreferedPictureCompressFormat(context, rawFileUri);
		} catch (FileNotFoundException e) {
			return false;
		}
		String suffix ;
		if ( compressFormat == Bitmap.CompressFormat.PNG) {
			suffix = ".png";
		}else{
			suffix = ".jpg";
		}
		
		//save the bitmap as a asset file
		String picUid = UUID.randomUUID().toString();
		Optional<Bitmap> decodedBitmap = ImageUtils.decodeToPictureMessageBitmap(context, rawFileUri, true, rotateDegree);
		if(!decodedBitmap.isPresent()) return false;
		
		final int thumbnailWidth = decodedBitmap.get().getWidth();
		final int thumbnailHeight = decodedBitmap.get().getHeight();
		
		LocalKeyPath thumbKeyPath = PictureMessage.createLocalKeyPath(true,picUid+"_s" + suffix);
		boolean writeThumbResult = writePictureFile(decodedBitmap.get(), compressFormat, thumbKeyPath);
		if(!writeThumbResult){
			return false;
		}
		
		Optional<Bitmap> assetBitmapOptional = ImageUtils.decodeToPictureMessageBitmap(context, rawFileUri, false, rotateDegree);
		if(!assetBitmapOptional.isPresent()) return false;
		LocalKeyPath assetKeyPath = PictureMessage.createLocalKeyPath(false,picUid + suffix);
		boolean writeAssetResult = writePictureFile(assetBitmapOptional.get(), compressFormat, assetKeyPath);
		if(!writeAssetResult){
			return false;
		}
		File thumbnailFile = nemoFileService.getKeyPathFile(thumbKeyPath);
		File assetFile = nemoFileService.getKeyPathFile(assetKeyPath);
		//create and send picturemessages
		List<PictureMessage> pictureMessages = createPictureMessages(
										chatGroups,
										thumbnailFile, assetFile, 
										thumbnailWidth, thumbnailHeight, 
										assetBitmapOptional.get().getWidth(),assetBitmapOptional.get().getHeight(),
										text);
		// The sharing broadcast and the upload start only after every message has been saved.
		broadcastService.broadcastSharingPictureMedia(rawFileUri);
		uploadPicturesThenSend(pictureMessages);
		return true;
	}

	/**
	 * Single-group form of the list version below.
	 */
	public boolean sendSecretPictureMessages(Context context,ChatGroup chatGroup, Uri rawFileUri,int rotateDegree,String text) {
		return sendSecretPictureMessages(context, Arrays.asList(chatGroup), rawFileUri, rotateDegree, text);
	}
	
	
	/**
	 * Secret file names are the UUID plus -png-secret or -jpg-secret, without a dot extension; the
	 * same name feeds the temporary thumbnail path and the encrypted file path.
	 */
	public boolean sendSecretPictureMessages(Context context,List<ChatGroup> chatGroups, final Uri rawFileUri,int rotateDegree,String rawText) {
		String text = StringUtils.abbreviate(rawText, MAX_PICTURE_TEXT_LENGTH);
		//decode the file to a bitmap
		CompressFormat compressFormat;
		try {
			compressFormat=ImageUtils.getPreferedPictureCompressFormat(context,rawFileUri);
		} catch (FileNotFoundException e) {
			logger.warn("file not exist:"+rawFileUri);
			return false;
		}
		Bitmap  rawBitmap= ImageUtils.decodeToSecretBitmap(context,rawFileUri,rotateDegree);
		if(rawBitmap==null) {
			logger.warn("open secret bitmap failed:"+rawFileUri);
			return false;
		}
		//save the bitmap as a asset file
		String suffix = compressFormat == Bitmap.CompressFormat.PNG?"-png-secret":"-jpg-secret";
		
		String picUid = UUID.randomUUID().toString();
		String largeFileName = picUid+suffix;
		LocalKeyPath thumbKeyPath = SecretPictureMessage.createTemporaryLocalThumbnailKeyPath(largeFileName);
		LocalKeyPath localKeyPath = SecretPictureMessage.createLocalKeyPath(largeFileName);
		
		boolean result = compressAndEncryptFile(context, rawFileUri, compressFormat, rawBitmap, thumbKeyPath,localKeyPath);
		if(! result) return false;
		try {
			List<SecretPictureMessage> secretPictureMessages = createSecretPictureMessages(
											chatGroups, text,
											localKeyPath);
			uploadSecretPicturesThenSend(secretPictureMessages);
		} catch (GeneralSecurityException e) {
			logger.error("encrypt text failed",e);
			return false;
		}
		return true;
	}
	
	/**
	 * The caller builds the secret content; this only stamps topic and sender, stores it through
	 * the group re-read from chatGroupDao, and sends it.
	 */
	public void sendSecretTextMessage(ChatGroup chatGroup,
			SecretTextMessage secretTextMessage) {
		secretTextMessage
				.setMessageInfo(MessageInfo.createMessageInfo(chatGroup
						.getTopic(), pref.getUid()));
		ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());

		this.saveAndNotifyMessage(secretTextMessage, frWard);
		this.chattingService.sendMessage(secretTextMessage);
	}
	/**
	 * Stored and broadcast first, then sent, like sendTextMessage.
	 */
	public void sendStickerMessage(ChatGroup chatGroup,
			String code) {
		StickerMessage animMessage = StickerMessage.createBySender(code);
		animMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
		ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());
		this.saveAndNotifyMessage(animMessage, frWard);
		this.chattingService.sendMessage(animMessage);
	}

	/**
	 * Pattern shared by the simple senders: stamp the topic and this account's uid, save through
	 * the group as re-read from chatGroupDao, then send.
	 */
	public void sendTextMessage(ChatGroup chatGroup,String content) {
		TextMessage textMessage = TextMessage.createBySender(content);
		textMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
		ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());
		this.saveAndNotifyMessage(textMessage, frWard);
		this.chattingService.sendMessage(textMessage);
	}
	
	/**
	 * Single-group form of sendVideoMessages(List, VideoInfo).
	 */
	public boolean sendVideoMessage(ChatGroup chatGroup, VideoInfo videoInfo){
		return sendVideoMessages(Arrays.asList(chatGroup), videoInfo);
		 
	}
	
	/**
	 * The suffix is what follows the last dot of the last path segment: clip.mp4 gives mp4, and
	 * clip gives an empty suffix and a copied file without an extension. A URI that redressFileUri
	 * rejects returns false.
	 */
	public boolean sendVideoMessages(List<ChatGroup> chatGroups, final Uri uri) {
		final Uri fileUri = redressFileUri(uri);
			
		boolean result = false;
		if(fileUri != null){
			final String fileNameWithSuffix  = fileUri.getLastPathSegment();
			int lastPoint = fileNameWithSuffix.lastIndexOf(".");
			String suffix = "";
			if(lastPoint != -1) {
				suffix = fileNameWithSuffix.substring(lastPoint+1);
			}
			result = sendVideoMessages(chatGroups, fileUri, suffix);
		}
		return result;
	}
	
	/**
	 * Copies the video under a UUID name, then tries a MINI_KIND thumbnail saved as JPEG under
	 * u_s.jpg. Returns false only when the copy fails; without a thumbnail the video is still
	 * sent.
	 */
	private boolean sendVideoMessages(List<ChatGroup> chatGroups,final Uri fileUri,final String suffix) {
		boolean result = true;
		String mediaUid = UUID.randomUUID().toString();
		String fileNameWithSuffix = StringLean.isBlank(suffix)? "":("." + suffix);
		String fileName = mediaUid + fileNameWithSuffix;
		LocalKeyPath videoLocalKeyPath = VideoMessage.createLocalKeyPath(false, fileName);
		boolean writeVideoResult = nemoFileService.copyUriToLocalKeyPath(fileUri, videoLocalKeyPath);
		if(! writeVideoResult) {
			return false;
		} 
		
			
		File videoFile = nemoFileService.getKeyPathFile(videoLocalKeyPath);
		CompressFormat format = CompressFormat.JPEG;
		File fileThumb = null;
		int width = -1;
		int height = -1;
		try {
			fileThumb = nemoFileService.createFile(VideoMessage.createLocalKeyPath(true, mediaUid + "_s.jpg"));
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), Thumbnails.MINI_KIND);
			if(bitmap != null) {
				Pair<Integer,Integer > pair = getVideoThumbnailWidthHeight(bitmap);
				width = pair.first; height = pair.second;
				ImageUtils.compressBitmapTo(format, bitmap, fileThumb);
			}
			if(!fileHasContent(fileThumb)) {
				fileThumb = null;
			}
		} catch (IOException e) {
			logger.debug("sendVideoMessages create file error:"+e.getMessage());
			fileThumb = null;
		}
		// Without a usable thumbnail both sizes become -1, and the halving below turns -1 into 0
		// by integer division; a 310x200 thumbnail gives the message 155x100.
		if(fileThumb == null) {
			width = -1 ; height = -1;
		}
		List<VideoMessage> videoMessages = createVideoMessages(chatGroups, videoFile, fileThumb, width/2, height/2);
		uploadVideosThenSend(videoMessages);
		result = true;
		return result;
	}
	
	/**
	 * The extension comes from the MIME type, so video/mp4 gives mp4; a blank result leaves the
	 * copied file without an extension.
	 */
	public boolean sendVideoMessages(List<ChatGroup> chatGroups, VideoInfo videoInfo) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String suffix = map.getExtensionFromMimeType(videoInfo.getMimeType());
		return sendVideoMessages(chatGroups,videoInfo.getUri(),suffix);
	}

	/**
	 * Sends a music file (with its album art, when there is one) as audio messages to every group.
	 * Returns false when the file cannot be copied.
	 */
	public boolean sendAudioMessages(List<ChatGroup> chatGroups, AudioInfo audioInfo, Context context) {
		// Album art, when the provider gives a URI and it copies, is saved as u_s.jpg and measured
		// by a bounds-only decode; otherwise its name stays null and both sizes -1. All messages
		// share one file name, so the first message's key paths drive a single upload for the
		// whole list.
		String mediaUid = UUID.randomUUID().toString();
		String fileName = mediaUid + (StringLean.isBlank(audioInfo.getSuffix()) ? "" : "." + audioInfo.getSuffix());
		LocalKeyPath audioLocalKeyPath = AudioMessage.createLocalKeyPath(false, fileName);
		if (!nemoFileService.copyUriToLocalKeyPath(audioInfo.getUri(), audioLocalKeyPath)) {
			return false;
		}
		String albumArt = null;
		int width = -1;
		int height = -1;
		Uri albumArtUri = audioInfo.getAlbumArtUri(context);
		LocalKeyPath albumArtLocalKeyPath = AudioMessage.createLocalKeyPath(true, mediaUid + "_s.jpg");
		if (albumArtUri != null && nemoFileService.copyUriToLocalKeyPath(albumArtUri, albumArtLocalKeyPath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(nemoFileService.getKeyPathFile(albumArtLocalKeyPath).getAbsolutePath(), options);
			albumArt = mediaUid + "_s.jpg";
			width = options.outWidth;
			height = options.outHeight;
		}
		File audioFile = nemoFileService.getKeyPathFile(audioLocalKeyPath);
		final List<AudioMessage> audioMessages = new ArrayList<AudioMessage>(chatGroups.size());
		for (ChatGroup chatGroup : chatGroups) {
			AudioMessage audioMessage = AudioMessage.createBySender(fileName, albumArt, audioInfo.getTitle(), audioFile.length(),
					width, height, pref.getBestS3Endpoint());
			audioMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
			audioMessages.add(audioMessage);
			saveAndNotifyMessage(audioMessage, chatGroup);
		}
		// With no groups there is nothing to upload, and returning here keeps get(0) from running
		// on an empty list.
		if (audioMessages.isEmpty()) {
			return true;
		}
		AudioMessage first = audioMessages.get(0);
		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		if (first.isAlbumArtExists()) {
			uploadBatch.addUpload(first.getLocalKeyPath(true), first.getRemoteKeyPathWithS3EndPoint(true));
		}
		uploadBatch.addUpload(first.getLocalKeyPath(false), first.getRemoteKeyPathWithS3EndPoint(false));
		fileTransferManager.uploadKeyPaths(audioMessages, uploadBatch, new DefaultFileTransferListener() {
			@Override
			public void onComplete() {
				// Each message is marked complete for both parts and its stored content updated
				// before it is sent, so the stored row matches what goes out.
				for (AudioMessage audioMessage : audioMessages) {
					audioMessage.albumArtComplete();
					audioMessage.audioComplete();
					messageDao.updateMessageContent(audioMessage);
					chattingService.sendMessage(audioMessage);
				}
			}
		});
		return true;
	}

	/**
	 * Messages of one type (a DomainMessage simple class name) in the group, newest first, the
	 * archive after the recent ones.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DomainMessage> List<T> listAllMessagesByChatGroupAndType(String chatGroupTopic, String messageType, int offset, int pageSize) {
		// The double cast through List<?> hands the DAO's elements to the caller's T unchecked, so
		// T must match the type that messageType names.
		return (List<T>) (List<?>) messageDao.listAllMessageByChatGroupAndType(chatGroupTopic, messageType, offset, pageSize);
	}

	/**
	 * Copies the recording to a UUID.caf path; returns false only when that copy fails, otherwise
	 * true once the upload is queued.
	 */
	public Boolean sendVoiceMessages(List<ChatGroup> chatGroups, File voiceFile,long duration) {
		boolean result = false;
	
		String fileName = UUID.randomUUID().toString() + ".caf";
		LocalKeyPath localKeyPath = VoiceMessage.createLocalKeyPath(fileName);
		boolean writeVoiceFileResult = writeVoiceFile(voiceFile,localKeyPath);
		if(!writeVoiceFileResult){
			return false;
		}
				
		List<VoiceMessage> voiceMessages = createVoiceMessages(chatGroups, localKeyPath, duration);

		uploadVoicesThenSend(voiceMessages);
		result =true;
		return result;
	}

	public void sendYoutubeMessage(ChatGroup chatGroup, String title,String videoId) {
		YoutubeMessage youtubeMessage = YoutubeMessage.createBySender(title, videoId);
		youtubeMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
		ChatGroup frWard = chatGroupDao.findByTopic(chatGroup.getTopic());
		saveAndNotifyMessage(youtubeMessage, frWard);
		this.chattingService.sendMessage(youtubeMessage);
	}
	
	 	
	/**
	 * Each group gets its own message through the single-group form.
	 */
	public void sendYoutubeMessage(List<ChatGroup> chatGroups, String title,String videoId) {

		for (ChatGroup chatGroup : chatGroups) {
			sendYoutubeMessage(chatGroup, title, videoId);
		}
	}
	
	/**
	 * null clears the open topic, so status bar entries and sounds are no longer suppressed for
	 * any group.
	 */
	public void setCurrentChatGroupTopic(String topic) {
		this.currentChatGroupTopic.set(topic);
	}
	
	/**
	 * compareAndSet(!flag, flag) swaps only when the value differs; when it already equals flag
	 * nothing changes, so the field ends as flag either way.
	 */
	public void setIsChatGroupScrolledToBottom (boolean  flag) {
		this.isChatGroupScrolledToBottom.compareAndSet(!flag, flag);
	}

	/**
	 * Fetches the static map image for the first message over HTTP into the shared thumbnail file,
	 * then uploads it and sends every message; a progress of 0 is broadcast as soon as the fetch
	 * starts. On failure a transfer failure is broadcast and all messages are reported as failed
	 * to send.
	 */
	private void startUploadLocationThumbnailThenSend(final List<LocationMessage> locatioMessages) {
		LocationMessage locationMessage = locatioMessages.get(0);
		final LocalKeyPath thumbLocalKeyPath = locationMessage.getLocalKeyPath();
		final RemoteKeyPath remotKeyPath = locationMessage.getRemoteKeyPathWithS3EndPoint();
		File mapThumbFile = nemoFileService.getKeyPathFile(thumbLocalKeyPath);
		s3HttpClient.download(LocationHelper.getStaticMapUrl(locationMessage),
				mapThumbFile,
				new S3PublicHttpClient.DownloadResultListener(){
					@Override
					public void onComplete() {
						uploadLocationThumbThenSend(locatioMessages);
						for(LocationMessage locationMessage : locatioMessages){
							broadcastService.broadcastMessageUpdate(locationMessage);
						}
					}

					@Override
					public void onFailed() {
						broadcastService.broadcastTransferFail(remotKeyPath);
						NemoManagers.notifyManager.notifyMessageSendFailed(locatioMessages);
					}
				});
		broadcastService.broadcastTransferProgress(remotKeyPath, 0);
	}

	/**
	 * Drops expired rows from the deleted-id table; after that, a redelivered copy of such a
	 * message is no longer caught by checkIfRedundant.
	 */
	public void truncateDeletedMessageIds() {
		deletedMessageIdDao.truncateExpired();
	}

	/**
	 * Server confirmation for a message this account sent: a secret is opened and its content
	 * saved, then the system-acked flag is set and listeners are told. Unknown ids are ignored.
	 */
	public void updateReceiveSendAck(String messageId) {
		IDomainMessage preMessage = messageDao.findById(messageId);
		if(preMessage != null){
			if(preMessage instanceof ISecret) {
				((ISecret) preMessage).open();
				messageDao.updateMessageContent(preMessage);
			}
			messageDao.updateMessageSystemAcked(messageId);
			broadcastService.broadcastMessageUpdate(preMessage);
		}
	}

	/**
	 * Marks the message as failed to send and tells listeners; unknown ids are ignored.
	 */
	public void updateReceiveSendError(String messageId) {
		IDomainMessage preMessage = messageDao.findById(messageId);
		if(preMessage != null){
			messageDao.updateMessageSendFailed(preMessage.getMessageId());
			broadcastService.broadcastMessageUpdate(preMessage);
		}
	}
	
	/**
	 * message.resend gives new create and receive times, both written back, and the row is marked
	 * as sending; the group's last update time follows the new receive time and a resend broadcast
	 * goes out.
	 */
	private void updateResendMessage(DomainMessage message) {
		message.resend(new Date());
		messageDao.updateMessageCreateTime(message);
		messageDao.updateMessageReceiveTime(message);
		messageDao.updateMessageSend(message.getMessageId());
		ChatGroup frWard = chatGroupDao.findByTopic(message.getChatGroupTopic());
		frWard.setLastUpdateTime(message.getReceiveTime());
		chatGroupDao.updateLastUpdateTime(frWard);
		broadcastService.broadcastResendMessage(message);
	}

	/**
	 * Persists the secret's current content, such as its opened state, and tells listeners.
	 */
	public void updateSecretMessage(ISecret secret) {
		this.messageDao.updateMessageContent(secret);
		broadcastService.broadcastMessageUpdate(secret);
	}

	/**
	 * Precondition shared by all the upload methods: a non-empty list whose messages share the
	 * first message's files, since only its key paths go into the batch. Only onComplete is
	 * overridden here; each message is then completed, its stored content updated and it is sent.
	 */
	private void uploadLocationThumbThenSend(final List<LocationMessage> locatioMessages) {
		LocationMessage locationMessage = locatioMessages.get(0);
		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		uploadBatch.addUpload(locationMessage.getLocalKeyPath(), locationMessage.getRemoteKeyPathWithS3EndPoint());
		this.fileTransferManager.uploadKeyPaths(locatioMessages,uploadBatch,new DefaultFileTransferListener(){
			@Override
			public void onComplete() {
				for(LocationMessage locationMesage: locatioMessages ){
					locationMesage.complete();
					messageDao.updateMessageContent(locationMesage);
					chattingService.sendMessage(locationMesage);
				}
			}
		});
	}
	
	/**
	 * One upload of the shared paint file covers every message in the list.
	 */
	private void uploadPaintsThenSend(final List<PaintMessage> paintMessages){
		LocalKeyPath localKeyPath = paintMessages.get(0).getLocalKeyPath();
		RemoteKeyPath remoteKeyPath = paintMessages.get(0).getRemoteKeyPathWithS3EndPoint();
		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		uploadBatch.addUpload(localKeyPath, remoteKeyPath);
		this.fileTransferManager.uploadKeyPaths(paintMessages,uploadBatch,new DefaultFileTransferListener(){
			@Override
			public void onComplete() {
				for(PaintMessage paintMesage: paintMessages ){
					paintMesage.complete();
					messageDao.updateMessageContent(paintMesage);
					chattingService.sendMessage(paintMesage);
				}
			}
		});
		
	}
	
	/**
	 * Non-legacy messages upload only the full asset, legacy ones also the thumbnail; both
	 * completion marks are set on every message once the batch succeeds.
	 */
	private void uploadPicturesThenSend(final List<PictureMessage> pictureMessages) {
		PictureMessage item = pictureMessages.get(0);
		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		if(item.isLegacy()){
			uploadBatch.addUpload(item.getLocalKeyPath(true), item.getRemoteKeyPathWithS3EndPoint(true));
		}
		uploadBatch.addUpload(item.getLocalKeyPath(false), item.getRemoteKeyPathWithS3EndPoint(false));
		fileTransferManager.uploadKeyPaths(pictureMessages, uploadBatch, new DefaultFileTransferListener() {
			@Override
			public void onComplete() {
				for (PictureMessage pictureMessage : pictureMessages) {
					pictureMessage.completeS();
					pictureMessage.completeN();
					messageDao.updateMessageContent(pictureMessage);
					chattingService.sendMessage(pictureMessage);
				}
			}
		});
	}

	/**
	 * Only the encrypted file is uploaded; the temporary thumbnail written by
	 * compressAndEncryptFile stays local.
	 */
	private void uploadSecretPicturesThenSend(
			final List<SecretPictureMessage> secretPictureMessages) {
		LocalKeyPath localKeyPath = secretPictureMessages.get(0).getLocalKeyPath();
		RemoteKeyPath remoteKeyPath = secretPictureMessages.get(0).getRemoteKeyPathWithS3EndPoint();
		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		uploadBatch.addUpload(localKeyPath, remoteKeyPath);
		this.fileTransferManager.uploadKeyPaths(secretPictureMessages,uploadBatch,new DefaultFileTransferListener(){
			@Override
			public void onComplete() {
				for(SecretPictureMessage secretPictureMessage: secretPictureMessages ){
					secretPictureMessage.complete();
					chattingService.sendMessage(secretPictureMessage);
					messageDao.updateMessageContent(secretPictureMessage);
				}
			}
		});
	}
	
	/**
	 * The thumbnail joins the batch only when the first message has one; all messages in the list
	 * come from the same files.
	 */
	private void uploadVideosThenSend(final List<VideoMessage> videoMessages) {
		final VideoMessage videoMessage = videoMessages.get(0);

		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		if (videoMessage.isThumbnailExists()) {
			uploadBatch.addUpload(videoMessage.getLocalKeyPath(true),
					videoMessage.getRemoteKeyPathWithS3EndPoint(true));
		}
		uploadBatch.addUpload(videoMessage.getLocalKeyPath(false),
				videoMessage.getRemoteKeyPathWithS3EndPoint(false));
		fileTransferManager.uploadKeyPaths(videoMessages, uploadBatch,
				new DefaultFileTransferListener() {
					@Override
					public void onComplete() {
						for (VideoMessage videoMessage : videoMessages) {
							videoMessage.thumbnailComplete();
							videoMessage.videoComplete();
							messageDao.updateMessageContent(videoMessage);
							chattingService.sendMessage(videoMessage);

						}
					}
				});
	}
	
	/**
	 * One upload of the shared voice file covers every message in the list.
	 */
	private void uploadVoicesThenSend(final List<VoiceMessage> voiceMessages) {
		LocalKeyPath localKeyPath = voiceMessages.get(0).getLocalKeyPath();
		RemoteKeyPath remoteKeyPath = voiceMessages.get(0).getRemoteKeyPathWithS3EndPoint();
		
		UploadBatch uploadBatch = new FileTransferManager.UploadBatch();
		uploadBatch.addUpload(localKeyPath, remoteKeyPath);
		this.fileTransferManager.uploadKeyPaths(voiceMessages,uploadBatch,new DefaultFileTransferListener(){
			@Override
			public void onComplete() {
				for(VoiceMessage voiceMesage: voiceMessages ){
					voiceMesage.voiceComplete();
					messageDao.updateMessageContent(voiceMesage);
					chattingService.sendMessage(voiceMesage);
				}
			}
		});
	}
	

	
	/**
	 * Always produces 640x480. PNG keeps transparency, so the painting is simply scaled; other
	 * formats are drawn over a white canvas of that size because JPEG has no alpha channel, so
	 * transparent areas become white. Returns true only when the file was written with content; an
	 * IOException from createFile yields false.
	 */
	private boolean writePaintFile(Bitmap paintBitmap,
			CompressFormat compressFormat, LocalKeyPath localKeyPath) {
		try {
			File file=nemoFileService.createFile(localKeyPath);
			
			Bitmap bitmap;
			if (compressFormat.equals(Bitmap.CompressFormat.PNG)) {
				bitmap = Bitmap.createScaledBitmap(paintBitmap, 640, 480, true);
			} else {
				bitmap = Bitmap.createBitmap(640, 480,
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(
						paintBitmap,
						new Rect(0, 0, paintBitmap.getWidth(), paintBitmap.getHeight()),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
						new Paint());
			}
			boolean compressBitmapResult = ImageUtils.compressBitmapTo(compressFormat, bitmap,file);
			if(! compressBitmapResult){
				return false;
			}
			return fileHasContent(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes at quality 60 and succeeds only when the file exists with content afterwards; an
	 * IOException from createFile is logged and yields false.
	 */
	private boolean writePictureFile(final Bitmap bitmap,CompressFormat compressFormat, LocalKeyPath localKeyPath) {
		try {
			File file = nemoFileService.createFile(localKeyPath);
			boolean compressBitmapResult = ImageUtils.compressBitmapTo(compressFormat, bitmap, file, 60);
			if(!compressBitmapResult) {
				return false;
			}
			return fileHasContent(file);
		} catch (IOException e) {
			logger.error("write picture file failed",e);
		}
		return false;
	}
	
	/**
	 * Copies the recording into app storage so the message owns its file; an IOException is logged
	 * and yields false.
	 */
	private boolean writeVoiceFile(File voiceFile,LocalKeyPath localKeyPath) {
		try {
			nemoFileService.copyFileToLocalKeyPath(voiceFile, localKeyPath);
			return true;
		}catch (IOException e) {
			logger.error("copy voice file failed",e);
		}
		return false;
	}
	
	/**
	 * Picks the size of the next offline fetch. A new calculator is made for each
	 * processOfflineMesssage run, starting at 50. Once onAsyncException has been called the flag
	 * is never cleared, so every later end() in that run sets 50.
	 */
	private static class OfflineBatchCalculator{
		private static final int DEFAULT_COUNT = 50;
		private static final int BURST_COUNT = 200;
		private int batchCount = DEFAULT_COUNT;
		
		private boolean asyncException = false;
		private long startTime = 0;
		
		public void end() {
			if(asyncException) {
				batchCount = DEFAULT_COUNT;
			}else{
				// A fetch that took under 4 seconds raises the next batch to 200, a slower one
				// drops it to 50: 1.5 s gives 200, 5 s gives 50.
				batchCount = System.currentTimeMillis() - startTime < 4000 ? BURST_COUNT : DEFAULT_COUNT;
			}
		}
		
		public int getBatchCount() {
			return this.batchCount;
		}

		public void onAsyncException() {
			asyncException = true;
		}

		public void start() {
			startTime = System.currentTimeMillis();
		}
		
	}

}
