/*
 * Pairs a board id with its title and packs them into one string, "id#title", which decode splits
 * back apart. Equality and hashing use only the id, so two values with different titles are equal.
 * The factory methods return null for a null board.
 */
package com.obtazo.nemo.forum.model.board;

import com.obtazo.nemo.model.forum.ForumBoardDto;

import org.apache.commons.lang3.StringUtils;

public class BoardIdAndName {

	private String id;
	private String title;

	public BoardIdAndName(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String encode() {
		return id + "#" + title;
	}

	public static BoardIdAndName decode(String raw) {
		// With a limit of 2, only the first '#' splits the string, so "b1#a#b" gives id "b1" and
		// title "a#b". raw needs text on both sides of a '#'.
		String[] split = StringUtils.split(raw, "#", 2);
		return new BoardIdAndName(split[0], split[1]);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BoardIdAndName)) return false;

		BoardIdAndName that = (BoardIdAndName) o;

		if (!id.equals(that.id)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "BoardIdAndName{" +
				"id='" + id + '\'' +
				", title='" + title + '\'' +
				'}';
	}

	public static BoardIdAndName createFromBoard(ForumBoard board) {
		return board == null ? null : createFromBoardDto(board.getForumBoardDto());
	}

	public static BoardIdAndName createFromBoardDto(ForumBoardDto board) {
		return board == null ? null : new BoardIdAndName(board.getId(), board.getTitle());
	}
}
