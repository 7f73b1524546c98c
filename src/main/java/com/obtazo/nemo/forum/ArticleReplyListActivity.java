/*
 * Opens the reply list of one forum article, reached by a full `Article` and board, by board and
 * article ids, or by a URL in the intent data that is parsed into those ids. A `LoadingFragment`
 * is shown first. The article and the board are then each wrapped as a completed future from the
 * extras or fetched through `forumDaemon`, and both futures are awaited together. When both
 * arrive, the toolbar title is set and the container is replaced with an
 * `ArticleReplyListFragment` tagged by its simple class name. Facebook app event activation is
 * paired across resume and pause, and a new intent restarts the activity.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.obtazo.future.Consumer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.LoadingFragment;

import java.util.List;

public class ArticleReplyListActivity extends SingleFragmentActivity {
	
	/**
	 * There are two ways to build the intent: with full objects, so nothing needs fetching, or
	 * with ids, so both the article and the board are fetched later. Both store the entry source
	 * as the enum's name string, which `getFrom` reads back.
	 */
	public static class CreateIntent extends Intent {
		public CreateIntent(Context packageContext, ForumBoardDto boardDto, Article article, IAnalyticsService.ForumArticleFrom from) {
			this.setClass(packageContext, ArticleReplyListActivity.class);
			this.putExtra(BOARD_DTO, boardDto);
			this.putExtra(ARTICLE, article);
			this.putExtra(FROM, from.name());
		}
		/**
		 * No `BOARD_DTO` or `ARTICLE` extra is set here, so `loadArticle` and `loadBoard` both
		 * take their asynchronous fetch paths.
		 */
		public CreateIntent(Context packageContext, String boardId, String articleId, IAnalyticsService.ForumArticleFrom from) {
			this.setClass(packageContext, ArticleReplyListActivity.class);
			this.putExtra(KEY_BOARD_ID, boardId);
			this.putExtra(KEY_ARTICLE_ID, articleId);
			this.putExtra(FROM, from.name());
		}
		public static ForumBoardDto getBoardDto(Bundle extras) {
			return (ForumBoardDto) extras.getSerializable(BOARD_DTO);
		}

		/**
		 * Returns the board id extra, falling back to the id of the board DTO extra when it is absent.
		 */
		public static String getBoardId(Bundle extras) {
			String id = extras.getString(KEY_BOARD_ID);
			
			// The object constructor sets only `BOARD_DTO`, so the id comes from that DTO, which
			// means one of the two extras must be present.
			if (id == null) {
				id = ArticleReplyListActivity.CreateIntent.getBoardDto(extras).getId();
			}
			return id;
		}
		
		public static String getArticleId(Bundle extras) {
			return extras.getString(KEY_ARTICLE_ID);
		}
		
		public static String getFrom(Bundle extras) {
			return extras.getString(FROM);
		}
		
		public static Article getArticle(Bundle extras) {
			return (Article) extras.getSerializable(ARTICLE);
		}
	}

	//TODO refactor, move to StringConstants?
	public static final String KEY_BOARD_ID = "boardId";
	public static final String KEY_ARTICLE_ID = "articleId";
	
	private static final String ARTICLE = "ARTICLE";
	private static final String FROM = "FROM";
	private static final String BOARD_DTO = "BOARD_DTO";

	private static final Logger debugLogger = Logger.getInstance(ArticleReplyListActivity.class);
	
	@Override
	protected Class<? extends BaseFragment> getFragment() {
		// The loading placeholder stays until `showArticleReplyListFragment` replaces the
		// container's content.
		return LoadingFragment.class;
	}
	
	@Override
	public boolean hasImageLoader() {
		return true;
	}
	
	@Override
	protected void onLoggedInResume() {
		super.onLoggedInResume();
		// Paired with `deactivateApp` in `onPause`.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		//TODO ad-hoc url, refactor
		Uri uri = getIntent().getData();
		// The URL is turned into id extras before anything reads the extras, so `loadArticle` and
		// `loadBoard` take the id path.
		if (uri != null) {
			Pair<String, String> boardIdAndarticleId = NemoManagers.forumDaemon.extractBoardIdAndArticleId(uri.toString()); 
			// A null pair means the URL was not recognised; the activity shows a toast and
			// finishes before `super.onLoggedInCreate` runs.
			if (boardIdAndarticleId == null) {
				Toast.makeText(this, R.string.error_cannot_parse_url, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			debugLogger.debug("enter article from url:" + uri);
			getIntent().putExtra(KEY_BOARD_ID, boardIdAndarticleId.first);
			getIntent().putExtra(KEY_ARTICLE_ID, boardIdAndarticleId.second);
			// The data is cleared once converted, so later reads of `getData` on this intent see
			// null.
			getIntent().setData(null);
		}
		
		super.onLoggedInCreate(savedInstanceState);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.article);
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// On recreation the fragment manager may already hold the tagged reply fragment, and
		// loading again would replace it. The reload runs only when that tag is missing.
		if (savedInstanceState == null) {
			showArticleReplyListFragment();
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag(ArticleReplyListFragment.class.getSimpleName());
			if (f == null) {
				showArticleReplyListFragment();
			} //otherwise there is nothing to do
		}
	}

	private void showArticleReplyListFragment() {
		// Analytics receives the stored `FROM` string, which is the enum name.
		AnalyticsServices.getInstance().enterForumArticle(ArticleReplyListActivity.CreateIntent.getFrom(getIntent().getExtras()));
		
		IFuture<Article> article = loadArticle();
		IFuture<ForumBoardDto> board = loadBoard();
		
		// The combined list keeps argument order, so index 0 is the article and index 1 is the
		// board; the consumer below relies on this.
		IFuture<List<Object>> articleAndBoard = Futures.wait(article, board);
		addToSession(articleAndBoard).consume(new Consumer<List<Object>>() {
			@Override
			public void run(List<Object> articleAndBoard) {
				Article a = (Article) articleAndBoard.get(0);
				ForumBoardDto b = (ForumBoardDto) articleAndBoard.get(1);
				
				// The board title is shown unless the article is present and deleted; for example,
				// a null article still shows the board title.
				if (a == null || a.isDeleted() == false) {
				    getSupportActionBar().setTitle(b.getTitle());
                } else {
					getSupportActionBar().setTitle(R.string.article_has_been_deleted);
				}
				// The last argument is true only when the intent carried a board DTO, that is,
				// through the object constructor. It is false on the id and URL paths.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, ArticleReplyListFragment.newInstance(a, b, ArticleReplyListActivity.CreateIntent.getBoardDto(getIntent().getExtras()) != null), ArticleReplyListFragment.class.getSimpleName()).commit();
			}
		}).consumeError(Exception.class, new Consumer<Exception>() {
			@Override
			public void run(Exception e) {
				NemoUIs.showToast(ArticleReplyListActivity.this, e);
				finish();
			}
		});
	}

	
	/**
	 * An article passed in the extras is used as an already completed future; otherwise it is
	 * fetched by board id and article id.
	 */
	private IFuture<Article> loadArticle() {
		Article article = CreateIntent.getArticle(getIntent().getExtras());
		IFuture<Article> r;
		if (article != null) {
			r = Futures.value(article);
		} else {
			String articleId = ArticleReplyListActivity.CreateIntent.getArticleId(getIntent().getExtras());
			String boardId = ArticleReplyListActivity.CreateIntent.getBoardId(getIntent().getExtras());
			r = NemoManagers.forumDaemon.findArticleByIdAsync(boardId, articleId);
		}
		
		return r;
	}

	/**
	 * Mirrors `loadArticle`: a board DTO from the extras is used directly, otherwise the board is
	 * fetched by id.
	 */
	private IFuture<ForumBoardDto> loadBoard() {
		ForumBoardDto boardDto = CreateIntent.getBoardDto(getIntent().getExtras());
		
		IFuture<ForumBoardDto> board;
		if (boardDto != null) {
			board = Futures.value(boardDto);
		} else {
			String boardId = ArticleReplyListActivity.CreateIntent.getBoardId(getIntent().getExtras());
			board = NemoManagers.forumDaemon.findForumBoardByIdAsync(boardId);
		}
		return board;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Instead of reusing this instance, it finishes and starts again with the incoming intent,
		// so `onLoggedInCreate` parses that intent's URL from the start.
		debugLogger.debug("enter article from url:" + intent.getData() + " but there is an existing instance, restart");
		//TODO should set result to indicate it succeed to enter article page?
		finish();
		
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		// Deactivation runs before `super.onPause`, the reverse of the resume order.
		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}
	
	@Override
	protected BaseFragmentActivity.ActionBarStyle getActionBarStyle() {
		return BaseFragmentActivity.ActionBarStyle.TOOLBAR;
	}
	
}
