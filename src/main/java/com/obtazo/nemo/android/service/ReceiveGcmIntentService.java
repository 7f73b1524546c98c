/*
 * Runs push-message work on the worker thread of an IntentService. Static start methods pack an
 * action name and extras into an explicit intent, and onHandleIntent maps the name back to
 * ReceiveGcmAction and sends it to a handler. The handlers fetch records through the NemoManagers
 * daemons, post bitmap lookups to the main looper, and raise a notification through notifyManager,
 * mostly skipping it when a record cannot be found. The extra keys each start method writes must
 * match the keys its handler reads.
 */
package com.obtazo.nemo.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ArticleReplier;
import com.obtazo.nemo.model.ForumArticleNotFoundException;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.notice.BaseNotice;
import com.obtazo.nemo.notice.ReactivationStickerNotice;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.session.AnswerCall;
import com.obtazo.util.DesignContract;

/**
 * IntentService queues incoming intents and handles them one at a time on a single worker thread,
 * so a handler may block on daemon lookups without stalling the UI.
 */
public class ReceiveGcmIntentService extends IntentService {
	
	/**
	 * non-public, to prevent using by other than helper(
	 * {@link #startPlayingNotification(Context, String)}, etc)
	 */
	enum ReceiveGcmAction {
		/**
		 * Each constant's name() is sent as the intent action, and onHandleIntent turns it back
		 * with valueOf, so every action sent here must be one of these names.
		 */
		RECEIVE_SYSTEM_NOTICE,
		PLAY_NOTIFICATION,
		ANSWER_CALL,
		FORUM_REPLY_DIGEST,
		FORUM_MENTION_DIGEST,
		FOLLOWER_ADDED,
		BOARD_VOTING_SUCCESS;
	}

	private static final Logger logger = Logger.getInstance(ReceiveGcmIntentService.class);
	
