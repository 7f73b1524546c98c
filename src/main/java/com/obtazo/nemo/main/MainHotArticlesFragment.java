/*
 * Shows a paged list of hot forum articles, with a button bar that slides out of view as the list
 * scrolls. A HotArticleListAdapter holds the articles and is wrapped by an
 * InjectCampaignArticleAdapter, which receives one randomly picked published campaign. The list
 * asks for each further page through tryListHotArticles, offset by how many items are already
 * loaded. Forum event broadcasts keep reply counts, likes, deletions and reports in step with
 * other screens. The adapter and view fields are set in onCreateView, so the receiver, doOnResume
 * and the callbacks must run after it.
 */
package com.obtazo.nemo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.appevents.AppEventsLogger;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.MainCategoriesView;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.ArticleReplyListActivity;
import com.obtazo.nemo.forum.FavoriteBoardActivity;
import com.obtazo.nemo.forum.HotArticleListAdapter;
import com.obtazo.nemo.forum.InjectCampaignArticleAdapter;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.forum.model.HotArticle;
import com.obtazo.nemo.forum.widget.LikeAnimationImageView;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.campaign.ForumCampaignDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;
import com.nineoldandroids.view.ViewHelper;

import java.util.Collections;
import java.util.List;

public class MainHotArticlesFragment extends MainFragment{

