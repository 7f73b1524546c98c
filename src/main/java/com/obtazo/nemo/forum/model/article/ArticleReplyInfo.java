/*
 * Server metadata for one reply, built from a ForumArticleReplyDto. The constructor copies the
 * fields, turns the create time into a Date, builds a thumbnail from the creator's icon path when
 * none is given and converts mention DTOs into Mention objects. Identity is the server id alone.
 * withDeleted is the only transform: it copies everything but the deletion state and reason.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.forum.ForumArticleDeleteReason;
import com.obtazo.nemo.model.forum.ForumArticleReplyDto;
import com.obtazo.nemo.model.forum.ForumMentionDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleReplyInfo implements Serializable {

	private static final long serialVersionUID = 6086694904604415400L;
	private final String id;
	private final String creatorUid;
	private final String creatorNickname;
	private final Date createTime;
	private final String localId;
	private final boolean deleted;
	private final String deletedReason;
	private final ThumbnailUrl creatorThumbnailUrl;
	/**
	 * Not final, but set only in the constructor. withDeleted passes the same list to the copy and
	 * getMentions returns it directly, so any changes made through either are seen by every copy.
	 */
	private List<Mention> mentions;
	
	
	/**
	 * Copies the DTO mentions in order into a new list, so an empty DTO list gives an empty list.
	 * Iterating a null list would throw NullPointerException, so the DTO must supply a list.
	 */
	private static List<Mention> resolveMentions(ForumArticleReplyDto articleReplyDto) {
		List<ForumMentionDto> mentionDtos = articleReplyDto.getMentions();
		List<Mention> mentions = new ArrayList<Mention>();
		for (ForumMentionDto mentionDto : mentionDtos) {
			mentions.add(new Mention(mentionDto.getUid(), mentionDto.getName()));
		}
		return mentions;
	}

	/**
	 * The same fallback as ArticleInfo: without a thumbnail, one is built from the public URL of
	 * the creator's icon key path.
	 */
	private static ThumbnailUrl resolveCreatorThumbnailUrl(String uid, ThumbnailUrl url) {
		if(url == null) {
			RemoteKeyPath remoteKeyPath = Account.createIconRemoteKeyPath(uid);
			url = new ThumbnailUrl(remoteKeyPath.toPublicUrl(), null, null, null);
		}
		return url;
	}

	public ArticleReplyInfo(ForumArticleReplyDto articleReplyDto) {
		// The create time is read as epoch milliseconds into a new Date. The thumbnail and
		// mentions are resolved before chaining, because the fields are final.
		this(articleReplyDto.getId(), articleReplyDto.getCreatorUid(), articleReplyDto.getNickname(), new Date(articleReplyDto.getCreateTime()), articleReplyDto.getLocalId(), articleReplyDto.isDeleted(), articleReplyDto.getDeletedReason(), resolveCreatorThumbnailUrl(articleReplyDto.getCreatorUid(), articleReplyDto.getCreatorThumbnailUrl()), resolveMentions(articleReplyDto));
	}

	public ArticleReplyInfo(String id, String creatorUid, String creatorNickname, Date createTime, String localId, boolean deleted, String deletedReason, ThumbnailUrl creatorThumbnailUrl, List<Mention> mentions) {
		super();
		this.id = id;
		this.creatorUid = creatorUid;
		this.creatorNickname = creatorNickname;
		this.createTime = createTime;
		this.localId = localId;
		this.deleted = deleted;
		this.deletedReason = deletedReason;
		this.creatorThumbnailUrl = creatorThumbnailUrl;
		this.mentions = mentions;
	}

	/**
	 * @return parsed deletedReason
	 */
	public ForumArticleDeleteReason getDeletedReason() {
		return ForumArticleDeleteReason.tryParse(deletedReason);
	}
	

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ArticleReplyInfo that = (ArticleReplyInfo) o;

		// Only the id is compared, so two replies that both have a null id, such as ones not yet
		// saved on the server, count as equal.
		if (id != null ? !id.equals(that.id): that.id != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "ArticleReplyInfo{" + "creatorUid='" + creatorUid + '\''
				+ ", creatorNickname='" + creatorNickname + '\''
				+ ", createTime=" + createTime + ", localId='" + localId
				+ '\'' + ", id='" + id + '\'' + ", deleted=" + deleted
				+ ", deletedReason='" + deletedReason + '\'' + '}';
	}

	public boolean isDeleted() {
		return deleted;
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

	public String getId() {
		return id;
	}

	public String getLocalId() {
		return localId;
	}

	/**
	 * @return an ArticleReplyInfo with specified deleted and deletedReason
	 * @throws IllegalArgumentException if newDeleted == true but reason == null
	 */
	public ArticleReplyInfo withDeleted(boolean newDeleted, ForumArticleDeleteReason reason) {
		// Deleting requires a reason, but restoring may pass null, which clears the stored reason.
		if(newDeleted && reason == null) {
			throw new IllegalArgumentException("delete must with reason");
		}
		// The reason is stored by its enum name so that getDeletedReason can parse it back. The
		// thumbnail and mentions list are shared with the copy.
		return new ArticleReplyInfo(id, creatorUid, creatorNickname, createTime, localId, newDeleted, reason != null ? reason.name() : null, this.creatorThumbnailUrl, this.mentions);
	}
	
	public ThumbnailUrl getCreatorThumbnailUrl() {
		return creatorThumbnailUrl;
	}
	
	public List<Mention> getMentions() {
		return mentions;
	}

}