	/**
	 * The call goes in under AnswerCall.INTENT_KEY, and the ANSWER_CALL case reads it back as a
	 * Serializable with the same key.
	 */
	public static void startAnswerCall(Context context, AnswerCall answerCall) {
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.ANSWER_CALL.name());
		intent.putExtra(AnswerCall.INTENT_KEY, answerCall);
		context.startService(intent);
	}
	
	/**
	 * The title goes through a Bundle under "title", which is the key the PLAY_NOTIFICATION case
	 * reads.
	 */
	public static void startPlayingNotification(Context context, String title){
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.PLAY_NOTIFICATION.name());
		intent.putExtras(bundle);
		context.startService(intent);
	}
	
	/**
	 * The reply and mention digests both use the ArticleReplier simple class name as the extra
	 * key, which is what handleForumDigestIntent reads.
	 */
	public static void startForumReplyDigest(Context context, ArticleReplier data) {
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.FORUM_REPLY_DIGEST.name());
		intent.putExtra(ArticleReplier.class.getSimpleName(), data);
		context.startService(intent);
	}
	
	public static void startFollowerAdded(Context context, String followerUid, String followerNickname) {
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.FOLLOWER_ADDED.name());
		intent.putExtra("followerUid", followerUid);
		intent.putExtra("followerNickname", followerNickname);
		context.startService(intent);
	}
	
	public static void startBoardVotingSuccess(Context context, String creatorUid, String creatorNickname, String forumBoardId, String forumBoardTitle) {
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.BOARD_VOTING_SUCCESS.name());
		intent.putExtra("creatorUid", creatorUid);
		intent.putExtra("creatorNickname", creatorNickname);
		intent.putExtra("forumBoardId", forumBoardId);
		intent.putExtra("forumBoardTitle", forumBoardTitle);
		context.startService(intent);
	}
	
	public static void startForumMentionDigest(Context context, ArticleReplier data) {
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.FORUM_MENTION_DIGEST.name());
		intent.putExtra(ArticleReplier.class.getSimpleName(), data);
		context.startService(intent);
	}
	
	public static void startReceivingSystemNotice(Context context, String systemNoticeId){
		Bundle bundle = new Bundle();
		bundle.putString("systemNoticeId", systemNoticeId);
		Intent intent = new Intent(context, ReceiveGcmIntentService.class);
		intent.setAction(ReceiveGcmAction.RECEIVE_SYSTEM_NOTICE.name());
		intent.putExtras(bundle);
		context.startService(intent);
	}
	
	/**
	 * IntentService needs a worker-thread name passed to super, and the no-argument constructor
	 * lets the system create the service.
	 */
	public ReceiveGcmIntentService(){
		super("ReceiveGcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String actionName = intent.getAction();
		
		// valueOf throws IllegalArgumentException for a name outside ReceiveGcmAction, so only
		// intents built by the start methods are expected here.
		ReceiveGcmAction action = ReceiveGcmAction.valueOf(actionName);
		DesignContract.preCondition(action != null);
		
		switch (action) {
		case RECEIVE_SYSTEM_NOTICE:
			handleReceiveSystemNotice(intent);
			break;
		case PLAY_NOTIFICATION:
			String title = intent.getStringExtra("title");
			NemoManagers.notifyManager.notifyGeneral(title);
			break;
		// Both digest cases share one handler, which picks the notification type from the action
		// it is given.
		case FORUM_REPLY_DIGEST:
			handleForumDigestIntent(intent, action);
			break;
		case FORUM_MENTION_DIGEST:
			handleForumDigestIntent(intent, action);
			break;
		case FOLLOWER_ADDED:
			handleFollowerAdded(intent);
			break;
		case BOARD_VOTING_SUCCESS:
			handleBoardVotingSuccess(intent);
			break;
		case ANSWER_CALL:
			AnswerCall answerCall = (AnswerCall) intent.getSerializableExtra(AnswerCall.INTENT_KEY);
			// The answer-call screen opens only when the voip daemon accepts the call; otherwise
			// nothing more happens for this intent.
			if (NemoManagers.voipDaemon.tryAnswerCall(answerCall)) {
				NemoManagers.voipDaemon.startAnswerCallActivity(this, answerCall);
			}
			break;
		default:
			break;
		}
	}

	private void handleBoardVotingSuccess(Intent intent) {
		String creatorUid = intent.getStringExtra("creatorUid");
		String creatorNickname = intent.getStringExtra("creatorNickname");
		String forumBoardId = intent.getStringExtra("forumBoardId");
		
		// board stays null when the lookup throws, so a failed lookup and a missing board both end
		// without a notification.
		ForumBoardDto board = null;
		try {
			board = NemoManagers.forumDaemon.findForumBoardById(forumBoardId);
		} catch (AsyncException e) {
			logger.warn("fail to find board for board voting success gcm");
		}
		if (board != null) {
			NemoManagers.notifyManager.notifyBoardVotingSuccess(creatorUid, creatorNickname, board);
		}
	}

	private void handleReceiveSystemNotice(Intent intent) {
		final String systemNoticeId = intent.getStringExtra("systemNoticeId");
		// 获取不成功的话, 就不显示状态栏消息
		try {
			BaseNotice baseNotice = NemoManagers.noticeManager.importSystemNoticeById(systemNoticeId);
			// A ReactivationStickerNotice gets its own notification plus an analytics event, any
			// other non-null notice gets a general one with its display title, and a null result
			// shows nothing.
			if (baseNotice instanceof ReactivationStickerNotice) {
				NemoManagers.notifyManager.notifyReactivationStickerNotice(baseNotice.getDisplayTitle(this), (ReactivationStickerNotice) baseNotice);
				AnalyticsServices.getInstance().receiveReactivationStickerNotification();
			} else if (baseNotice != null) {
				NemoManagers.notifyManager.notifyGeneral(baseNotice.getDisplayTitle(this));
			}
		} catch (AsyncException e) {
			logger.warn("fail to call noticeManager.importSystemNoticeById:" + systemNoticeId);
		}
	}

	private void handleFollowerAdded(Intent intent) {
		final String followerUid = intent.getStringExtra("followerUid");
		final String followerNickname = intent.getStringExtra("followerNickname");
		
		// The avatar lookup and the notification run later on the main looper, not on this worker
		// thread, and this method returns without waiting for them.
		Handler h = new Handler(getMainLooper());
		h.post(() -> {
			// mapError maps any Exception from the avatar lookup to null, so consume is meant to
			// get a null bitmap in place of the failure.
			NemoManagers.accountDaemon.findAvatarSmallBitmap(followerUid)
			.mapError(Exception.class, e -> null)
			.consume((bitmap) -> {
				NemoManagers.notifyManager.notifyFollowerAdded(followerUid, followerNickname, bitmap);
			});
		});
	}

	/**
	 * Both the article and its board are needed. If either is null, the method ends without a
	 * notification, and either lookup exception is logged with the replier data.
	 */
	private void handleForumDigestIntent(Intent intent, ReceiveGcmAction aciton) {
		ArticleReplier data = (ArticleReplier) intent.getSerializableExtra(ArticleReplier.class.getSimpleName());
		
		try {
			Article article = NemoManagers.forumDaemon.findArticleById(data.getBoardId(), data.getArticleId());
			if(article != null) {
				final ForumBoardDto board = NemoManagers.forumDaemon.findForumBoardById(data.getBoardId());
				if (board != null) {
					// The icon fetch and notification are posted to the main looper; board and
					// article are captured by the lambdas.
					Handler h = new Handler(getMainLooper());
					h.post(() -> {
						NemoManagers.forumDaemon.findIconBitmap(board.getIcon())
						.consume( bitmap -> {
							// The dirty broadcast goes out before either notification, once the
							// board icon bitmap arrives.
							NemoManagers.broadcastService.broadcastTongZhiDirty();
							if (aciton == ReceiveGcmAction.FORUM_MENTION_DIGEST) {
								NemoManagers.notifyManager.notifyForumMentionDigest(data.getReplierNickname(), bitmap, board, article);
							} else if (aciton == ReceiveGcmAction.FORUM_REPLY_DIGEST) {
								NemoManagers.notifyManager.notifyForumReplyDigest(data.getReplierNickname(), bitmap, board, article);
							}
						});
					});
				}
			}
		} catch (AsyncException | ForumArticleNotFoundException e) {
			logger.warn("fail to find article for notification:" + data);
		}
	}
}