    private HotArticleListAdapter hotArticleListAdapter;
    private InjectCampaignArticleAdapter injectCampaignArticleAdapter;
    private LoadMoreRecyclerView hotArticleListView;
    private AppEventsLogger appEventsLogger;

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    @Override
    protected List<String> getIntentFilterActions() {
        // onReceive checks this same action string again before reading any extras.
        return Collections.singletonList("com.obtazo.nemo.forum.model.FORUM_EVENT");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply and like checks are independent, so one intent can update both; delete and
            // report are mutually exclusive, chosen by the event code extra.
            if("com.obtazo.nemo.forum.model.FORUM_EVENT".equals(intent.getAction())){
                String articleId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID");
                if(ForumEvent.matchArticleReplyCountChange(intent)){
                    // The extra is a change in the count, not a total, and reads as 0 when absent.
                    int count = intent.getIntExtra("com.obtazo.nemo.forum.model.KEY_REPLY_COUNT_DIFF", 0);
                    hotArticleListAdapter.updateReplyCount(articleId,count);
                }
                if(ForumEvent.matchLikeArticle(intent)){
                    hotArticleListAdapter.updateLocalLike(articleId, ForumEvent.getLikeCount(intent));
                }
                // The event code is read as a Serializable and compared by identity with each
                // constant.
                if(ForumEvent.RELOAD_AFTER_DELETE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE")){
                    hotArticleListAdapter.updateDeletedArticle(articleId);
                } else if(ForumEvent.RELOAD_AFTER_REPORT_ABUSE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE")){
                    hotArticleListAdapter.updateReportedArticle(articleId);
                }
            }
        }
    };

    private LikeAnimationImageView likeAnimationImageView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hot_articles, container, false);
        Button categoryBtn = (Button) v.findViewById(R.id.categoryBtn);
        categoryBtn.setOnClickListener(view -> new MainCategoriesView().show(getFragmentManager(), "CATEGORIES"));
        Button favoriteBoardBtn = (Button) v.findViewById(R.id.favoriteBoardBtn);
        favoriteBoardBtn.setOnClickListener(view -> startActivity(new Intent(getActivity(), FavoriteBoardActivity.class)));
        final View btnLayout = v.findViewById(R.id.btnLayout);

        likeAnimationImageView = (LikeAnimationImageView) v.findViewById(R.id.likeAnimationImageView);
        hotArticleListView = (LoadMoreRecyclerView) v.findViewById(R.id.hotArticleListView);
        // The like and open callbacks route each tapped article back into likeArticle and
        // gotoArticle.
        hotArticleListAdapter = new HotArticleListAdapter(article -> likeArticle(article), article -> gotoArticle(article));
        injectCampaignArticleAdapter = new InjectCampaignArticleAdapter(hotArticleListAdapter);
        hotArticleListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The view gets the campaign wrapper, not the hot list adapter, so it draws whatever the
        // wrapper lays out around the articles.
        hotArticleListView.setAdapter(injectCampaignArticleAdapter);
        hotArticleListView.setOnLoadMoreListener(() -> tryListHotArticles());
        hotArticleListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The home activity's tab bar moves with the list only when this fragment is
                // hosted by HomeActivity.
                if (getActivity() instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) getActivity();
                    activity.scrollTab(HomeActivity.HomeTab.FORUM, dy);
                }

                // slide the button bar out of view while scrolling down, back in when scrolling up
                float y = ViewHelper.getTranslationY(btnLayout);
                // Clamps y - dy between minus 55dp in pixels and 0; if 55dp is 110px and y is -30,
                // scrolling down by 100 gives -130, clamped to -110, and scrolling up by 50 gives
                // 20, clamped to 0.
                float newTranslationY = Math.max(Math.min(y - dy, 0), -NemoUIs.toPixel(getActivity(), 55));
                // Once the bar is pinned at either limit, further scrolling skips the redundant
                // write.
                if (y != newTranslationY) {
                    ViewHelper.setTranslationY(btnLayout, newTranslationY);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        NemoManagers.forumDaemon.resetHotArticleTimer();

        // Campaigns come from the OTHERS category, and the result is handed to addCampaigns.
        addToSession(NemoManagers.forumDaemon.listPublishedCampaigns(BoardCategory.OTHERS).consume(this::addCampaigns));

        appEventsLogger = AppEventsLogger.newLogger(getActivity());

        return v;
    }

    @Override 
    protected void doOnResume() {
        super.doOnResume();
        // After reset, the next page request sends the adapter's new item count as its offset.
        if (NemoManagers.forumDaemon.hotArticleStaleTooLong()) {
            hotArticleListAdapter.reset();
            hotArticleListView.startLoading();
        }
    }
    
    final void gotoArticle(ArticleViewModel articleViewModel) {
       // The article is opened with the hot-list origin for analytics.
       startActivity(new ArticleReplyListActivity.CreateIntent(getActivity(), articleViewModel.getBoardId(), articleViewModel.getArticleId(), IAnalyticsService.ForumArticleFrom.hot));
    }
    
    final void likeArticle(ArticleViewModel vm) {
        appEventsLogger.logEvent("like_article");

        final ArticleViewModel articleViewModel = vm;
        // The list shows the new count at once, while the server call gets the count from before
        // the like; a count of 7 shows 8 locally and sends 7.
        long currentCount = articleViewModel.getLikeCount();
        hotArticleListAdapter.updateLocalLike(articleViewModel.getArticleId(), currentCount + 1);
        addToSession(NemoManagers.forumDaemon.likeArticle(articleViewModel.getBoardId(), articleViewModel.getBoardTitle(), 
                                     articleViewModel.getArticleId(), currentCount, IAnalyticsService.LikeArticleFrom.hot));
        likeAnimationImageView.playLikeAnimation();
        
    }
    
    final IFuture<?> tryListHotArticles() {
        // The offset is the number of items already in the hot list adapter; with 20 loaded, the
        // request starts at 20.
        IFuture<List<HotArticle>> future = NemoManagers.forumDaemon.listHotArticles(hotArticleListAdapter.getItemCount());
        return addToSession(future.consume(hotArticleListAdapter::addAll));
    }

    final void addCampaigns(List<ForumCampaignDto> campaigns) {
        if (!campaigns.isEmpty()) {
            // Shuffling reorders the passed list in place, then only its first element is
            // injected, so each call adds one random campaign; an empty list adds nothing.
            Collections.shuffle(campaigns);
            injectCampaignArticleAdapter.addCampaigns(campaigns.subList(0, 1));
        }
    }
}
