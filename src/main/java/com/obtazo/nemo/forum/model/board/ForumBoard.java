/*
 * Wraps a board DTO with state kept on this side: the local time the board was last updated and a
 * reported flag. hasNewContent compares the DTO's update time with that local time. Boards from
 * createBoardFromRemote keep the invalid time of -1 until it is set, so they never report new
 * content. Equality and hashing use only the DTO's id.
 */
package com.obtazo.nemo.forum.model.board;

import com.obtazo.nemo.model.forum.ForumBoardDto;

import java.io.Serializable;

public class ForumBoard implements Serializable {
	private static final long serialVersionUID = 6218184933451054229L;
	/**
	 * A sentinel that marks that no local update time has been recorded.
	 */
	protected static final long INVALID_LOCAL_LAST_UPDATE_TIME = -1;

	private final ForumBoardDto forumBoardDto;
	private long localLastUpdateTime = INVALID_LOCAL_LAST_UPDATE_TIME;
	private boolean reported;

	/**
	 * Favorite boards come with a known local time, so hasNewContent can work for them right away.
	 */
	public static ForumBoard createFavoriteBoard(ForumBoardDto forumBoardDto, long localLastUpdateTime) {
		return new ForumBoard(forumBoardDto, localLastUpdateTime);
	}

	public static ForumBoard createBoardFromRemote(ForumBoardDto forumBoardDto) {
		return new ForumBoard(forumBoardDto);
	}

	private ForumBoard(ForumBoardDto forumBoardDto) {
		this(forumBoardDto, INVALID_LOCAL_LAST_UPDATE_TIME);
	}

	private ForumBoard(ForumBoardDto forumBoardDto, long localLastUpdateTime) {
		this.forumBoardDto = forumBoardDto;
		this.localLastUpdateTime = localLastUpdateTime;
	}

	public long getLocalLastUpdateTime() {
		return localLastUpdateTime;
	}

	public void setLocalLastUpdateTime(long localLastUpdateTime) {
		this.localLastUpdateTime = localLastUpdateTime;
	}

	public ForumBoardDto getForumBoardDto() {
		return forumBoardDto;
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}

	public boolean hasNewContent() {
		// For example, a local time of 100 and a DTO time of 150 give true, while a local time of
		// -1 gives false whatever the DTO holds.
		return localLastUpdateTime != INVALID_LOCAL_LAST_UPDATE_TIME
				&& forumBoardDto.getLastUpdateTime() > localLastUpdateTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ForumBoard that = (ForumBoard) o;

		// The local time and the reported flag are ignored, so two wrappers of the same board are
		// equal.
		return forumBoardDto.getId().equals(that.forumBoardDto.getId());
	}

	@Override
	public int hashCode() {
		return forumBoardDto.getId().hashCode();
	}

	public boolean isVisible() {
		// A board is visible unless its DTO is flagged as deleted.
		return !getForumBoardDto().isDeleted();
	}

	public String getMediumIcon() {
		// Resolved from the DTO's icon thumbnail each time it is called.
		return forumBoardDto.getIconThumbnailUrl().resolveMedium();
	}
}
