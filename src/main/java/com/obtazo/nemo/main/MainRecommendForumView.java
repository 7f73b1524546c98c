/*
 * Shows a paged list of hot forum articles and fetches more pages from the forum daemon. A load
 * can start in three ways: when the view is created while the fragment is visible, when the
 * fragment becomes visible after its adapter exists, or when the list comes to rest at its bottom.
 * All three go through tryListHotArticles, which uses the listHotArticlesTask field as a gate so a
 * new fetch starts only when none is pending. Forum event broadcasts update reply counts and mark
 * deleted or reported articles in the adapter. The options menu opens board creation, and an OK
 * result from it opens the new board's article list.
 */
package com.obtazo.nemo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.analytics.IAnalyticsService.ForumBoardFrom;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.home.CubieDownloadUrl;
import com.obtazo.nemo.forum.ArticleListActivity;
import com.obtazo.nemo.forum.ArticleReplyListActivity;
import com.obtazo.nemo.forum.BoardCategoryListActivity;
import com.obtazo.nemo.forum.CreateBoardActivity;
import com.obtazo.nemo.forum.HotArticleListAdapter;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.forum.model.HotArticle;
import com.obtazo.nemo.forum.model.article.UnknownArticle;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumArticleDeleteReason;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Arrays;
import java.util.List;

public class MainRecommendForumView extends MainFragment {

	private HotArticleListAdapter hotArticleListAdapter;

	private ProgressBar loadingProgressBar;

	/**
	 * Pending hot-article fetch. It is non-null while a load runs and is cleared in whenComplete,
	 * so it acts as the lock against overlapping loads.
	 */
	private IFuture<?> listHotArticlesTask;

	/**
	 * Set from the last page returned: true if that page had items. It starts false, so the first
	 * load comes from the empty-adapter check, not from loadMore.
	 */
	private boolean hasMore;

	private RecyclerView boardCategoryListView;

