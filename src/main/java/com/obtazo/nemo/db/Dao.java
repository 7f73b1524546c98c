/*
 * Opens one writable SQLite database and builds every table-specific dao on it, exposing them as
 * public final fields so callers reach all tables through one object. getInstance keeps a single
 * process-wide instance, while the public constructor accepts a ready database and device id. The
 * transaction methods pass straight to the shared database, so a transaction begun here spans
 * writes made through any of the daos. truncate empties a fixed set of tables in one transaction.
 */
package com.obtazo.nemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.nemo.ads.model.AdsDao;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.notice.ExistingSystemNoticeDao;
import com.obtazo.nemo.notice.NoticeDao;
import com.obtazo.nemo.notice.NoticeMapper;
import com.obtazo.nemo.util.DeviceUtil;

public class Dao {
	
	/**
	 * Set once by getInstance and never cleared here.
	 */
	private static Dao INSTANCE;

	public final ChatGroupMemberDao chatGroupMemberDao;
	public final ChatGroupDao chatGroupDao;
	public final AccountDao accountDao;
	public final ContactInfoDao contactInfoDao;
	public final MessageDao messageDao;
	public final NoticeDao noticeDao;
	public final ExistingSystemNoticeDao existingSystemNoticeDao;
	public final StickerDao stickerDao;
	public final GooglePlayPurchaseDao googlePlayPurchaseDao;
	public final FortumoPurchaseDao fortumoPurchaseDao;
	public final PreferenceDao preferenceDao;
	public final AdsDao adsDao;
	public final DeletedMessageIdDao deletedMessageIdDao;
	public final CustomStickerDao customStickerDao;
	public final FavoriteForumBoardDao favoriteForumBoardDao;
	public final ReportAbuseForumBoardDao reportAbuseForumBoardDao;
	public final ReportAbuseForumArticleDao reportAbuseForumArticleDao;
	public final ReportAbuseForumArticleReplyDao reportAbuseForumArticleReplyDao;
	public final LikedForumItemDao likedForumItemDao;
	public final GenericKeyValueDao genericKeyValueDao;
	public final ActivityLogDao activityLogDao;
	public final RecommendFriendDao recommendFriendDao;
	public final MutualFriendRelationshipDao mutualFriendRelationshipDao;
	private final SQLiteDatabase sqLiteDatabase;

	/**
	 * Synchronized so concurrent first calls build only one instance. The arguments are used only
	 * on that first call; later calls return the existing instance and ignore them. Taking the
	 * application context keeps the instance from holding an Activity alive.
	 */
	public synchronized static Dao getInstance(Context context, MessageProcessor messageProcessor, NoticeMapper noticeMapper){
		if (INSTANCE == null) {
			INSTANCE = new Dao(context.getApplicationContext(), messageProcessor, noticeMapper);
		}
		return INSTANCE;
	}
	
	private Dao(Context context, MessageProcessor messageProcessor, NoticeMapper noticeMapper) {
		// Opens the database through NemoDatabaseHelper and reads the device id that StickerDao
		// receives.
		this(new NemoDatabaseHelper(context).getWritableDatabase(), messageProcessor, noticeMapper, DeviceUtil.id(context));
	}
	
