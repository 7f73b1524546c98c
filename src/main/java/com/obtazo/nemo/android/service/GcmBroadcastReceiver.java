package com.obtazo.nemo.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.forum.model.article.ArticleReplier;
import com.obtazo.nemo.voip.session.AnswerCall;

/**
 * The push receiver (C2DM/GCM RECEIVE broadcast). A push names its kind in the "type" extra, a
 * ReceiveGcmAction name or RETRIVE_OFFLINE_MESSAGE, and carries the fields of that kind as string
 * extras named as in the start helpers; each kind is handed on to its ReceiveGcmIntentService start
 * helper, the offline-message hint to ChattingAndroidService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = String.valueOf(intent.getStringExtra("type"));
		switch (type) {
		case "ANSWER_CALL":
			ReceiveGcmIntentService.startAnswerCall(context, new AnswerCall(intent.getStringExtra("dialId"),
					intent.getStringExtra("dialerUid"), intent.getStringExtra("receiverUid"),
					intent.getStringExtra("ipAddressWithPort"), Long.parseLong(intent.getStringExtra("serverTime"))));
			break;
		case "PLAY_NOTIFICATION":
			ReceiveGcmIntentService.startPlayingNotification(context, intent.getStringExtra("title"));
			break;
		case "FORUM_REPLY_DIGEST":
		case "FORUM_MENTION_DIGEST":
			ArticleReplier replier = new ArticleReplier(intent.getStringExtra("replierNickname"),
					intent.getStringExtra("boardId"), intent.getStringExtra("articleId"));
			if (type.equals("FORUM_REPLY_DIGEST")) {
				ReceiveGcmIntentService.startForumReplyDigest(context, replier);
			} else {
				ReceiveGcmIntentService.startForumMentionDigest(context, replier);
			}
			break;
		case "FOLLOWER_ADDED":
			ReceiveGcmIntentService.startFollowerAdded(context, intent.getStringExtra("followerUid"),
					intent.getStringExtra("followerNickname"));
			break;
		case "BOARD_VOTING_SUCCESS":
			ReceiveGcmIntentService.startBoardVotingSuccess(context, intent.getStringExtra("creatorUid"),
					intent.getStringExtra("creatorNickname"), intent.getStringExtra("forumBoardId"),
					intent.getStringExtra("forumBoardTitle"));
			break;
		case "RECEIVE_SYSTEM_NOTICE":
			ReceiveGcmIntentService.startReceivingSystemNotice(context, intent.getStringExtra("systemNoticeId"));
			break;
		case "RETRIVE_OFFLINE_MESSAGE":
			context.startService(new Intent(context, ChattingAndroidService.class)
					.setAction(ChattingAndroidService.ACTION_RETRIVE_OFFLINE_MESSAGE));
			break;
		default:
			break;
		}
	}
}
