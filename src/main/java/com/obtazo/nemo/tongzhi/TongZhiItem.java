/*
 * Adapts one notification for display. The DTO supplies the read state, id and creation time,
 * while the runtime type of the body decides the avatar account, the text and where a click leads.
 * tryAccountUid feeds both applyIconImage and setGotoProfileOnClickListener, so the icon and its
 * click refer to one account. A click opens a forum article, a board list, the voting info page or
 * a user timeline, and every timeline jump goes through dispatchToTimelineActivity, which logs
 * analytics first. Body types that no branch lists get generic text, no click action and an
 * invisible icon.
 */
package com.obtazo.nemo.tongzhi;

import android.content.Context;
import android.view.View;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.ArticleListActivity;
import com.obtazo.nemo.forum.ArticleReplyListActivity;
import com.obtazo.nemo.forum.voting.AboutBoardVotingActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.tongzhi.ArticleByFriendTongZhiBody;
import com.obtazo.nemo.model.tongzhi.ArticleDeletedTongZhiBody;
import com.obtazo.nemo.model.tongzhi.ArticleLikeTongZhiBody;
import com.obtazo.nemo.model.tongzhi.ArticleMentionTongZhiBody;
import com.obtazo.nemo.model.tongzhi.ArticleReplyTongZhiBody;
import com.obtazo.nemo.model.tongzhi.BecomeFriendTongZhiBody;
import com.obtazo.nemo.model.tongzhi.BoardVotingArticleCreatedTongZhiBody;
import com.obtazo.nemo.model.tongzhi.BoardVotingFailedTongZhiBody;
import com.obtazo.nemo.model.tongzhi.BoardVotingSuccessTongZhiBody;
import com.obtazo.nemo.model.tongzhi.FollowedTongZhiBody;
import com.obtazo.nemo.model.tongzhi.FriendWaitConfirmTongZhiBody;
import com.obtazo.nemo.model.tongzhi.ITongZhiBody;
import com.obtazo.nemo.model.tongzhi.MedalPrimeTongZhiBody;
import com.obtazo.nemo.model.tongzhi.MedalRetroactiveTongZhiBody;
import com.obtazo.nemo.model.tongzhi.SubscribeBroadcasterTongZhiBody;
import com.obtazo.nemo.model.tongzhi.TongZhiDto;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.Resources;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

public class TongZhiItem {

    /**
     * Server record for this notification; this class reads only its read state, id and creation
     * time.
     */
    private final TongZhiDto tongZhiDto;
    /**
     * Typed payload that the three instanceof chains dispatch on. A body class missing from a
     * chain falls to that chain's default: a null uid, the unknown text, or no click action.
     */
    private ITongZhiBody body;

    public TongZhiItem(TongZhiDto tongZhiDto, ITongZhiBody body) {
        this.tongZhiDto = tongZhiDto;
        this.body = body;
    }

    public boolean isMarkedAsRead() {
        return tongZhiDto.isMarkedAsRead();
    }

    public String getTongZhiId() {
        return tongZhiDto.getTongZhiId();
    }

