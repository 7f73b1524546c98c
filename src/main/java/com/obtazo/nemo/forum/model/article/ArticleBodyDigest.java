/*
 * A lightweight article body that Jackson builds from JSON. The constructor reduces the picture
 * URLs and voting id to two flags and keeps only the title and voting title. It offers those
 * flags, a hot-eligibility check and a title shortened for display, but it cannot be retitled.
 */
package com.obtazo.nemo.forum.model.article;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ArticleBodyDigest implements IArticleBody {

	private final String title;
	private final String boardVotingTitle;
	private final boolean hasPicture;
	private final boolean boardVoting;

	@JsonCreator
	public ArticleBodyDigest(@JsonProperty("title") String title, @JsonProperty("pictureUrls") List<String> pictureUrls, @JsonProperty("boardVotingId") String boardVotingId, @JsonProperty("boardVotingTitle") String boardVotingTitle) {
		this.title = title;
		this.boardVotingTitle = boardVotingTitle;
		// A null list and an empty list both mean no picture.
		this.hasPicture = (pictureUrls != null && !pictureUrls.isEmpty());
		this.boardVoting = boardVotingId != null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public IArticleBody withTitle(String newTitle) {
		// Always throws, so callers must not try to retitle a digest.
		throw new UnsupportedOperationException();
	}
	
	public boolean hasPicture() {
		return hasPicture;
	}
	
	public String getBoardVotingTitle() {
		return boardVotingTitle;
	}

	/**
	 * Eligible only when it has a picture or is a board vote.
	 */
	public boolean allowInHot() {
		return this.hasPicture() || this.isBoardVoting();
	}

	public boolean isBoardVoting() {
		return boardVoting;
	}
	
	public String resolveTitleDigest() {
		String cleaned;
		if(title == null) {
			cleaned = "";
		}else {
			// collapse breaking and non-breaking spaces, then line breaks, into single spaces
			cleaned = title.replaceAll("[ \t\u00a0]+", " ").replaceAll("[\n\r ]*[\n\r]+[\n\r ]*", " ").trim();
			// For example, a 20-character cleaned title becomes its first 15 chars plus "…", while
			// 15 or fewer stay unchanged. Length counts UTF-16 units.
			if (cleaned.length() > 15) {
				cleaned = cleaned.substring(0, 15) + "…";
			} 
		}
		return cleaned;
	}

}
