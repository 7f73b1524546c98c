package com.obtazo.nemo.model.tongzhi;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonSubTypes.Type;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

/**
 * Body of a notification ("tong zhi"). The JSON names its type by the simple class name in "@type".
 */
@JsonTypeInfo(use = Id.NAME)
@JsonSubTypes({ @Type(ArticleByFriendTongZhiBody.class), @Type(ArticleDeletedTongZhiBody.class),
        @Type(ArticleLikeTongZhiBody.class), @Type(ArticleMentionTongZhiBody.class), @Type(ArticleReplyTongZhiBody.class),
        @Type(BecomeFriendTongZhiBody.class), @Type(BoardVotingArticleCreatedTongZhiBody.class),
        @Type(BoardVotingFailedTongZhiBody.class), @Type(BoardVotingSuccessTongZhiBody.class), @Type(FollowedTongZhiBody.class),
        @Type(FriendWaitConfirmTongZhiBody.class), @Type(MedalPrimeTongZhiBody.class), @Type(MedalRetroactiveTongZhiBody.class),
        @Type(SubscribeBroadcasterTongZhiBody.class) })
public interface ITongZhiBody extends Serializable {
}
