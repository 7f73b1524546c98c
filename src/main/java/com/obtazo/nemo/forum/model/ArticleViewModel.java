/*
 * Read-only view of one forum article as list rows consume it. It covers state flags, reply and
 * like counts, creator and board identity, the typed body and recent replies. Row holders cast
 * getArticleBody to the concrete body type they expect.
 */
package com.obtazo.nemo.forum.model;

import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.List;

public interface ArticleViewModel {
    boolean isDeleted();

    boolean isExcluded();

    boolean isShowAsTop();

    boolean isUnknown();

    boolean isReported();

    boolean isLiked();

    long getReplyCount();

    long getLikeCount();

    String getCreatorUid();

    String getCreatorIconSmallUrl();

    String getArticleId();

    BoardCategory getBoardCategory();

    String getBoardId();

    List<ThumbnailUrl> resolveThumbnailUrls();

    IArticleBody getArticleBody();

    String getTitle();

    String getRelativeCreateTime();

    String getBoardTitle();

    /**
     * The newest replies shown under the article, newest first; never null.
     */
    List<ArticleReply> getRecentReplies();

    /**
     * Takes the board's last local update time that holders pass in when binding a row.
     */
    boolean hasNewReply(long lastUpdateForBoard);
}
