/*
 * Supplies suggestions and results for the forum search view. A query that starts with "#" after
 * trimming is treated as a hashtag only: suggestions come from hashtag suggestions, and results
 * come from the articles for that tag with an empty board list. Any other query runs the hashtag
 * and board lookups side by side and merges them. In suggestions the hashtags come before the
 * boards, and in results the boards and articles are kept apart in the view model.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.SearchView;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.forum.BoardTitleDto;

import java.util.ArrayList;
import java.util.List;

public class SearchForumHelper extends AbstractSearchViewHelper<SearchForumTitle, SearchForumVM> {

    public SearchForumHelper(SearchView searchView, SearchResultView<SearchForumVM> parent) {
        super(searchView, parent);
    }

    @Override
    protected IFuture<List<SearchForumTitle>> suggest(String key) {
        IFuture<List<SearchForumTitle>> future;
        // For example " #cats " trims to "#cats" and yields the tag "cats".
        if (key.trim().startsWith("#")) {
            String tag = key.trim().substring(1);

            future = getHashtagFuture(tag);
        } else {
            // Futures.async wraps the board-title lookup as a future so that Futures.wait can wait
            // on it together with the hashtag future.
            IFuture<List<SearchForumTitle>> boardsFuture = Futures.async(() -> NemoManagers.forumDaemon.searchBoardTitleOnly(key))
                    .map(o -> {
                        List<BoardTitleDto> boards = o;
                        List<SearchForumTitle> searchForumTitles = new ArrayList<>();

                        for (BoardTitleDto board : boards) {
                            searchForumTitles.add(new SearchForumTitle(SearchForumTitle.SearchForumType.BOARD, board.getTitle()));
                        }

                        return searchForumTitles;
                    });

            // results come back in the order of the futures: hashtags first, then boards
            future = Futures.wait(new IFuture[] { getHashtagFuture(key), boardsFuture })
                    .map(o -> {
                        List twoList = (List) o;
                        List<SearchForumTitle> tags = (List<SearchForumTitle>) twoList.get(0);
                        List<SearchForumTitle> boardTitles = (List<SearchForumTitle>) twoList.get(1);

                        // The hashtag list is the new ArrayList built in getHashtagFuture, so
                        // appending the board titles to it gives hashtags first, then boards.
                        tags.addAll(boardTitles);
                        return tags;
                    });
        }

        return future;
    }

    @Override
    protected SearchForumTitle getSearchForumTitle(SearchForumTitle obj) {
        // Suggestions are already SearchForumTitle objects, so they pass through unchanged.
        return obj;
    }

    private IFuture<List<SearchForumTitle>> getHashtagFuture(String query) {
        // Each suggested tag string becomes a HASHTAG title, and the daemon's order is kept.
        return NemoManagers.forumDaemon.suggestHashtags(query)
                .map(o -> {
                    List<String> tags = o;
                    List<SearchForumTitle> searchForumTitles = new ArrayList<>();

                    for (String tag : tags) {
                        searchForumTitles.add(new SearchForumTitle(SearchForumTitle.SearchForumType.HASHTAG, tag));
                    }

                    return searchForumTitles;
                });
    }

    @Override
    public IFuture<SearchForumVM> search(String query) {
        IFuture<SearchForumVM> future;
        if (query.trim().startsWith("#")) {
            String tag = query.trim().substring(1);
            future = NemoManagers.forumDaemon.listArticlesForTag(tag)
                    .map(o -> {
                        List<Article> articles = o;
                        // A tag search never yields boards, so the view model gets an empty board
                        // list.
                        return new SearchForumVM(new ArrayList<>(), articles);
                    });
        } else {
            // The raw query, without any "#", goes to both the board search and the tag article
            // lookup. Index 0 of the combined result holds the boards and index 1 holds the
            // articles, matching the array order.
            future = Futures.wait(new IFuture[] {
                    Futures.async(() -> NemoManagers.forumDaemon.searchBoard(query)),
                    NemoManagers.forumDaemon.listArticlesForTag(query)
            }).map(o -> {
                        List twoList = (List) o;
                        List<ForumBoard> boards = (List<ForumBoard>) twoList.get(0);
                        List<Article> articles = (List<Article>) twoList.get(1);
                        return new SearchForumVM(boards, articles);
                    });
        }

        return future;
    }
}
