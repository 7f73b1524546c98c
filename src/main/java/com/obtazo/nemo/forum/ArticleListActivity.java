/*
 * Hosts ArticleListFragment behind a toolbar action bar and logs app activation through the
 * Facebook AppEventsLogger while logged-in and resumed. CreateIntent builds launch intents for a
 * board, and its static readers pull the same extras back out of a Bundle.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.Optional;

public class ArticleListActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return ArticleListFragment.class;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		super.onLoggedInCreate(savedInstanceState);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// getSupportActionBar below returns the action bar backed by this toolbar only after it
		// has been installed here.
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onLoggedInResume() {
		super.onLoggedInResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		// Pairs with the activateApp call in onLoggedInResume; deactivation is logged before the
		// superclass pause runs.
		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}

	@Override
	protected BaseFragmentActivity.ActionBarStyle getActionBarStyle() {
		return BaseFragmentActivity.ActionBarStyle.TOOLBAR;
	}

	/**
	 * The private key constants are shared by the constructors that write extras and the static
	 * helpers that read them, so a key changed here stays consistent on both sides.
	 */
	public static class CreateIntent extends Intent {
		private static final String BOARD_DTO = "BOARD_DTO";
		private static final String BOARD_ID = "BOARD_ID";
		private static final String ARTICLE_DTO = "ARTICLE_DTO";
		private static final String FROM = "from";

		public static Optional<ForumBoardDto> findBoardDto(Bundle arguments) {
			// A missing key gives an empty Optional; a value stored under the key with another
			// type throws ClassCastException at the cast.
			return Optional.fromNullable((ForumBoardDto) arguments.getSerializable(BOARD_DTO));
		}

		public static Optional<String> finalBoardId(Bundle arguments) {
			return Optional.fromNullable(arguments.getString(BOARD_ID));
		}

		public static Optional<ForumArticleDto> findArticleDto(Bundle arguments) {
			return Optional.fromNullable((ForumArticleDto) arguments.getSerializable(ARTICLE_DTO));
		}

		/**
		 * Unlike the other readers this returns null rather than an Optional when FROM is absent.
		 */
		public static IAnalyticsService.ForumBoardFrom getFrom(Bundle args) {
			return (IAnalyticsService.ForumBoardFrom) args.getSerializable(FROM);
		}

		/**
		 * Sets only BOARD_ID and FROM, so findBoardDto and findArticleDto come back empty for this
		 * intent.
		 */
		public CreateIntent(Context context, String boardId, IAnalyticsService.ForumBoardFrom from) {
			this.setClass(context, ArticleListActivity.class);
			this.putExtra(BOARD_ID, boardId);
			this.putExtra(FROM, from);
		}

		public CreateIntent(Context context, ForumBoardDto boardDto, IAnalyticsService.ForumBoardFrom from) {
			this.setClass(context, ArticleListActivity.class);
			this.putExtra(BOARD_DTO, boardDto);
			this.putExtra(FROM, from);
		}

		public CreateIntent(Context context, ForumBoardDto boardDto, ForumArticleDto articleDto, IAnalyticsService.ForumBoardFrom from) {
			this.setClass(context, ArticleListActivity.class);
			this.putExtra(BOARD_DTO, boardDto);
			this.putExtra(ARTICLE_DTO, articleDto);
			this.putExtra(FROM, from);
		}
	}
}