    /**
     * Picks the account whose icon represents the notification. For example, a FollowedTongZhiBody
     * yields the follower uid, so the icon shows the follower and tapping it opens their timeline.
     * Returns null for deleted articles, failed votes, retroactive medals and any unlisted type.
     */
    private String tryAccountUid(ITongZhiBody body) {
        String uid = null;
        if (body instanceof ArticleLikeTongZhiBody) {
            uid = ((ArticleLikeTongZhiBody) body).getLikerUid();
        } else if (body instanceof ArticleReplyTongZhiBody) {
            uid = ((ArticleReplyTongZhiBody) body).getReplierUid();
        } else if (body instanceof ArticleMentionTongZhiBody) {
            uid = ((ArticleMentionTongZhiBody) body).getMentionerUid();
        } else if (body instanceof ArticleByFriendTongZhiBody) {
            uid = ((ArticleByFriendTongZhiBody) body).getAuthorUid();
        } else if (body instanceof ArticleDeletedTongZhiBody) {
            //nothing to do
        } else if (body instanceof FriendWaitConfirmTongZhiBody) {
            uid = ((FriendWaitConfirmTongZhiBody) body).getFriendUid();
        } else if (body instanceof BecomeFriendTongZhiBody) {
            uid = ((BecomeFriendTongZhiBody) body).getFriendUid();
        } else if (body instanceof SubscribeBroadcasterTongZhiBody) {
            uid = ((SubscribeBroadcasterTongZhiBody) body).getBroadcasterUid();
        } else if (body instanceof FollowedTongZhiBody) {
            uid = ((FollowedTongZhiBody) body).getFollowerUid();
        } else if (body instanceof BoardVotingSuccessTongZhiBody) {
            uid = ((BoardVotingSuccessTongZhiBody) body).getCreatorUid();
        } else if (body instanceof BoardVotingFailedTongZhiBody) {
            //nothing to do
        } else if (body instanceof BoardVotingArticleCreatedTongZhiBody) {
            uid = ((BoardVotingArticleCreatedTongZhiBody) body).getAuthorUid();
        } else if (body instanceof MedalPrimeTongZhiBody) {
            uid = ((MedalPrimeTongZhiBody) body).getUid();
        }
        return uid;
    }

    /**
     * Fills one localized format string per body type with a nickname, title digest, board title
     * or count. MedalRetroactiveTongZhiBody gets text here even though it has no icon account.
     * Unknown types fall back to tong_zhi_unknown rather than throwing.
     */
    public String getContent(Context context) {
        final String content;
        if (body instanceof ArticleLikeTongZhiBody) {
            ArticleLikeTongZhiBody articleLikeTongZhiBody = (ArticleLikeTongZhiBody) body;
            // The like, reply, mention and by-friend branches pass the actor's nickname and then
            // the article's title digest as format arguments.
            content = context.getString(R.string.tong_zhi_article_like, articleLikeTongZhiBody.getLikerNickname(),
                    articleLikeTongZhiBody.getTitleDigest());
        } else if (body instanceof ArticleReplyTongZhiBody) {
            ArticleReplyTongZhiBody articleReplyTongZhiBody = (ArticleReplyTongZhiBody) body;
            content = context.getString(R.string.tong_zhi_article_reply, articleReplyTongZhiBody.getReplierNickname(),
                    articleReplyTongZhiBody.getTitleDigest());
        } else if (body instanceof ArticleMentionTongZhiBody) {
            ArticleMentionTongZhiBody articleMentionTongZhiBody = (ArticleMentionTongZhiBody) body;
            content = context.getString(R.string.tong_zhi_article_mention, articleMentionTongZhiBody.getMentionerNickname(),
                    articleMentionTongZhiBody.getTitleDigest());
        } else if (body instanceof ArticleByFriendTongZhiBody) {
            ArticleByFriendTongZhiBody articleByFriendTongZhiBody = (ArticleByFriendTongZhiBody) body;
            content = context.getString(R.string.tong_zhi_article_by_friend, articleByFriendTongZhiBody.getAuthorNickname(),
                    articleByFriendTongZhiBody.getTitleDigest());
        } else if (body instanceof ArticleDeletedTongZhiBody) {
            ArticleDeletedTongZhiBody articleDeletedTongZhiBody = (ArticleDeletedTongZhiBody) body;
            // The delete reason is resolved to a value whose i18NKey is looked up as a string
            // resource, so the reason text is localized like the surrounding message.
            content = context.getString(R.string.tong_zhi_article_deleted, articleDeletedTongZhiBody.getTitleDigest(),
                    Resources.getString(context, articleDeletedTongZhiBody.resolveDeleteReason().i18NKey()));
        } else if (body instanceof FriendWaitConfirmTongZhiBody) {
            FriendWaitConfirmTongZhiBody friendWaitConfirmTongZhiBody = (FriendWaitConfirmTongZhiBody) body;
            content = context.getString(R.string.tong_zhi_friend_wait_confirm, friendWaitConfirmTongZhiBody.getFriendNickname());
        } else if (body instanceof BecomeFriendTongZhiBody) {
            content = context.getString(R.string.confirm_single_invite_friend_messages_content,
                    ((BecomeFriendTongZhiBody) body).getFriendNickname());
        } else if (body instanceof SubscribeBroadcasterTongZhiBody) {
            content = context.getString(R.string.confirm_channel_subscription_title,
                    ((SubscribeBroadcasterTongZhiBody) body).getBroadcasterNickname());
        } else if (body instanceof FollowedTongZhiBody) {
            FollowedTongZhiBody followedTongZhiBody = (FollowedTongZhiBody) body;
            content = context.getString(R.string.tong_zhi_followed, followedTongZhiBody.getFollowerNickname());
        } else if (body instanceof BoardVotingSuccessTongZhiBody) {
            content = context.getString(R.string.tong_zhi_board_voting_success, ((BoardVotingSuccessTongZhiBody) body).getBoardTitle());
        } else if (body instanceof BoardVotingFailedTongZhiBody) {
            content = context.getString(R.string.tong_zhi_board_voting_failed, ((BoardVotingFailedTongZhiBody) body).getBoardTitle());
        } else if (body instanceof BoardVotingArticleCreatedTongZhiBody) {
            content = context.getString(R.string.tong_zhi_board_voting_article_created,
                    ((BoardVotingArticleCreatedTongZhiBody) body).getBoardTitle());
        } else if (body instanceof MedalPrimeTongZhiBody) {
            content = context.getString(R.string.tong_zhi_medal_prime, ((MedalPrimeTongZhiBody) body).getNickname());
        } else if (body instanceof MedalRetroactiveTongZhiBody) {
            // The count is passed as a format argument, so the string resource decides how it is
            // rendered.
            content = context.getString(R.string.tong_zhi_medal_retroactive, ((MedalRetroactiveTongZhiBody) body).getCount());
        } else {
            content = context.getString(R.string.tong_zhi_unknown);
        }
        return content;
    }