	private View createViewForRecommendView(LayoutInflater inflater, ViewGroup container) {
		View fragmentView = inflater.inflate(R.layout.view_recommend_forum, container, false);

		boardCategoryListView = (RecyclerView) fragmentView.findViewById(R.id.boardListView);
		loadingProgressBar = (ProgressBar) fragmentView.findViewById(R.id.loadingProgressBar);

		// The first lambda likes an article through the forum daemon and adds the call to this
		// fragment's session. The second lambda handles taps on an item.
		hotArticleListAdapter = new HotArticleListAdapter(
				article -> addToSession(NemoManagers.forumDaemon.likeArticle(article.getBoardId(), article.getBoardTitle(),
						article.getArticleId(), article.getLikeCount(), IAnalyticsService.LikeArticleFrom.hot)),
				article -> {
					HotArticle hotArticle = (HotArticle) article;
					// An article whose body type this build cannot render sends the user to the
					// upgrade download URL instead of the reply list.
					if (hotArticle.getArticle().getArticleBody() instanceof UnknownArticle) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CubieDownloadUrl.UPGRADE.getBitlyUrl()));
						getActivity().startActivity(intent);
					} else {
						AnalyticsServices.getInstance().enterForumBoard(ForumBoardFrom.hot, hotArticle.getBoardCategory(),
								hotArticle.getBoardId(), hotArticle.getBoardTitle());
						startActivity(new ArticleReplyListActivity.CreateIntent(getActivity(), hotArticle.getBoardId(), hotArticle.getArticle()
								.getArticleInfo().getArticleId(), IAnalyticsService.ForumArticleFrom.hot));
					}
				});
		boardCategoryListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		boardCategoryListView.setAdapter(hotArticleListAdapter);
		boardCategoryListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView view, int scrollState) {
				// canScrollVertically(1) returning false means nothing is left below. Coming to
				// rest there asks for the next page, subject to hasMore.
				if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !view.canScrollVertically(1)) {
					tryListHotArticles(true);
				}
			}
		});

		View viewCategoryListBtn = fragmentView.findViewById(R.id.viewCategoryListBtn);
		viewCategoryListBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), BoardCategoryListActivity.class));
			}
		});

		return fragmentView;
	}

	private static final int CODE_CREATE_BOARD = 0;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.obtazo.nemo.forum.model.FORUM_EVENT".equals(intent.getAction())) {
				String articleId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID");
				String boardId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID");
				// A missing reply-count extra defaults to 0, so the adapter then gets a zero
				// change.
				if (ForumEvent.matchArticleReplyCountChange(intent)) {
					int count = intent.getIntExtra("com.obtazo.nemo.forum.model.KEY_REPLY_COUNT_DIFF", 0);
					hotArticleListAdapter.updateReplyCount(articleId, count);
				}
				// The delete and abuse-report branches exclude each other. Each one tells the
				// adapter to mark the given article.
				if (ForumEvent.RELOAD_AFTER_DELETE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE")) {
					hotArticleListAdapter.updateDeletedArticle(articleId);
				} else if (ForumEvent.RELOAD_AFTER_REPORT_ABUSE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE")) {
					hotArticleListAdapter.updateReportedArticle(articleId);
				}
			}
		}
	};

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}

	@Override
	protected List<String> getIntentFilterActions() {
		return Arrays.asList("com.obtazo.nemo.forum.model.FORUM_EVENT");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results act. The board-creation result carries the new board as a serializable
		// "forumBoardDto" extra. super is called for every result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CODE_CREATE_BOARD:
				startActivity(new ArticleListActivity.CreateIntent(getActivity(), (ForumBoardDto) data.getSerializableExtra("forumBoardDto"),
						ForumBoardFrom.creator));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The create-board menu is added only in countries the forum daemon supports.
		if (NemoManagers.forumDaemon.isInSupportedCountries()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_main_forum_list, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = createViewForRecommendView(inflater, container);
		// The view may be built while the fragment is offscreen. In that case the load waits until
		// setUserVisibleHint reports that it is visible.
		if (getUserVisibleHint()) {
			tryListHotArticles(false);
		}
		return fragmentView;
	}

	@Override
	public void onDestroy() {
		if (listHotArticlesTask != null) {
			listHotArticlesTask.skipAll();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.mainCreateBoardBtn:
			startActivityForResult(new Intent(getActivity(), CreateBoardActivity.class), CODE_CREATE_BOARD);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The visibility hint can arrive before onCreateView has built the adapter and views. The
		// null check skips the load then, and onCreateView performs it instead.
		if (isVisibleToUser && hotArticleListAdapter != null) {
			tryListHotArticles(false);
		}
	}

	/**
	 * Decides whether to fetch. It loads when more pages are requested and hasMore is set, when
	 * the daemon asks for a reload, or when the adapter is empty. The request offset is the
	 * adapter's item count: 20 shown items ask from 20, and after a reset the request asks from 0.
	 */
	private void tryListHotArticles(boolean loadMore) {
		if (listHotArticlesTask == null) {
			boolean needToLoad = false;
			if (loadMore && hasMore) {
				needToLoad = true;
			}
			if (NemoManagers.forumDaemon.shouldReloadHotArticles()) {
				needToLoad = true;
				// Resetting before getItemCount is read makes the reload start from offset 0
				// instead of appending.
				hotArticleListAdapter.reset();
			}
			if (hotArticleListAdapter.getItemCount() == 0) {
				needToLoad = true;
				hotArticleListAdapter.reset();
			}
			if (needToLoad) {
				loadingProgressBar.setVisibility(View.VISIBLE);
				listHotArticlesTask = addToSession(NemoManagers.forumDaemon.listHotArticles(hotArticleListAdapter.getItemCount()))
						.consume(result -> {
							// An empty page turns hasMore off, so bottom-of-list scrolls stop
							// requesting until a reload or an empty list triggers a load.
							hasMore = !result.isEmpty();
							hotArticleListAdapter.addAll(result);
						})
						.whenComplete(() -> {
							loadingProgressBar.setVisibility(View.GONE);
							boardCategoryListView.setVisibility(View.VISIBLE);
							// Clearing the field reopens the gate. Without this, no later load
							// could start.
							listHotArticlesTask = null;
						});
			}
		}
	}
}