	public Dao(SQLiteDatabase sqLiteDatabase, MessageProcessor messageProcessor, NoticeMapper noticeMapper, String deviceId) {

		this.sqLiteDatabase = sqLiteDatabase;
		
		// Created before chatGroupDao, which takes it as a constructor argument.
		chatGroupMemberDao = new ChatGroupMemberDao(sqLiteDatabase);
		chatGroupDao = new ChatGroupDao(sqLiteDatabase, chatGroupMemberDao);
		accountDao = new AccountDao(sqLiteDatabase);
		contactInfoDao = new ContactInfoDao(sqLiteDatabase);
		messageDao = new MessageDao(sqLiteDatabase, messageProcessor);
		noticeDao = new NoticeDao(sqLiteDatabase, noticeMapper);
		existingSystemNoticeDao = new ExistingSystemNoticeDao(sqLiteDatabase);
		stickerDao = new StickerDao(sqLiteDatabase, deviceId);
		googlePlayPurchaseDao = new GooglePlayPurchaseDao(sqLiteDatabase);
		fortumoPurchaseDao = new FortumoPurchaseDao(sqLiteDatabase);
		preferenceDao = new PreferenceDao(sqLiteDatabase);
		adsDao = new AdsDao(sqLiteDatabase);
		deletedMessageIdDao = new DeletedMessageIdDao(sqLiteDatabase);
		customStickerDao = new CustomStickerDao(sqLiteDatabase);
		favoriteForumBoardDao = new FavoriteForumBoardDao(sqLiteDatabase);
		reportAbuseForumBoardDao = new ReportAbuseForumBoardDao(sqLiteDatabase);
		reportAbuseForumArticleDao = new ReportAbuseForumArticleDao(sqLiteDatabase);
		reportAbuseForumArticleReplyDao = new ReportAbuseForumArticleReplyDao(sqLiteDatabase);
		likedForumItemDao = new LikedForumItemDao(sqLiteDatabase);
		genericKeyValueDao = new GenericKeyValueDao(sqLiteDatabase);
		activityLogDao = new ActivityLogDao(sqLiteDatabase);
		recommendFriendDao = new RecommendFriendDao(sqLiteDatabase);
		mutualFriendRelationshipDao = new MutualFriendRelationshipDao(sqLiteDatabase);
	}
	
	/**
	 * Each beginTransaction needs a matching endTransaction, and changes commit only if
	 * setTransactionSuccessful was called in between; otherwise they roll back.
	 */
	public void beginTransaction(){
		sqLiteDatabase.beginTransaction();
	}
	
	public void endTransaction(){
		sqLiteDatabase.endTransaction();
	}
	
	public void setTransactionSuccessful(){
		sqLiteDatabase.setTransactionSuccessful();
	}

	/** The file of the open database, where Android keeps it. */
	public String getPath() {
		return sqLiteDatabase.getPath();
	}
	
	public void truncate(){
		// With null where clauses each delete removes every row while the tables keep their
		// schema; all deletes commit together once endTransaction follows
		// setTransactionSuccessful.
		sqLiteDatabase.beginTransaction();
		sqLiteDatabase.delete("NEMO_PREFERENCE", null, null);
		sqLiteDatabase.delete("MESSAGES", null, null);
		sqLiteDatabase.delete("ACCOUNTS", null, null);
		sqLiteDatabase.delete("CHAT_GROUPS", null, null);
		sqLiteDatabase.delete("CHAT_GROUP_MEMBERS", null, null);
		sqLiteDatabase.delete("READED_ACK", null, null);
		sqLiteDatabase.delete("NOTICE", null, null);
		sqLiteDatabase.delete("EXISTING_SYSTEM_NOTICE", null, null);
		sqLiteDatabase.delete("EXISTING_SYSTEM_NOTICE", null, null);
		sqLiteDatabase.delete("ARTWORK_REPLY_RECORD", null, null);
		sqLiteDatabase.delete("ARTWORK_RECORD", null, null);
		sqLiteDatabase.delete("STICKER_ROOT", null, null);
		sqLiteDatabase.delete("STICKER_PACKAGES", null, null);
		sqLiteDatabase.delete("PURCHASE_STATE", null, null);
		sqLiteDatabase.delete("DELETED_MESSAGE_ID", null, null);
		sqLiteDatabase.delete(CustomStickerDao.TABLE_NAME, null, null);
		sqLiteDatabase.delete("FAVORITE_FORUM_BOARD", null, null);
		sqLiteDatabase.delete("REPORT_ABUSE_FORUM_BOARD", null, null);
		sqLiteDatabase.delete("REPORT_ABUSE_FORUM_ARTICLE", null, null);
		sqLiteDatabase.delete("REPORT_ABUSE_FORUM_ARTICLE_REPLY", null, null);
		sqLiteDatabase.delete("LIKED_FORUM_ITEM", null, null);
		sqLiteDatabase.delete("GenericKeyValue", null, null);
		sqLiteDatabase.delete("ACTIVITY_LOG", null, null);
		sqLiteDatabase.setTransactionSuccessful();
		sqLiteDatabase.endTransaction();
	}
}
