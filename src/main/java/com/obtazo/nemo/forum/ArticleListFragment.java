/*
 * Shows one forum board's articles in a list that loads more pages on demand, and lets the user
 * open, like, favorite, edit or report the board. onCreateView resolves the board asynchronously,
 * then initWithBoardDto stores it, builds the adapter, wires the load-more listener, logs
 * analytics and rebuilds the options menu. Until that finishes, boardDto and articleListAdapter
 * are null, so the menu and the receiver both wait on boardDto. Requests run either as futures
 * passed through addToSession or as RpcAsyncTask subclasses, and their results update the adapter
 * and the favorite icon. A broadcast receiver applies forum and debug events for the current board
 * to the list.
 */
package com.obtazo.nemo.forum;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.DebugEvent;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.widget.LikeAnimationImageView;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumAbuseReason;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;
import com.obtazo.nemo.widget.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArticleListFragment extends BaseFragment {

	private ForumBoardDto boardDto;
	private ArticleListAdapter articleListAdapter;
	private LoadMoreRecyclerView articleListView;
	private List<String> speedLogs = new ArrayList<>();
	ViewGroup debugView;

	private FloatingActionButton createArticleBtn;
	private MenuItem favoriteBoardItem;

	private IAnalyticsService.ForumBoardFrom from;
	private AppEventsLogger appEventsLogger;
	private LikeAnimationImageView likeAnimationImageView;

	/**
	 * Adds a timing line to the on-screen debug panel, which is capped at 10 child views by
	 * removing the oldest first. For example, when the panel already has 10 views, view 0 is
	 * removed before the new one is added. Nothing happens while the fragment is detached, because
	 * the TextView needs the activity as its context.
	 */
	private void updateLogView(String log) {
		if (getActivity() != null) {
			// keep only the latest 10 entries
			if (speedLogs.size() >= 10) {
				speedLogs.remove(0);
			}
			speedLogs.add(log);

			if (debugView.getChildCount() >= 10) {
				debugView.removeViewAt(0);
			}
			TextView textView = new TextView(getActivity());
			textView.setText(log);
			debugView.addView(textView);
		}
	}

	/**
	 * Disables the favorite menu view while the request runs and re-enables it in whenComplete,
	 * whatever the outcome; the icon is also refreshed from forumManager at that point. The
	 * callback runs only on success. The error toast uses the activity captured when this method
	 * was called.
	 */
	private void favoriteBoard(final Runnable callback) {
		final View menu = getActivity().findViewById(R.id.favoriteBoardItem);
		final Context context = getActivity();
		menu.setEnabled(false);
		AnalyticsServices.getInstance().favoriteBoardFrom(from);
		addToSession(NemoManagers.forumDaemon.favoriteBoard(boardDto))
				.consume(o -> {
					NemoUIs.showToast(getActivity(), R.string.favorite_board_successfully);
					if (callback != null) {
						callback.run();
					}
				})
				.consumeError(Exception.class, e -> NemoUIs.showToast(context, e))
				.whenComplete(() -> {
					setFavoriteIcon(NemoManagers.forumManager.isFavoriteBoard(boardDto));
					menu.setEnabled(true);
				});
	}

	/**
	 * A single receiver instance is returned to the base class together with the two actions
	 * listed in getIntentFilterActions.
	 */
	private final BroadcastReceiver receiver = new Receiver();

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}

	@Override
	protected List<String> getIntentFilterActions() {
		return Arrays.asList("com.obtazo.nemo.forum.model.FORUM_EVENT", "com.obtazo.nemo.forum.model.DEBUG_EVENT");
	}

	/**
	 * The menu is inflated only once boardDto is known; initWithBoardDto invalidates the menu so
	 * this runs again. The board's creator sees edit but not report, everyone else sees report but
	 * not edit, and the hidden-from-hot toggle appears only on non-production servers.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (boardDto != null) {
			inflater.inflate(R.menu.fragment_article_list, menu);
			favoriteBoardItem = menu.findItem(R.id.favoriteBoardItem);

			if (boardDto.getCreatorUid().equals(NemoManagers.pref.getUid())) {
				menu.findItem(R.id.reportAbuseItem).setVisible(false);
			} else {
				menu.findItem(R.id.editBoardItem).setVisible(false);
			}
			menu.findItem(R.id.toggleHiddenFromHotItem).setVisible(!Constants.SERVER_TYPE.isProduction());
			setFavoriteIcon(NemoManagers.forumManager.isFavoriteBoard(boardDto));
		}
	}

	/**
	 * Marks the article viewed in the adapter before opening it; the cast requires the view model
	 * to be an Article.
	 */
	final void goToArticle(ArticleViewModel articleViewModel) {
		articleListAdapter.markAsViewed(articleViewModel.getArticleId());
		startActivity(new ArticleReplyListActivity.CreateIntent(getActivity(), boardDto, (Article)articleViewModel, IAnalyticsService.ForumArticleFrom.article_list));
	}

	/**
	 * Shows the like locally before the server answers: with likeCount 4 the adapter shows 5 at
	 * once, while the daemon is sent the old count 4. The animation plays without waiting for the
	 * request.
	 */
	final void likeArticle(ArticleViewModel articleViewModel) {
		appEventsLogger.logEvent("like_article");
		articleListAdapter.updateLocalLike(articleViewModel.getArticleId(), articleViewModel.getLikeCount() + 1L);
		addToSession(NemoManagers.forumDaemon.likeArticle(boardDto.getId(), boardDto.getTitle(), articleViewModel.getArticleId(), articleViewModel.getLikeCount(), IAnalyticsService.LikeArticleFrom.article_list));
		likeAnimationImageView.playLikeAnimation();
	}

	/**
	 * Uses a full board object from the arguments as an already completed future; otherwise
	 * fetches the board by id. With neither, it returns a failed future, which onCreateView turns
	 * into a toast and closes the activity.
	 */
	private IFuture<ForumBoardDto> loadForumBoardDto() {
		Optional<ForumBoardDto> boardDtoOptional = ArticleListActivity.CreateIntent.findBoardDto(getArguments());
		if (boardDtoOptional.isPresent()) {
			return Futures.value(boardDtoOptional.get());
		}

		Optional<String> boardIdOptional = ArticleListActivity.CreateIntent.finalBoardId(getArguments());
		return boardIdOptional.isPresent() ? NemoManagers.forumDaemon.findForumBoardByIdAsync(boardIdOptional.get()) :
				Futures.error(new IllegalArgumentException("need board id or board dto"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appEventsLogger = AppEventsLogger.newLogger(getActivity(), getString(R.string.FACEBOOK_APP_ID));
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_article_list, container, false);
		likeAnimationImageView = (LikeAnimationImageView) view.findViewById(R.id.likeAnimationImageView);
		createArticleBtn = (FloatingActionButton) view.findViewById(R.id.floatingActionButton);
		articleListView = (LoadMoreRecyclerView) view.findViewById(R.id.articleListView);
		articleListView.setLayoutManager(new LinearLayoutManager(articleListView.getContext()));
		debugView = (ViewGroup) view.findViewById(R.id.debugView);
		// Board loading is asynchronous, so the view is returned before initWithBoardDto runs.
		addToSession(loadForumBoardDto()).consume(o -> initWithBoardDto(o))
				.consumeError(Exception.class, o -> {
					NemoUIs.showToast(getActivity(), o);
					getActivity().finish();
				});
		return view;
	}

	/**
	 * Calls evictAll on the shared volley environment and empties the debug panel; the View
	 * parameter lets it serve as a click handler.
	 */
	private void clearDebugView(View v) {
		NemoManagers.volleyEnv.evictAll();
		debugView.removeAllViews();
	}

	/**
	 * Must run once, before any listing, like or menu action, because they all read boardDto and
	 * articleListAdapter. The stored last-update time is passed to the adapter when it is created.
	 */
	final void initWithBoardDto(ForumBoardDto boardDto) {
		this.boardDto = boardDto;
		setFavoriteIcon(NemoManagers.forumManager.isFavoriteBoard(boardDto));
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(boardDto.getTitle());

		long localLastUpdateTime = NemoManagers.forumDaemon.getForumBoardLastUpdateTime(boardDto);
		articleListAdapter = new ArticleListAdapter(
				o -> goToArticle(o),
				o -> likeArticle(o),
				localLastUpdateTime);
		NemoManagers.forumDaemon.enterForumBoard(boardDto.getId());
		createArticleBtn.setOnClickListener(v -> startActivity(new CreateArticleActivity.CreateIntent(getActivity(), boardDto)));
		articleListView.setAdapter(articleListAdapter);
		// The load-more listener is set before startLoading, so the first page is requested
		// through tryListArticles like every later page.
		articleListView.setOnLoadMoreListener(this::tryListArticles);
		articleListView.startLoading();


		// An article passed in the arguments is marked viewed before it appears in the list.
		Optional<ForumArticleDto> articleDtoOptional = ArticleListActivity.CreateIntent.findArticleDto(getArguments());
		if (articleDtoOptional.isPresent()) {
			articleListAdapter.markAsViewed(articleDtoOptional.get().getId());
		}
		from = ArticleListActivity.CreateIntent.getFrom(getArguments());

		AnalyticsServices.getInstance().enterForumBoard(from,
				BoardCategory.parse(boardDto.getCategory()), boardDto.getId(), boardDto.getTitle());
		appEventsLogger.logEvent("enter_forum_board");

		// Rebuilds the options menu now that boardDto is set; onCreateOptionsMenu skips inflation
		// while it is null.
		getActivity().supportInvalidateOptionsMenu();
	}

	// ----------------------------------------------------------------------------------------------
	// Start option menu
	// ----------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; unknown ids fall through to the base class.
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.favoriteBoardItem:
				toggleFavorite(null);
				break;
			case R.id.showBoardDetailItem:
				startActivity(new BoardDetailActivity.CreateIntent(getActivity(), boardDto));
				break;
			case R.id.editBoardItem:
				startActivity(new EditBoardActivity.CreateIntent(getActivity(), boardDto));
				break;
			case R.id.reportAbuseItem:
				// The tapped row index is used as a position in ForumAbuseReason.values(), so
				// ForumAbuseReasonAdapter has to list reasons in enum order.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.forum_report_abuse_reason_title)
						.setAdapter(new ForumAbuseReasonAdapter(), (dialog, which) -> reportAbuseBoard(which))
						.show();
				break;
			case R.id.toggleHiddenFromHotItem:
				toggleHiddenFromHot();
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void toggleHiddenFromHot() {
		// The future yields the new hidden state, and the toast reports that state rather than the
		// request.
		addToSession(NemoManagers.forumDaemon.toggleBoardHiddenFromHot(boardDto.getId()))
				.consume(hidden -> NemoUIs.showToast(getActivity(), hidden ? " Board hide from Hot" : "Board restore to Hot"));
	}

	/**
	 * Runs the report in the background; dialog 4 is shown before the call and removed afterwards
	 * whatever the result. On success it broadcasts a reload for this board and closes the
	 * activity.
	 */
	private void reportAbuseBoard(final int which) {
		new RpcAsyncTask<Void, Void, Void>(getActivity()) {

			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				ForumAbuseReason forumAbuseReason = ForumAbuseReason.values()[which];
				NemoManagers.forumDaemon.reportAbuseBoard(boardDto, forumAbuseReason);
				return null;
			}

			@Override
			protected void onPreExecute() {
				ArticleListFragment.this.showDialog(4);
			}

			@Override
			protected void postExecute() {
				ArticleListFragment.this.removeDialog(4);
			}

			@Override
			protected void postExecuteSuccess(Void result) {
				NemoManagers.broadcastService.broadcastForumBoardReloadAfterReportAbuseBoard(boardDto.getId());
				NemoUIs.showToast(getActivity(), R.string.report_success);
				getActivity().finish();
			}
		}.execute();
	}

	/**
	 * Does nothing until the menu item exists. A favorited board shows the unfavorite icon, so the
	 * icon shows what a tap would do.
	 */
	private void setFavoriteIcon(boolean isFavorite) {
		if (favoriteBoardItem != null) {
			if (isFavorite) {
				favoriteBoardItem.setIcon(R.drawable.action_icon_unfavorite_board);
			} else {
				favoriteBoardItem.setIcon(R.drawable.action_icon_favorite_board);
			}

		}
	}

	/**
	 * Decides the direction from forumManager's current state at the moment of the tap.
	 */
	private void toggleFavorite(final Runnable callback) {
		boolean isFavoriteBoard = NemoManagers.forumManager.isFavoriteBoard(boardDto);
		if (isFavoriteBoard) {
			unfavoriteBoard(callback);
		} else {
			favoriteBoard(callback);
		}
	}

	/**
	 * Throttled under the key "tryListArticles". Each call asks for 30 articles after the
	 * adapter's last article id, appends them, then looks up which of the new ones the user has
	 * liked.
	 */
	final IFuture<?> tryListArticles() {
		return throttleOnce("tryListArticles", () ->
				addToSession(NemoManagers.forumDaemon.listArticlesByBoard(boardDto.getId(), articleListAdapter.getLastArticleId(), 30)
						.consume(o -> {
							List<Article> articles = o;
							articleListAdapter.addAll(articles);
							updateLikedArticles(articles);
						})));
	}

	/**
	 * Only the ids of the page just added are queried, and the result is handed to the adapter's
	 * updateLocalLike overload.
	 */
	private void updateLikedArticles(List<Article> articles) {
		List<String> articleIds = new ArrayList<>();
		for (Article article : articles) {
			articleIds.add(article.getArticleInfo().getArticleId());
		}
		addToSession(NemoManagers.forumDaemon.listLikedArticleIds(articleIds))
			.consume(articleListAdapter::updateLocalLike);
	}

	/**
	 * Same flow as favoriteBoard but as an RpcAsyncTask: the menu view is disabled before the
	 * call, then the icon is refreshed and the view re-enabled after it. The callback runs only on
	 * success and only while the fragment is still added.
	 */
	private void unfavoriteBoard(final Runnable callback) {
		final View menu = getActivity().findViewById(R.id.favoriteBoardItem);
		new RpcAsyncTask<Void, Void, Void>(getActivity()) {

			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				NemoManagers.forumDaemon.unfavoriteBoard(boardDto);
				return null;
			}


			@Override
			protected void onPreExecute() {
				menu.setEnabled(false);
			}

			@Override
			protected void postExecute() {
				setFavoriteIcon(NemoManagers.forumManager.isFavoriteBoard(boardDto));
				menu.setEnabled(true);
			}

			@Override
			protected void postExecuteSuccess(Void result) {
				NemoUIs.showToast(getActivity(), R.string.unfavorite_board_successfully);
				if (callback != null && isAdded()) {
					callback.run();
				}
			}
		}.execute();
	}

	/**
	 * Re-fetches the board after an update event, then replaces boardDto and the action bar title;
	 * a null result or a detached fragment leaves both unchanged.
	 */
	private class FindBoardTitleTask extends RpcAsyncTask<Void, Void, ForumBoardDto> {

		public FindBoardTitleTask() {
			super(ArticleListFragment.this.getActivity());
		}

		@Override
		protected ForumBoardDto doInBackground(Void... params) throws AsyncException, DomainException {
			return NemoManagers.forumDaemon.findForumBoardById(boardDto.getId());
		}

		@Override
		protected void postExecute() {

		}

		@Override
		protected void postExecuteSuccess(ForumBoardDto result) {
			if (result != null && getActivity() != null) {
				boardDto = result;
				((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(boardDto.getTitle());
			}
		}
	}

	/**
	 * Re-fetches the board after favorites change and sets the icon from forumManager's view of
	 * the fetched board.
	 */
	private class FindFavoriteBoardIconTask extends RpcAsyncTask<Void, Void, ForumBoardDto> {

		public FindFavoriteBoardIconTask() {
			super(ArticleListFragment.this.getActivity());
		}

		@Override
		protected ForumBoardDto doInBackground(Void... params) throws AsyncException, DomainException {
			return NemoManagers.forumDaemon.findForumBoardById(boardDto.getId());
		}

		@Override
		protected void postExecute() {

		}

		@Override
		protected void postExecuteSuccess(ForumBoardDto result) {
			if (result != null) {
				setFavoriteIcon(NemoManagers.forumManager.isFavoriteBoard(result));
			}
		}

	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Events are ignored until the board has loaded, which is also when articleListAdapter
			// is created. Each test is independent, so one intent can trigger several updates.
			if (boardDto != null) {
				if (ForumEvent.matchBoardUpdate(intent, boardDto.getId())) {
					new FindBoardTitleTask().execute();
				}
				if (ForumEvent.matchReloadFavoriteBoards(intent)) {
					new FindFavoriteBoardIconTask().execute();
				}
				if (ForumEvent.matchReloadAfterDeleteArticle(intent, boardDto.getId())) {
					String articleId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID");
					articleListAdapter.updateDeletedArticle(articleId);
				}
				if (ForumEvent.matchReloadAfterReportAbuseArticle(intent, boardDto.getId())) {
					final String articleId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID");
					articleListAdapter.updateReportedArticle(articleId);
				}
				if (ForumEvent.matchReloadAfterUpdateTopArticle(intent, boardDto.getId())) {
					// A top-article change clears the list and starts loading again from the first
					// page.
					articleListAdapter.reset();
					articleListView.startLoading();
				}
				if (ForumEvent.matchArticleChanged(intent, boardDto.getId())) {
					articleListAdapter.reset();
					articleListView.startLoading();
				}
				if (ForumEvent.matchArticleReplyCountChange(intent)) {
					String articleId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID");
					// A missing diff extra defaults to 0, which leaves the count unchanged.
					int count = intent.getIntExtra("com.obtazo.nemo.forum.model.KEY_REPLY_COUNT_DIFF", 0);
					articleListAdapter.updateReplyCount(articleId, count);
				}

				if (ForumEvent.matchLikeArticle(intent)) {
					String articleId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_ARTICLE_ID");
					articleListAdapter.updateLocalLike(articleId, ForumEvent.getLikeCount(intent));
				}

				if (DebugEvent.matchForumArticleNetwork(intent)) {
					// The duration defaults to 0 ms when the extra is absent.
					long duration = intent.getLongExtra("com.obtazo.nemo.forum.model.DEBUG_EVENT.DURATION", 0);
					updateLogView("image:" + duration + "ms");
				}
			}
		}
	}
}