    /**
     * Starts the screen that matches the body. The four article bodies and the
     * voting-article-created body open the reply list for their board and article ids, tagged with
     * the tong_zhi source for analytics. The friend, follow, subscribe and prime-medal bodies open
     * that account's timeline. Deleted articles and unlisted types start nothing.
     */
    public void handleClick(Context context) {
        if (body instanceof ArticleLikeTongZhiBody) {
            ArticleLikeTongZhiBody articleLikeBody = (ArticleLikeTongZhiBody) body;
            context.startActivity(new ArticleReplyListActivity.CreateIntent(context, articleLikeBody.getBoardId(), articleLikeBody
                    .getArticleId(), IAnalyticsService.ForumArticleFrom.tong_zhi));
        } else if (body instanceof ArticleReplyTongZhiBody) {
            ArticleReplyTongZhiBody articleReplyBody = (ArticleReplyTongZhiBody) body;
            context.startActivity(new ArticleReplyListActivity.CreateIntent(context, articleReplyBody.getBoardId(), articleReplyBody
                    .getArticleId(), IAnalyticsService.ForumArticleFrom.tong_zhi));
        } else if (body instanceof ArticleMentionTongZhiBody) {
            ArticleMentionTongZhiBody articleMentionBody = (ArticleMentionTongZhiBody) body;
            context.startActivity(new ArticleReplyListActivity.CreateIntent(context, articleMentionBody.getBoardId(),
                    articleMentionBody.getArticleId(), IAnalyticsService.ForumArticleFrom.tong_zhi));
        } else if (body instanceof ArticleByFriendTongZhiBody) {
            ArticleByFriendTongZhiBody articleByFriendBody = (ArticleByFriendTongZhiBody) body;
            context.startActivity(new ArticleReplyListActivity.CreateIntent(context, articleByFriendBody.getBoardId(),
                    articleByFriendBody.getArticleId(), IAnalyticsService.ForumArticleFrom.tong_zhi));
        } else if (body instanceof ArticleDeletedTongZhiBody) {
            //nothing to do
        } else if (body instanceof FriendWaitConfirmTongZhiBody) {
            // The uid here comes from the same getter that tryAccountUid uses for this body type,
            // so a click on the row and a click on the icon reach the same timeline.
            dispatchToTimelineActivity(context, ((FriendWaitConfirmTongZhiBody) body).getFriendUid());
        } else if (body instanceof BecomeFriendTongZhiBody) {
            dispatchToTimelineActivity(context, ((BecomeFriendTongZhiBody) body).getFriendUid());
        } else if (body instanceof SubscribeBroadcasterTongZhiBody) {
            dispatchToTimelineActivity(context, ((SubscribeBroadcasterTongZhiBody) body).getBroadcasterUid());
        } else if (body instanceof FollowedTongZhiBody) {
            dispatchToTimelineActivity(context, ((FollowedTongZhiBody) body).getFollowerUid());
        } else if (body instanceof BoardVotingSuccessTongZhiBody) {
            // Only the board id is available here, so the board is fetched asynchronously before
            // its article list opens.
            dispatchToArticleListActivity(context, ((BoardVotingSuccessTongZhiBody) body).getBoardId());
        } else if (body instanceof BoardVotingFailedTongZhiBody) {
            // Opens the general voting info page, which needs no id from the body.
            context.startActivity(new AboutBoardVotingActivity.CreateIntent(context));
        } else if (body instanceof BoardVotingArticleCreatedTongZhiBody) {
            BoardVotingArticleCreatedTongZhiBody boardVotingArticleCreatedTongZhiBody = (BoardVotingArticleCreatedTongZhiBody) body;
            context.startActivity(new ArticleReplyListActivity.CreateIntent(context, boardVotingArticleCreatedTongZhiBody.getBoardId(),
                    boardVotingArticleCreatedTongZhiBody.getArticleId(), IAnalyticsService.ForumArticleFrom.tong_zhi));
        } else if (body instanceof MedalPrimeTongZhiBody) {
            dispatchToTimelineActivity(context, ((MedalPrimeTongZhiBody) body).getUid());
        } else if (body instanceof MedalRetroactiveTongZhiBody) {
            // Uses the uid stored in preferences rather than a uid from the body, so this opens
            // the user's own timeline.
            dispatchToTimelineActivity(context, NemoManagers.pref.getUid());
        }
    }

