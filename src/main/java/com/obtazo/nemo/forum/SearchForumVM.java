/*
 * Holds the boards and articles of one forum search result; the constructor stores both lists as
 * given, and the getters return those same references.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.board.ForumBoard;

import java.util.List;

public class SearchForumVM {
    private final List<ForumBoard> boards;
    private final List<Article> articles;

    public SearchForumVM(List<ForumBoard> boards, List<Article> articles) {
        this.boards = boards;
        this.articles = articles;
    }


    public List<ForumBoard> getBoards() {
        return boards;
    }


    public List<Article> getArticles() {
        return articles;
    }


}
