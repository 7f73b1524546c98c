/*
 * Turns app events into Android broadcasts and sends them through the application context held by
 * one lazily created instance. Nearly every public method builds an intent for a fixed action
 * string, limits it to this app's package, adds an event code and the event's data as extras, and
 * sends it at once. Chat group and media transfer intents come from private factory methods that
 * return the intent unsent, so a caller can add extras or send more than one intent. Callers reach
 * everything through getInstance, whose first call fixes the context used by all later broadcasts.
 * The gallery scan and the theme refresh do not follow this shape: the first sends a system action
 * with no package limit, and the second carries no event code.
 */
package com.obtazo.nemo.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.model.MediaMessageTransferEvent;
import com.obtazo.nemo.chat.model.MessageEvent;
import com.obtazo.nemo.chat.model.RobotEvent;
import com.obtazo.nemo.chat.model.SharePictureEvent;
import com.obtazo.nemo.chat.model.StatusEvent;
import com.obtazo.nemo.forum.model.DebugEvent;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.friend.model.CoverResult;
import com.obtazo.nemo.forum.SearchForumTitle.SearchForumType;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.group.model.ChatGroupEvent;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.notice.model.NoticeEvent;
import com.obtazo.nemo.profile.ProfileEvent;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.sticker.StickerEvent;
import com.obtazo.nemo.storage.MediaMountEvent;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.theme.NemoThemeEnum;
import com.obtazo.nemo.tongzhi.TongZhiEvent;
import com.obtazo.nemo.util.urlimage.UrlFileTransferEvent;
import com.obtazo.nemo.util.urlimage.UrlFileType;

import java.util.List;
import java.util.Set;

/**
 * Single place that turns app events into in-app broadcasts. Each action string covers one area,
 * such as friends, forum or stickers. Every intent carries the same
 * "com.obtazo.nemo.KEY_EVENT_CODE" extra, so receivers must filter by action first and then
 * switch on the code. sendBroadcast returns before any receiver runs, so callers get no
 * confirmation of delivery.
 */
public class BroadcastManager {
	
	/**
	 * Set by the first getInstance call and never reset, so the process keeps one instance for its
	 * lifetime.
	 */
	private static BroadcastManager instance;
	/**
	 * Holds the application context rather than the caller's, so passing an activity to
	 * getInstance does not keep that activity reachable through this singleton.
	 */
	private final Context context;
	
	/**
	 * Only the first call reads the context, and it must be non-null then or getApplicationContext
	 * throws. Later calls ignore the argument, so passing null or a different context after that
	 * has no effect and the first context stays in use.
	 */
	public static BroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new BroadcastManager(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Private, so instances come only from getInstance, which has already resolved the application
	 * context.
	 */
	private BroadcastManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Goes out on the friend action and puts the uid under the friend uid key, although the code
	 * is ACCOUNT_ICON_UPDATE, so receivers filtering on FRIEND_EVENT must expect this code
	 * alongside the friend codes.
	 */
	public void broadcastAccountIconUpdated(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		// setPackage limits delivery to receivers inside this app's own package; every in-app
		// method below does the same.
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.ACCOUNT_ICON_UPDATE);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		this.context.sendBroadcast(intent);
	}
	
