/*
 * An immutable forum article for display, built from server data in ArticleInfo plus a body and
 * client-side overlays: a local deleted flag, the reported flag, a local like, a reply-count
 * delta, a viewed flag, a top state and a like-count override. Getters merge these overlays with
 * the server values instead of changing ArticleInfo. Each with* method copies every field and
 * replaces only one, so local changes stack up across copies and no instance is ever modified.
 * Equality and hashing use only articleInfo, so copies that differ only in overlays compare equal.
 */
package com.obtazo.nemo.forum.model.article;

import android.text.format.DateUtils;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountThumbnail;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Article implements ArticleViewModel, Serializable {

	private static final long serialVersionUID = -9166542841286724881L;
	private final ArticleInfo articleInfo;
	private final IArticleBody articleBody;
	private final boolean deleted;
	private final boolean reported;
	/**
	 * Set true only by withLocalLiked, and isLiked reads only this flag and never server data;
	 * nothing shown here sets it back to false.
	 */
	private final boolean localLiked; 
	/**
	 * Added to the server reply count in getReplyCount. For example, a server count of 5 with two
	 * withReplyCountDiff(1) calls reports 7.
	 */
	private final long replyCountDiff;
	private final boolean hasViewed;
	private final TopState topState;
	/**
	 * Null means no local override, so getLikeCount falls back to the server count.
	 */
	private final Long likeCount;
	
	/**
	 * Full constructor that every with* copy goes through; it is package-private, so outside code
	 * starts from the three-argument form.
	 */
	Article(ArticleInfo articleInfo, IArticleBody articleBody, boolean deleted, boolean reported, boolean localLiked, long replyCountDiff, boolean hasViewed, TopState topState, Long likeCount) {
		super();
		this.articleInfo = articleInfo;
		this.articleBody = articleBody;
		this.deleted = deleted;
		this.reported = reported;
		this.localLiked = localLiked;
		this.replyCountDiff = replyCountDiff;
		this.hasViewed = hasViewed;
		this.topState = topState;
		this.likeCount = likeCount;
	}

	/**
	 * Starts with no overlays: not locally deleted, not liked, delta 0, not viewed, TopState.NONE
	 * and no like override.
	 */
	public Article(ArticleInfo articleInfo, IArticleBody articleBody, boolean reported) {
		this(articleInfo, articleBody, false, reported, false, 0, false, TopState.NONE, null);
	}

	@Override
	public IArticleBody getArticleBody() {
		return articleBody;
	}
	
	public ArticleInfo getArticleInfo() {
		return articleInfo;
	}

	@Override
	public boolean isReported() {
		return reported;
	}
	
	@Override
	public boolean isDeleted() {
		// Deleted if it was removed locally or the server marks it deleted.
		return deleted || articleInfo.isDeleted();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Article article = (Article) o;

		// Identity comes only from articleInfo. The overlays are ignored here and in hashCode,
		// which keeps the two consistent.
		if (articleInfo != null ? !articleInfo.equals(article.articleInfo) : article.articleInfo != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return articleInfo != null ? articleInfo.hashCode() : 0;
	}
	
	@Override
	public String getArticleId() {
		return articleInfo.getArticleId();
	}

	@Override
	public boolean isUnknown() {
		return articleBody instanceof UnknownArticle;
	}
	
	@Override
	public String getCreatorUid() {
		return articleInfo.getCreatorUid();
	}
	
	@Override
	public String getCreatorIconSmallUrl() {
		return Account.resolveIconUrl(new AccountThumbnail(articleInfo.getCreatorUid(), articleInfo.getCreatorThumbnailUrl()), NemoManagers.pref);
	}

	@Override
	public String getTitle() {
		return articleBody.getTitle();
	}

	@Override
	public boolean isLiked() {
		return this.localLiked;
	}
	
	@Override
	public boolean hasNewReply(long localLastUpdateTime) {
		// A new reply needs a server update newer than the caller's millisecond timestamp and an
		// article not yet viewed. Once withHasViewed is applied, this is false whatever the times
		// are.
		return articleInfo.getLastUpdateTime().getTime() > localLastUpdateTime && !hasViewed;
	}
	
	@Override
	public long getReplyCount() {
		return articleInfo.getReplyCount() + replyCountDiff;
	}
	
	@Override
	public long getLikeCount() {
		// For example, an override of 12 wins over a server count of 10; with a null override, 10
		// is returned.
		return likeCount != null ? likeCount : articleInfo.getLikeCount();
	}
	
	@Override
	public String getRelativeCreateTime() {
		// Formats the creation time relative to the device clock now, with abbreviated units and a
		// minimum resolution of 0 ms.
		return DateUtils.getRelativeTimeSpanString(articleInfo.getCreateTime().getTime(), new Date().getTime(), 0, DateUtils.FORMAT_ABBREV_ALL).toString();
	}
	
	@Override
	public String getBoardTitle() {
		return articleInfo.getBoardTitle();
	}
	
	@Override
	public String getBoardId() {
		return articleInfo.getBoardId();
	}

	@Override
	public BoardCategory getBoardCategory() {
		return articleInfo.getBoardCategory();
	}

	@Override
	public List<ThumbnailUrl> resolveThumbnailUrls() {
		// Only NormalArticle bodies have thumbnails; any other body returns a new empty list.
		return articleBody instanceof NormalArticle ? ((NormalArticle)articleBody).resolveThumbnailUrls() : new ArrayList<ThumbnailUrl>(); 
	}

	@Override
	public boolean isExcluded() {
		return topState == TopState.EXCLUDE;
	}

	@Override
	public boolean isShowAsTop() {
		return topState == TopState.SHOW_AS_TOP;
	}
	
	public Article withReported() {
		return new Article(articleInfo, getArticleBody(), deleted, true, localLiked, replyCountDiff, hasViewed, topState, likeCount);
	}
	
	public Article withLocalLiked() {
		return new Article(articleInfo, getArticleBody(), deleted, reported, true, replyCountDiff, hasViewed, topState, likeCount);
	}
	
	public Article withReplyCountDiff(int replyCount) {
		// Adds to the existing delta rather than replacing it, so calls accumulate.
		return new Article(articleInfo, getArticleBody(), deleted, reported, localLiked, replyCountDiff + replyCount, hasViewed, topState, likeCount);
	}
	
	public Article withDeleted() {
		return new Article(articleInfo, getArticleBody(), true, reported, localLiked, replyCountDiff, hasViewed, topState, likeCount);
	}

	@Override
	public List<ArticleReply> getRecentReplies() {
		// Returns at most one reply: the server's last reply decoded through ForumMapper. Without
		// one, the list is empty.
		return articleInfo.getLastReply() == null ? Collections.<ArticleReply>emptyList()
				: Collections.singletonList(ForumMapper.getInstance().decodeArticleReply(articleInfo.getLastReply()));
	}

	public TopState getTopState() {
		return topState;
	}
	
	public Article withHasViewed() {
		return new Article(articleInfo, getArticleBody(), deleted, reported, localLiked, replyCountDiff, true, topState, likeCount);
	}
	
	public Article withTopState(TopState newTopState) {
		return new Article(articleInfo, articleBody, deleted, reported, localLiked, replyCountDiff, hasViewed, newTopState, likeCount);
	}

	public Article withBody(IArticleBody newBody) {
		return new Article(articleInfo, newBody, deleted, reported, localLiked, replyCountDiff, hasViewed, topState, likeCount);
	}
	
	public Article withForumArticleDto(ForumArticleDto dto) {
		// Swaps in fresh server data but keeps every overlay, so the reply delta and like override
		// still apply on top of the new counts.
		return new Article(new ArticleInfo(dto), articleBody, deleted, reported, localLiked, replyCountDiff, hasViewed, topState, likeCount);
	}
	
	public Article withLikeCount(Long likeCount) {
		return new Article(articleInfo, articleBody, deleted, reported, localLiked, replyCountDiff, hasViewed, topState, likeCount);
	}

	// updatable for four hours after creation
	public boolean isWithinUpdatableTime() {
		// Measured with the device clock against the server create time, so a create time ahead of
		// the device clock gives a negative difference and still passes.
		return System.currentTimeMillis() - articleInfo.getCreateTime().getTime() <= 14400000L;
	}


}
