/*
 * Server-side article metadata, usually built from a ForumArticleDto. Defaults are filled in when
 * the DTO lacks a board title, board category or creator thumbnail. Every field is final except
 * lastReply, which the DTO constructor assigns after chaining to the field-wise constructor.
 * Equality and hashing cover the id, author, times, deletion state and counts, but not board data,
 * thumbnail, top flag or last reply.
 */
package com.obtazo.nemo.forum.model.article;

import android.text.TextUtils;

import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumArticleDeleteReason;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumArticleReplyDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.io.Serializable;
import java.util.Date;

public class ArticleInfo implements Serializable {

	private static final long serialVersionUID = 3738526699394084757L;
	private final String articleId;
	private final String creatorUid;
	private final String creatorNickname;
	private final Date createTime;
	private final Date lastUpdateTime;
	private final boolean deleted;
	private final String deletedReason;
	private final int replyCount;
	private final long likeCount;
	private final String boardId;
	private final BoardCategory boardCategory;
	private final String boardTitle;
	private final ThumbnailUrl creatorThumbnailUrl;
	private final boolean top;
	/**
	 * Not final because the DTO constructor sets it after this(...) returns. The package-private
	 * constructor leaves it null, and equals, hashCode and toString skip it.
	 */
	private ForumArticleReplyDto lastReply;
	
	/**
	 * When the DTO has no thumbnail, one is built from the public URL of the creator's icon key
	 * path, with the other ThumbnailUrl arguments null.
	 */
	private static ThumbnailUrl resolveCreatorThumbnailUrl(String uid, ThumbnailUrl url) {
		if(url == null) {
			RemoteKeyPath remoteKeyPath = Account.createIconRemoteKeyPath(uid);
			url = new ThumbnailUrl(remoteKeyPath.toPublicUrl(), null, null, null);
		}
		return url;
	}
	
	public ArticleInfo(ForumArticleDto forumArticleDto) {
		// Times become Date via new Date(long), as epoch milliseconds. A null or empty board title
		// becomes "none", and an empty category becomes BoardCategory.UNKNOWN instead of being
		// parsed.
		this(forumArticleDto.getId(), forumArticleDto.getCreatorUid(), forumArticleDto.getNickname(), new Date(forumArticleDto.getCreateTime()), new Date(forumArticleDto.getLastUpdateTime()), forumArticleDto.isDeleted(), forumArticleDto.getDeletedReason(), forumArticleDto.getReplyCount(), forumArticleDto.getLikeCount(), forumArticleDto.getBoardId(),
				TextUtils.isEmpty(forumArticleDto.getBoardTitle()) ? "none" : forumArticleDto.getBoardTitle(),
						TextUtils.isEmpty(forumArticleDto.getBoardCategory()) ? BoardCategory.UNKNOWN : BoardCategory.parse(forumArticleDto.getBoardCategory()),
								resolveCreatorThumbnailUrl(forumArticleDto.getCreatorUid(), forumArticleDto.getCreatorThumbnailUrl()),
								forumArticleDto.isTop());
		this.lastReply = forumArticleDto.getLastReply();
	}
	
	/**
	 * Field-wise constructor that stores the Date objects it is given.
	 */
	ArticleInfo(String articleId, String creatorUid, String creatorNickname, Date createTime, Date lastUpdateTime, boolean deleted, String deletedReason, int replyCount, long likeCount, String boardId, String boardTitle, BoardCategory boardCategory, ThumbnailUrl creatorThumbnailUrl, boolean top) {
		super();
		this.articleId = articleId;
		this.creatorUid = creatorUid;
		this.creatorNickname = creatorNickname;
		this.createTime = createTime;
		this.lastUpdateTime = lastUpdateTime;
		this.deleted = deleted;
		this.deletedReason = deletedReason;
		this.replyCount = replyCount;
		this.likeCount = likeCount;
		this.boardId = boardId;
		this.boardCategory = boardCategory;
		this.boardTitle = boardTitle;
		this.creatorThumbnailUrl = creatorThumbnailUrl;
		this.top = top;
	}

	
	public ForumArticleDeleteReason getDeletedReason() {
		// The raw reason string is parsed on every call; what an unrecognised string gives depends
		// on ForumArticleDeleteReason.tryParse.
		return ForumArticleDeleteReason.tryParse(deletedReason);
	}

