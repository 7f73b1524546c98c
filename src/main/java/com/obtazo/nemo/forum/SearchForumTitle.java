package com.obtazo.nemo.forum;

/**
 * Immutable suggestion entry that pairs its text with whether it names a hashtag or a board;
 * SearchForumHelper builds these for the search view.
 */
public class SearchForumTitle {
    private final SearchForumType type;
    private final String title;

    SearchForumTitle(SearchForumType type, String title) {
        this.type = type;
        this.title = title;
    }

    public enum SearchForumType {
        HASHTAG, BOARD
    }

    public SearchForumType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
