/*
 * Shows hashtag search results as article rows, plus a paged list of trending tags that shares the
 * screen with the result list. The two lists are switched by making one visible and the other
 * gone. Tapping a trending tag asks the host activity, when it implements Searchable, to submit
 * "#tag" as a new search. A successful search hides the trending list and replaces the articles,
 * while an empty result brings the trending list back and clears the articles. Opening an article
 * marks it viewed, and liking one sends the like through the session and plays an animation.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;

public class SearchForumHashtagFragment extends AbstractSearchFragment<SearchForumVM> {
    /**
     * Page size for each trending-tag request, used as the count next to the running offset.
     */
    private static final int TRENDING_SIZE = 50;

    private ArticleListAdapter articleListAdapter;
    private SearchForumTrendingAdapter trendingAdapter;

    private LoadMoreRecyclerView loadMoreRecyclerView;
    /**
     * Set in onAttach and left null when the activity does not implement Searchable, in which case
     * tapping a trending tag does nothing.
     */
    private Searchable searchable;

    @Override
    protected void initSearchItem(Menu menu) { }

    @Override
    protected AbstractSearchViewHelper<?, SearchForumVM> getSearchViewHelper(SearchView searchView, AbstractSearchViewHelper.SearchResultView<SearchForumVM> parent) {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        articleListAdapter = new ArticleListAdapter(
                o -> goToArticle(o),
                o -> likeArticle(o),
                Long.MAX_VALUE
        );
        return articleListAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout from the parent class is needed to find loadMoreRecyclerView below, so a
        // missing view fails here with a clear message.
        if (view == null) {
            throw new NullPointerException("the view should be inflated in the parent activity of this fragment");
        }

        loadMoreRecyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.loadMoreRecyclerView);
        loadMoreRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        trendingAdapter = new SearchForumTrendingAdapter(
                tag -> {
                    if (searchable != null) {
                        searchable.submitSearch("#" + tag);
                    }
                }
        );
        loadMoreRecyclerView.setAdapter(trendingAdapter);
        // Each load-more uses the current item count as the offset, so after the first page of 50
        // tags the next request asks for offset 50, size 50, and the results are appended.
        loadMoreRecyclerView.setOnLoadMoreListener(() -> addToSession(NemoManagers.forumDaemon.listTrendingTags(trendingAdapter.getItemCount(), TRENDING_SIZE)
                .consume(trendingAdapter::addAll)));

        // A fragment created without arguments starts on trending tags, and one created with
        // arguments starts on the result list.
        if (getArguments() == null) {
            showLoadMoreRecycler();
        } else {
            hideLoadMoreRecycler();
        }
        // The first trending page is requested even when the trending list starts hidden.
        loadMoreRecyclerView.startLoading();

        return view;
    }

    /**
     * Returns true only when it actually switched from results to trending, and false if trending
     * was already visible.
     */
    public boolean showLoadMoreRecycler() {
        if (loadMoreRecyclerView.getVisibility() != View.VISIBLE) {
            loadMoreRecyclerView.setVisibility(View.VISIBLE);
            // recyclerView is the parent's result list, which holds the article rows from
            // getAdapter.
            recyclerView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void hideLoadMoreRecycler() {
        if (loadMoreRecyclerView.getVisibility() != View.GONE) {
            loadMoreRecyclerView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void searchDataSuccess(SearchForumVM vm) {
        hideLoadMoreRecycler();

        articleListAdapter.reset();
        articleListAdapter.addAll(vm.getArticles());
    }

    final void goToArticle(ArticleViewModel articleViewModel) {
        // The row is marked viewed in the adapter before the reply screen is opened for the same
        // board and article ids.
        articleListAdapter.markAsViewed(articleViewModel.getArticleId());
        startActivity(new ArticleReplyListActivity.CreateIntent(getActivity(), articleViewModel.getBoardId(), articleViewModel.getArticleId(), IAnalyticsService.ForumArticleFrom.hashtag));
    }

    final void likeArticle(ArticleViewModel articleViewModel) {
        // The article's current like count is passed along with its ids, and the call is
        // registered with the session through addToSession.
        addToSession(NemoManagers.forumDaemon.likeArticle(articleViewModel.getBoardId(), articleViewModel.getBoardTitle(), articleViewModel.getArticleId(), articleViewModel.getLikeCount(), IAnalyticsService.LikeArticleFrom.article_list));
        likeAnimationImageView.playLikeAnimation();
    }


    @Override
    protected void searchDataEmpty() {
        showLoadMoreRecycler();
        articleListAdapter.reset();
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without this check the cast would throw for hosts that do not implement Searchable.
        if (activity instanceof Searchable) {
            this.searchable = (Searchable) activity;
        }
    }
}