	/**
	 * The newest reply the server sent with the article, or null.
	 */
	public ForumArticleReplyDto getLastReply() {
		return lastReply;
	}

	public String getArticleId() {
		return articleId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getCreatorNickname() {
		return creatorNickname;
	}

	public String getCreatorUid() {
		return creatorUid;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public int getReplyCount() {
		return replyCount;
	}
	
	/**
	 * Package-private; Article.isDeleted ORs this with its local deleted flag.
	 */
	boolean isDeleted() {
		return deleted;
	}
	
	public boolean isTop() {
		return top;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ArticleInfo that = (ArticleInfo) o;

		// Article.equals relies on this check. Because counts take part, a refreshed reply or like
		// count makes two otherwise-equal Articles unequal.
		if (deleted != that.deleted)
			return false;
		if (replyCount != that.replyCount)
			return false;
		if (likeCount != that.likeCount)
			return false;
		if (articleId != null ? !articleId.equals(that.articleId)
				: that.articleId != null)
			return false;
		if (createTime != null ? !createTime.equals(that.createTime)
				: that.createTime != null)
			return false;
		if (creatorNickname != null ? !creatorNickname
				.equals(that.creatorNickname) : that.creatorNickname != null)
			return false;
		if (creatorUid != null ? !creatorUid.equals(that.creatorUid)
				: that.creatorUid != null)
			return false;
		if (deletedReason != null ? !deletedReason.equals(that.deletedReason)
				: that.deletedReason != null)
			return false;
		if (lastUpdateTime != null ? !lastUpdateTime.equals(that.lastUpdateTime)
				: that.lastUpdateTime != null)
			return false;

		return true;
	}

	@Override
	public String toString() {
		return "ArticleInfo{" + "articleId='" + articleId + '\''
				+ ", creatorUid='" + creatorUid + '\'' + ", creatorNickname='"
				+ creatorNickname + '\'' + ", createTime=" + createTime
				+ ", lastUpdateTime=" + lastUpdateTime + ", deletedReason='"
				+ deletedReason + '\'' + ", replyCount=" + replyCount + 
				", likeCount=" + likeCount + 
				", deleted=" + deleted + 
				'}';
	}

	@Override
	public int hashCode() {
		int result;
		result = (articleId != null ? articleId.hashCode() : 0);
		result = 31 * result + (creatorUid != null ? creatorUid.hashCode() : 0);
		result = 31 * result
				+ (creatorNickname != null ? creatorNickname.hashCode() : 0);
		result = 31 * result + (createTime != null ? createTime.hashCode() : 0);
		result = 31 * result
				+ (lastUpdateTime != null ? lastUpdateTime.hashCode() : 0);
		result = 31 * result
				+ (deletedReason != null ? deletedReason.hashCode() : 0);
		result = 31 * result + replyCount;
		// Folds the 64-bit count into an int by XOR-ing its high and low halves.
		result = 31 * result + (int) (likeCount ^ (likeCount >>> 32));
		result = 31 * result + (deleted ? 1 : 0);
		return result;
	}
	
	
	public long getLikeCount() {
		return likeCount;
	}
	
	public String getBoardId() {
		return boardId;
	}
	
	public BoardCategory getBoardCategory() {
		return boardCategory;
	}
	
	public String getBoardTitle() {
		return boardTitle;
	}


	public ThumbnailUrl getCreatorThumbnailUrl() {
		return creatorThumbnailUrl;
	}
}