	/**
	 * Topic-only group events all go through createChatGroupEvent and carry just the code and the
	 * topic, so a receiver tells them apart only by the code.
	 */
	public void broadcastChatGroupCreated(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.CREATE, topic));
	}

	public void broadcastChatGroupDeleted(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.DELETE, topic));
	}
	
	public void broadcastChatGroupHistoryCleared(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.HISTORY_CLEAR, topic));
	}
	
	/**
	 * Uses the overload that also attaches the icon message and reads the topic from that message,
	 * so receivers still find the topic under the shared key. A null message throws before
	 * anything is sent.
	 */
	public void broadcastChatGroupHistoryIconChanged(UpdateGroupIconMessage updateGroupIconMessage) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.HISTORY_ICON_CHANGE, updateGroupIconMessage));
	}
	
	public void broadcastChatGroupIconChanged(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.ICON_CHANGE, topic));
	}
	
	public void broadcastChatGroupMemberAdded(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.MEMBER_ADD, topic));
	}
	
	public void broadcastChatGroupReadCountChange(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.READ_COUNT_CHANGE, topic));
	}

	public void broadcastChatGroupRemovedByOwner(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.REMOVED_BY_OWNER, topic));
	}
	
	public void broadcastChatGroupTitleChanged(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.TITLE_CHANGE, topic));
	}
	
	public void broadcastChatGroupUpdated(String topic) {
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.UPDATE, topic));
	}

	/**
	 * Goes out on the profile action, separate from the friend action, with the cover result as
	 * the only payload besides the code.
	 */
	public void broadcastDownloadCoverResult(CoverResult coverResult) {
		Intent intent = new Intent("com.obtazo.nemo.profile.ProfileEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ProfileEvent.COVER_RESULT);
		intent.putExtra("com.obtazo.nemo.profile.KEY_COVER_RESULT", coverResult);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The file type travels as the string from its name() call rather than as the object, so
	 * receivers compare strings or convert back. A null type throws here, before the send.
	 */
	public void broadcastExtraFileDownloadAdd(ExtraFileType extraFileType, String code) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.ADD);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE", code);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		context.sendBroadcast(intent);
	}

	/**
	 * Carries no path, so a receiver reading KEY_PATH for this variant gets null from
	 * getStringExtra and must handle that.
	 */
	public void broadcastExtraFileDownloadComplete(ExtraFileType extraFileType, String code) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.COMPLETE);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE", code);
		context.sendBroadcast(intent);
	}
	/**
	 * Sends the same COMPLETE code as the two-argument variant and adds KEY_PATH. A receiver can
	 * tell the two variants apart only by whether the path extra is present.
	 */
	public void broadcastExtraFileDownloadComplete(ExtraFileType extraFileType, String code, String path) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.COMPLETE);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE", code);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_PATH", path);
		context.sendBroadcast(intent);
	}

	/**
	 * Carries the type and code only, so a receiver matches the failure to the other events for
	 * the same file by the code string.
	 */
	public void broadcastExtraFileDownloadFailed(ExtraFileType extraFileType, String code) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.FAIL);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE", code);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Only the type is attached, so getStringExtra on KEY_CODE returns null for this event.
	 */
	public void broadcastExtraFileDownloadStart(ExtraFileType extraFileType) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.START);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		context.sendBroadcast(intent);
	}
	
	/**
	 * The value goes under KEY_PROGRESS as an int. Nothing here clamps or checks its range, so
	 * receivers get whatever the caller passes.
	 */
	public void broadcastExtraFileDownloadUpdate(ExtraFileType extraFileType, String code, int value) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.PROGRESS);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE", code);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_PROGRESS", value);
		context.sendBroadcast(intent);
	}

	/**
	 * READY carries the same type and code pair as ADD and FAIL, so only the event code separates
	 * them.
	 */
	public void broadcastExtraFileReady(ExtraFileType extraFileType, String code) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ExtraFileTransferEvent.READY);
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE", extraFileType.name());
		intent.putExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE", code);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Forum reload events share FORUM_EVENT and put the board and article ids under common keys.
	 * This method and the two article variants below differ only in their codes.
	 */
	public void broadcastForumBoardReloadAfterReportAbuseArticle(String forumBoardId, String forumArticleId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_AFTER_REPORT_ABUSE_ARTICLE);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", forumBoardId);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID", forumArticleId);
		context.sendBroadcast(intent);
	}
	
	public void broadcastForumBoardReloadAfterUpdateTopArticle(String forumBoardId, String forumArticleId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_AFTER_UPDATE_TOP_ARTICLE);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", forumBoardId);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID", forumArticleId);
		context.sendBroadcast(intent);
	}
	
	public void broadcastForumArticleChanged(String boardId, String articleId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.FORUM_ARTICLE_CHANGED);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", boardId);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID", articleId);
		context.sendBroadcast(intent);
	}

	public void broadcastForumBoardReloadAfterDeleteArticle(String forumBoardId, String forumArticleId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_AFTER_DELETE_ARTICLE);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", forumBoardId);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID", forumArticleId);
		context.sendBroadcast(intent);
	}

	/**
	 * Board-level variant: only the board id is attached, so KEY_ARTICLE_ID reads as null for this
	 * code.
	 */
	public void broadcastForumBoardReloadAfterReportAbuseBoard(String forumBoardId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_AFTER_REPORT_ABUSE_BAORD);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", forumBoardId);
		context.sendBroadcast(intent);
	}
	
	/**
	 * enterTime is stored as a long, so receivers must read it with getLongExtra. getIntExtra on
	 * this key finds a type mismatch and returns its default.
	 */
	public void broadcastEnterForumBoard(String forumBoardId, long enterTime) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_AFTER_ENTER_FORUM_BOARD);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", forumBoardId);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ENTER_TIME", enterTime);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Attaches only the board id, so receivers reload the list for that board without any article
	 * id.
	 */
	public void broadcastForumBoardReloadArticleList(String forumBoardId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_ARTICLE_LIST);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", forumBoardId);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The boolean parameter goes under KEY_UNREAD_COUNT, so receivers must read it with
	 * getBooleanExtra. An int getter on this key returns its default instead of a count.
	 */
	public void broadcastForumTabUnreadCountChange(boolean hasNewVersion) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.FORUM_TAB_UNREAD);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_UNREAD_COUNT", hasNewVersion);
		context.sendBroadcast(intent);
	}
	
	public void broadcastForumBoardUpdate(String boardId) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.BOARD_UPDATE);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID", boardId);
		context.sendBroadcast(intent);
	}
	
	/**
	 * No board id is attached, so receivers match by article id alone. The int sits under a key
	 * named as a difference, not a total: a receiver that adds it to a shown count of 4 with a
	 * diff of 1 shows 5.
	 */
	public void broadcastArticleReplyCountChange(String articleId, int diff ) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.ARTICLE_REPLY_COUNT_CHANGE);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID", articleId );
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_REPLY_COUNT_DIFF", diff);
		context.sendBroadcast(intent);
	} 

	/**
	 * Friend events with a single uid share this shape: the FRIEND_EVENT action, a code, and the
	 * uid under KEY_FRIEND_UID.
	 */
	public void broadcastFriendAdded(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.ADD);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}
	
	public void broadcastFriendBlocked(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.BLOCKED);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Goes to the notice action, not FRIEND_EVENT, so friend-list receivers never see it. The set
	 * becomes a String array in the set's iteration order, which Set does not fix. An empty set
	 * sends an empty array, and a null set throws before the send.
	 */
	public void broadcastFriendConfirmed(Set<String> friendUids) {
		Intent intent = new Intent("com.obtazo.nemo.notice.model.NoticeEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", NoticeEvent.FRIEND_CONFIRMED);
		intent.putExtra("com.obtazo.nemo.notice.model.NoticeEvent.KEY_FRIEND_UIDS", friendUids.toArray(new String[0]));
		context.sendBroadcast(intent);
	}
	
	public void broadcastFriendDeleted(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.DELETE);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}

	/**
	 * Carries only the IMPORT code with no uid, so receivers learn nothing about which friends
	 * changed.
	 */
	public void broadcastFriendImported() {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.IMPORT);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Like broadcastFriendConfirmed, this goes to the notice action with the uids as an array
	 * under the same key, so only the code separates invitations from confirmations.
	 */
	public void broadcastFriendInvitation(Set<String> invitationsFriendUids) {
		Intent intent = new Intent("com.obtazo.nemo.notice.model.NoticeEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", NoticeEvent.FRIEND_INVITATION);
		intent.putExtra("com.obtazo.nemo.notice.model.NoticeEvent.KEY_FRIEND_UIDS", invitationsFriendUids.toArray(new String[0]));
		context.sendBroadcast(intent);
	}

	public void broadcastFriendInvited(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.INVITE_FRIEND);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}
	
	public void broadcastFriendUnblocked(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.UNBLOCKED);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}
	
	public void broadcastFriendUpdated(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.UPDATE);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}

	/**
	 * A friend event without uid, so every friend list reloads in full.
	 */
	public void broadcastFriendListReload() {
		// Builds exactly the same intent as broadcastFriendImported, so receivers see both as one
		// IMPORT event and cannot tell which method sent it.
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.IMPORT);
		context.sendBroadcast(intent);
	}

	/**
	 * Carries only the RELOAD_RECOMMEND code, with no uid.
	 */
	public void broadcastFriendReloadRecommend() {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.RELOAD_RECOMMEND);
		context.sendBroadcast(intent);
	}

	/**
	 * Unlike the reload above, this names the single uid to drop from recommendations.
	 */
	public void broadcastFriendRemoveRecommend(String uid) {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.REMOVE_RECOMMEND);
		intent.putExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID", uid);
		context.sendBroadcast(intent);
	}

	/**
	 * Carries only the code, no uid or count.
	 */
	public void broadcastHasNewOneWayFriend() {
		Intent intent = new Intent("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", FriendEvent.HAS_NEW_ONE_WAY_FRIEND);
		context.sendBroadcast(intent);
	}

	/**
	 * Uses the app's own MediaMountEvent action limited to this package. broadcastScanGallery, by
	 * contrast, sends the system mount action.
	 */
	public void broadcastMediaMounted() {
		Intent intent = new Intent("com.obtazo.nemo.storage.MediaMountEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MediaMountEvent.MOUNT);
		context.sendBroadcast(intent);
	}

	public void broadcastMediaUnmounted() {
		Intent intent = new Intent("com.obtazo.nemo.storage.MediaMountEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MediaMountEvent.UNMOUNT);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the update method, this has no null check and sends no message id. A null message is
	 * put as a null extra and still sent.
	 */
	public void broadcastMessageDeleted(IDomainMessage message) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MessageEvent.DELETE);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE", message);
		context.sendBroadcast(intent);
	}
	
	public void broadcastMessageUpdate(IDomainMessage message) {
		// The null check makes the call do nothing for a null message, whereas broadcastNewMessage
		// would throw on getMessageId.
		if (message != null) {
			Intent intent = new Intent("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MessageEvent.UPDATE);
			// The id goes alongside the whole message, so receivers can match list entries by id
			// without unpacking the message object.
			intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID", message.getMessageId());
			intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE", message);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends two separate intents: the message event with id, message and sub-account flag, then a
	 * group NEW_MESSAGE for the message's topic. A receiver of one gets none of the other's
	 * extras. A null message throws before the first send.
	 */
	public void broadcastNewMessage(IDomainMessage message, boolean fromSubAccount) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MessageEvent.ADD);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID", message.getMessageId());
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE", message);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_FROM_SUB_ACCOUNT", fromSubAccount);
		context.sendBroadcast(intent);
		// Group receivers learn of the new message only through this second intent, which carries
		// just the topic.
		context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.NEW_MESSAGE, message.getChatGroupTopic()));
	}
	
	public void broadcastNoticeViewUpdate() {
		Intent intent = new Intent("com.obtazo.nemo.notice.model.NoticeEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", NoticeEvent.NOTICE_VIEW_UPDATE);
		context.sendBroadcast(intent);
	}
	
	public void broadcastReloadForumFavoriteBoards() {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.RELOAD_FAVORITE_BOARD);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sends only the id, not the message, so receivers must look the message up themselves. Like
	 * broadcastNewMessage it also fires a group NEW_MESSAGE for the topic, but here a null message
	 * sends nothing at all.
	 */
	public void broadcastResendMessage(IDomainMessage message) {
		if (message != null) {
			Intent intent = new Intent("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MessageEvent.RESEND);
			intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID", message.getMessageId());
			context.sendBroadcast(intent);
			context.sendBroadcast(createChatGroupEvent(ChatGroupEvent.NEW_MESSAGE, message.getChatGroupTopic()));
		}
	}

	/**
	 * Silences the deprecation warning for getExternalStorageDirectory.
	 */
	@SuppressWarnings("deprecation")
	public void broadcastScanGallery() {
		// Sends something only below KitKat. On KitKat and later the method returns without any
		// broadcast.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// The system ACTION_MEDIA_MOUNTED for the external storage root, with no setPackage,
			// so unlike the other intents it is not limited to this app.
			Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment
					.getExternalStorageDirectory()));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Carries only the SECRET_UPDATE code, with no message id or message.
	 */
	public void broadcastSecretMessageUpdate() {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", MessageEvent.SECRET_UPDATE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Puts the id under the same message id key the message events use, but on the robot action,
	 * so message-event receivers do not get it.
	 */
	public void broadcastSendFromRobot(String messaageId) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.ROBOT_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", RobotEvent.SEND_TO_ROBOT_GROUP);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID", messaageId);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Uri is Parcelable, so it goes in as a Parcelable extra and receivers read it with
	 * getParcelableExtra.
	 */
	public void broadcastSharingPictureMedia(Uri uri) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.SHARE_PICTURE_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", SharePictureEvent.START_SHARING);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_URI", uri);
		context.sendBroadcast(intent);
	}

	/**
	 * Always sends the TYPING code whatever the status holds, so any further detail is in the
	 * status object itself.
	 */
	public void broadcastStatus(ReceivedStatus status) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.STATUS_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StatusEvent.TYPING);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_STATUS", status);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Goes out on the notice action with only the STICKER_INDEX_UPDATE code.
	 */
	public void broadcastStickerIndexNotice() {
		Intent intent = new Intent("com.obtazo.nemo.notice.model.NoticeEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", NoticeEvent.STICKER_INDEX_UPDATE);
		context.sendBroadcast(intent);
	}

	/**
	 * Wraps the single id in a one-element array, so receivers read KEY_PRODUCTS with
	 * getStringArrayExtra just as for the purchase events; an id "p1" arrives as ["p1"].
	 */
	public void broadcastStickerLimitedTimeOfferSuccess(String productId) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.LIMITED_TIME_OFFER_SUCCESS);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS", new String[] { productId });
		context.sendBroadcast(intent);		
	}
	
	/**
	 * Sends the package code as a single string under KEY_PACKAGE, not as an array like the
	 * product events.
	 */
	public void broadcastStickerPackageDownloadingStateChanged(String packageCode) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.PACKAGE_DOWNLOADING_STATE_CHANGED);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PACKAGE", packageCode);
		context.sendBroadcast(intent);		
	}
	
	/**
	 * Both lists become String arrays in list order; an array of exactly the list's size is filled
	 * in place. Empty lists send empty arrays, and a null list throws before the send.
	 */
	public void broadcastStickerPurchaseCanceled(List<String> productIds, List<String> tos) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.PURCHASE_CANCELED);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS", productIds.toArray(new String[productIds.size()]));
		intent.putExtra("com.obtazo.nemo.sticker.KEY_TOS", tos.toArray(new String[tos.size()]));
		context.sendBroadcast(intent);		
	}
	
	/**
	 * Same products and tos arrays as the other purchase events, so only the code marks that
	 * retries were used up.
	 */
	public void broadcastStickerPurchaseRpcFailedAfterRetries(List<String> productIds , List<String> tos) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.PURCHASE_RPC_FAILED_AFTER_RETRIES);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS", productIds.toArray(new String[productIds.size()]));
		intent.putExtra("com.obtazo.nemo.sticker.KEY_TOS", tos.toArray(new String[tos.size()]));
		context.sendBroadcast(intent);		
	}
	
	/**
	 * No KEY_TOS is sent for this code, so getStringArrayExtra on that key returns null here.
	 */
	public void broadcastStickerPurchaseRpcStarted(List<String> productIds) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.PURCHASE_RPC_STARTED);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS", productIds.toArray(new String[productIds.size()]));
		context.sendBroadcast(intent);		
	}
	
	public void broadcastStickerPurchaseRpcSuccess(List<String> productIds, List<String> tos) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.PURCHASE_RPC_SUCCESS);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS", productIds.toArray(new String[productIds.size()]));
		intent.putExtra("com.obtazo.nemo.sticker.KEY_TOS", tos.toArray(new String[tos.size()]));
		context.sendBroadcast(intent);		
	}
	
	public void broadcastStickerPurchaseStarted(List<String> productIds, List<String> tos) {
		Intent intent = new Intent("com.obtazo.nemo.sticker.StickerEvent");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", StickerEvent.PURCHASE_STARTED);
		intent.putExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS", productIds.toArray(new String[productIds.size()]));
		intent.putExtra("com.obtazo.nemo.sticker.KEY_TOS", tos.toArray(new String[tos.size()]));
		context.sendBroadcast(intent);		
	}

	/**
	 * Transfer events come from createMediaMessageTransferEvent and carry only the code and the
	 * remote key path.
	 */
	public void broadcastTransferComplete(RemoteKeyPath remoteKeyPath) {
		context.sendBroadcast(createMediaMessageTransferEvent(MediaMessageTransferEvent.COMPLETE, remoteKeyPath));
	}
	
	public void broadcastTransferFail(RemoteKeyPath remoteKeyPath) {
		context.sendBroadcast(createMediaMessageTransferEvent(MediaMessageTransferEvent.FAIL, remoteKeyPath));
	}
	
	/**
	 * Progress is added after the factory builds the base intent, so complete and fail events have
	 * no KEY_PROGRESS and getIntExtra returns its default for them.
	 */
	public void broadcastTransferProgress(RemoteKeyPath remoteKeyPath, int progress) {
		Intent intent = createMediaMessageTransferEvent(MediaMessageTransferEvent.PROGRESS, remoteKeyPath);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_PROGRESS", progress);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The type goes as its name() string and the file is named only by the int hash code. Two
	 * files of the same type with equal hash codes therefore produce events a receiver cannot tell
	 * apart.
	 */
	public void broadcastUrlFileDownloadComplete(UrlFileType type, int hashcode) {
		Intent intent = new Intent("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", UrlFileTransferEvent.COMPLETE);
		intent.putExtra("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.TYPE", type.name());
		intent.putExtra("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.IMAGE_HASH_CODE", hashcode);
		context.sendBroadcast(intent);
	}
	
	public void broadcastUrlFileDownloadFailed(UrlFileType type, int hashcode) {
		Intent intent = new Intent("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", UrlFileTransferEvent.FAIL);
		intent.putExtra("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.TYPE", type.name());
		intent.putExtra("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.IMAGE_HASH_CODE", hashcode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Reads the topic from the message, so a null message throws here. The message itself also
	 * goes along under KEY_UPDATE_ICON_MESSAGE.
	 */
	private Intent createChatGroupEvent(ChatGroupEvent event, UpdateGroupIconMessage updateGroupIconMessage) {
		Intent intent = new Intent("com.obtazo.nemo.group.model.CHAT_GROUP_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", event);
		intent.putExtra("com.obtazo.nemo.group.model.KEY_CHAT_GROUP_TOPIC", updateGroupIconMessage.getTopic());
		intent.putExtra("com.obtazo.nemo.group.model.KEY_UPDATE_ICON_MESSAGE", updateGroupIconMessage);
		return intent;
	}
	
	/**
	 * Returns the intent unsent, so broadcastNewMessage and broadcastResendMessage can send it
	 * after their own message intent.
	 */
	private Intent createChatGroupEvent(ChatGroupEvent event, String topic) {
		Intent intent = new Intent("com.obtazo.nemo.group.model.CHAT_GROUP_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", event);
		intent.putExtra("com.obtazo.nemo.group.model.KEY_CHAT_GROUP_TOPIC", topic);
		return intent;
	}
	
	/**
	 * Returns the intent unsent so broadcastTransferProgress can add its progress extra first; the
	 * complete and fail methods send it as built.
	 */
	private Intent createMediaMessageTransferEvent(MediaMessageTransferEvent event, RemoteKeyPath remoteKeyPath) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", event);
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_REMOTE_KEYPATH", remoteKeyPath);
		return intent;
	}

	/**
	 * The like count is stored as a long, so receivers need getLongExtra. No board id is attached.
	 */
	public void broadcastForumLikeArticle(String articleId, long likeCount) {
		Intent intent = new Intent("com.obtazo.nemo.forum.model.FORUM_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.LIKE_ARTICLE);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID", articleId);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_LIKE_COUNT", likeCount);
		context.sendBroadcast(intent);
		
	}
	
	public void debugForumArticleNetworkTime(long requestTime) {
		// Sends only when the server type is not production and the network speed debug preference
		// is on. Otherwise the call does nothing, so no DEBUG_EVENT is ever sent against a
		// production server type.
		if( !Constants.SERVER_TYPE.isProduction() && NemoManagers.pref.isDebugNetWorkSpeedEnabled()) {
			Intent intent = new Intent("com.obtazo.nemo.forum.model.DEBUG_EVENT");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", DebugEvent.FORUM_ARTICLE_NETWORK);
			// requestTime is stored as a long under the DURATION key.
			intent.putExtra("com.obtazo.nemo.forum.model.DEBUG_EVENT.DURATION", requestTime);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Asks the search screen to switch to the tab of the given search type.
	 */
	public void broadcastSearchForumToTab(SearchForumType type) {
		// Uses the ForumEvent.ACTION_NAME constant rather than a literal, so receivers must
		// register for that constant's value. The search type goes under KEY_TO_TAB.
		Intent intent = new Intent(ForumEvent.ACTION_NAME);
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", ForumEvent.SEARCH_FORUM_TO_TAB);
		intent.putExtra("com.obtazo.nemo.forum.model.KEY_TO_TAB", type);
		context.sendBroadcast(intent);
	}

	/**
	 * No KEY_EVENT_CODE is attached; the action and the theme value are the whole payload, so
	 * theme receivers read KEY_THEME directly instead of switching on a code.
	 */
	public void broadcastRefreshTheme(NemoThemeEnum themeEnum) {
		Intent intent = new Intent(NemoThemeEnum.ACTION_NAME);
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.theme.KEY_THEME", themeEnum);
		context.sendBroadcast(intent);
	}

	/**
	 * The count is stored as an int, so receivers read it with getIntExtra.
	 */
	public void broadcastTongZhiRemainCountChanged(int count) {
		Intent intent = new Intent("com.obtazo.nemo.tongzhi.model.TONG_ZHI_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", TongZhiEvent.REMAIN_COUNT_CHANGED);
		intent.putExtra("com.obtazo.nemo.tongzhi.model.TONG_ZHI_EVENT.REMAIN_COUNT", count);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Carries only the DIRTY code, with no count, unlike the remain-count event on the same
	 * action.
	 */
	public void broadcastTongZhiDirty() {
		Intent intent = new Intent("com.obtazo.nemo.tongzhi.model.TONG_ZHI_EVENT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", TongZhiEvent.DIRTY);
		context.sendBroadcast(intent);
	}
}
