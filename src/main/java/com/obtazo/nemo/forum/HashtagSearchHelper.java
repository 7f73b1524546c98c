/*
 * Hashtag flavour of the search view helper: suggestions for typed text come from the forum
 * daemon's hashtag suggestions, and each chosen suggestion is labelled as a HASHTAG search title.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.SearchView;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;

import java.util.List;

public class HashtagSearchHelper extends AbstractSearchViewHelper<String, SearchForumVM> {

    public HashtagSearchHelper(SearchView queryView, SearchResultView<SearchForumVM> searchResultView) {
        super(queryView, searchResultView);
    }

    @Override
    protected IFuture<List<String>> suggest(String s) {
        return NemoManagers.forumDaemon.suggestHashtags(s);
    }

    @Override
    protected SearchForumTitle getSearchForumTitle(String item) {
        return new SearchForumTitle(SearchForumTitle.SearchForumType.HASHTAG,item);
    }

    @Override
    public IFuture<SearchForumVM> search(String s) {
        // The articles listed for the tag are mapped into one SearchForumVM, passing null as its
        // first argument.
        return NemoManagers.forumDaemon.listArticlesForTag(s).map(a -> new SearchForumVM(null,a));
    }
}
