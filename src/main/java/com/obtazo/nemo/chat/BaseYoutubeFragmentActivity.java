/*
 * Hosts a YouTube player fragment inside an action bar activity, passing each lifecycle callback
 * first to a shared BaseActivityHelper and then to the subclass hooks named onLoggedIn*.
 * Subclasses supply the video id and call initPlayerFragment after setting a layout that contains
 * the youtubePlayerFragment container. When initialization succeeds, the player loads the video
 * and reports fullscreen changes. Each change sets isFullscreen and lays out the action bar, the
 * player height and the other views again. A recoverable failure shows a dialog whose result comes
 * back through onActivityResult and starts initialization again.
 */
package com.obtazo.nemo.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseActivityHelper;
import com.obtazo.nemo.R;

public abstract class BaseYoutubeFragmentActivity extends ActionBarActivity {
	
	/**
	 * Used both to load the embedded player and to build the intent that opens the video in the
	 * YouTube app.
	 */
	abstract  public String getVideoId();
	
	/**
	 * Runs before super.onCreate and before the helper is created, so it must not call
	 * helper-backed methods such as addToSession.
	 */
	protected void beforeOnCreate() {}

	private Menu actionBarMenu;
	private BaseActivityHelper helper;
	private LinearLayout youtubePlayerFragment;
	private YouTubePlayerSupportFragment youtubeFragment;

	private boolean isFullscreen;

	/**
	 * Needs initPlayerFragment to have run, because it reads the container's layout params; the
	 * cast assumes the container sits in a RelativeLayout.
	 */
	private void doLayout() {
		RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) youtubePlayerFragment.getLayoutParams();
		if (isFullscreen) {
			// When in fullscreen, the visibility of all other views than the player should be set to GONE and the player should
			// be laid out across the whole screen.
			getSupportActionBar().hide();
			playerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			showHideOtherViews(View.GONE);
		} else {
			getSupportActionBar().show();
			playerParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			showHideOtherViews(View.VISIBLE);
		}
	}

	/**
	 * Subclasses override this to set their own views to GONE in fullscreen and back to VISIBLE
	 * otherwise; the default leaves them as they are.
	 */
	protected void showHideOtherViews(int visibility) {
		
	}

	protected void initPlayerFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		youtubePlayerFragment = (LinearLayout) findViewById(R.id.youtubePlayerFragment);
		youtubeFragment = new YouTubePlayerSupportFragment();

		// The fragment is committed before initialize is called, and the result arrives later
		// through onInitializedListener.
		fragmentTransaction.add(R.id.youtubePlayerFragment, youtubeFragment);
		fragmentTransaction.commit();

		youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", onInitializedListener);
	}

	private final YouTubePlayer.OnFullscreenListener onFullscreenListener = new YouTubePlayer.OnFullscreenListener() {

		public void onFullscreen(boolean _isFullscreen) {

			isFullscreen = _isFullscreen;
			doLayout();
		}
	};

	private final YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
			if (errorReason.isUserRecoverableError()) {
				// The UPDATE_YOUTUBE ordinal is the request code so that onLoggedInActivityResult
				// can recognise the return from this dialog and initialize again.
				errorReason.getErrorDialog(BaseYoutubeFragmentActivity.this, ChattingRequestCode.UPDATE_YOUTUBE.ordinal()).show();
			} else {
				String errorMessage = String.format(getString(R.string.error_youtube_not_recoverable), errorReason.toString());
				Toast.makeText(BaseYoutubeFragmentActivity.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
			// A restored player keeps its earlier video and settings, so loading and listener
			// setup run only on a fresh initialization.
			if (!wasRestored) {
				player.loadVideo(getVideoId());
				player.addFullscreenControlFlag(4);
				player.addFullscreenControlFlag(8);
				player.setOnFullscreenListener(onFullscreenListener);

			}
		}
	};

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		helper.onActivityResult(requestCode, resultCode, data);
		onLoggedInActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		doLayout();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		beforeOnCreate();
		super.onCreate(savedInstanceState);
		helper = new BaseActivityHelper(this);
		helper.onCreate();
		onLoggedInCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.actionbar_logo_home);

		helper.onCreateFinished();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		boolean showMenu = onLoggedInCreateOptionsMenu(menu);
		if (showMenu) {
			actionBarMenu = menu;
		}
		return showMenu;
	}

	public final <T> IFuture<T> addToSession(IFuture<T> future) {
		return helper.addToSession(future);
	}

	@Override
	protected void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key on press leaves the action to onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		// The hardware menu key opens the overflow item only if the kept menu has it and it is
		// visible; otherwise the key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && actionBarMenu != null && actionBarMenu.findItem(R.id.overflowMenuItem) != null
				&& actionBarMenu.findItem(R.id.overflowMenuItem).isVisible()) {
			actionBarMenu.performIdentifierAction(R.id.overflowMenuItem, 0);
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ChattingRequestCode.UPDATE_YOUTUBE.ordinal()) {
			youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", onInitializedListener);
		}
	}

	protected abstract void onLoggedInCreate(Bundle savedInstanceState);

	public boolean onLoggedInCreateOptionsMenu(Menu menu) {
		return false;
	}

	protected void onLoggedInResume() {
	}

	protected void onLoggedInStart() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.youtubeItem:
			// Hands the video to the YouTube app and closes this screen, so the user does not
			// return to the embedded player.
			startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this, getVideoId(), true, false));
			finish();
			break;
		}

		// Returns true for every item, including ones not handled here, so they count as consumed.
		return true;
	}

	@Override
	protected void onPause() {
		// Teardown callbacks reach the helper before super, while setup callbacks call super
		// first.
		helper.onPause();
		super.onPause();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		helper.onResume();
		onLoggedInResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart();
		onLoggedInStart();
	}

	@Override
	protected void onStop() {
		helper.onStop();
		super.onStop();
	}

}
