/*
 * An immutable holder for a reply target: the replier's nickname and the ids of the board and the
 * article. Equality and hashing use all three fields, and each one may be null.
 */
package com.obtazo.nemo.forum.model.article;

import java.io.Serializable;

public class ArticleReplier implements Serializable {
	public static final String INTENT_KEY="ArticleReplier";
	private final String replierNickname;
	private final String boardId;
	private final String articleId;


	public ArticleReplier(String replierNickname, String boardId, String articleId) {
		super();
		this.replierNickname = replierNickname;
		this.boardId = boardId;
		this.articleId = articleId;
	}
	
	public String getBoardId() {
		return boardId;
	}
	
	public String getArticleId() {
		return articleId;
	}
	
	public String getReplierNickname() {
		return replierNickname;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof, so subclass instances can compare equal, unlike the getClass checks
		// used elsewhere in this package.
		if (!(o instanceof ArticleReplier)) return false;

		ArticleReplier replier = (ArticleReplier) o;

		if (articleId != null ? !articleId.equals(replier.articleId) : replier.articleId != null) return false;
		if (boardId != null ? !boardId.equals(replier.boardId) : replier.boardId != null) return false;
		if (replierNickname != null ? !replierNickname.equals(replier.replierNickname) : replier.replierNickname != null) return false;

		return true;
	}

	@Override
	public String toString() {
		return "ArticleReplier{" +
				"replierNickname='" + replierNickname + '\'' +
				", boardId='" + boardId + '\'' +
				", articleId='" + articleId + '\'' +
				'}';
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, so equal repliers hash alike.
		int result = replierNickname != null ? replierNickname.hashCode() : 0;
		result = 31 * result + (boardId != null ? boardId.hashCode() : 0);
		result = 31 * result + (articleId != null ? articleId.hashCode() : 0);
		return result;
	}
}