    private void dispatchToArticleListActivity(final Context context, String boardId) {
        // Nothing starts until the future delivers a board; the callback holds the context until
        // then, which is why the context parameter is final.
        NemoManagers.forumDaemon.findForumBoardByIdAsync(boardId).consume(new Consumer<ForumBoardDto>() {

            @Override
            public void run(ForumBoardDto board) {
                context.startActivity(new ArticleListActivity.CreateIntent(context, board, IAnalyticsService.ForumBoardFrom.tong_zhi));
            }
        });
    }

    private void dispatchToTimelineActivity(Context context, String uid) {
        // Logs the timeline entry with the tong_zhi source before starting the activity, so each
        // timeline jump from this class is counted once.
        AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.tong_zhi);
        context.startActivity(TimelineActivity.createIntent(context, uid));
    }

    public void setGotoProfileOnClickListener(final Context context, CircleNetworkImageView imgTongZhiIcon) {
        // The uid is resolved once, when the listener is set, and not at click time, so it matches
        // the account that applyIconImage shows.
        String accountUid = tryAccountUid(body);
        imgTongZhiIcon.setOnClickListener((v) -> {
            dispatchToTimelineActivity(context, accountUid);
        });
    }

    public long getCreateTime() {
        return tongZhiDto.getCreateTime();
    }

    public void applyIconImage(CircleNetworkImageView imgTongZhiIcon) {
        // INVISIBLE rather than GONE keeps the icon's layout space, so rows with and without an
        // avatar stay aligned.
        String accountUid = tryAccountUid(body);
        if (accountUid == null) {
            imgTongZhiIcon.setVisibility(View.INVISIBLE);
        } else {
            imgTongZhiIcon.setVisibility(View.VISIBLE);
            // The icon URL is derived from the uid's remote key path and loaded through the shared
            // image loader.
            String url = Account.createIconRemoteKeyPath(accountUid).toPublicUrl();
            imgTongZhiIcon.setImageUrl(url, NemoManagers.imageLoader);
        }
    }

}
