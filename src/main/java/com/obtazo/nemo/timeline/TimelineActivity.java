/*
 * Shows one user's timeline: a screen keyed by a uid extra that builds a paged article list and
 * fills a single adapter from several separate account lookups. Static factories pack the uid and
 * optional extras into an Intent, and onLoggedInCreate reads them back. It then wires the recycler
 * view to the adapter and starts asynchronous requests through addToSession, each pushing its
 * result into the adapter when it completes. Options-menu handling is delegated to the adapter,
 * and a result for any of the three request codes relaunches the screen.
 */
package com.obtazo.nemo.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService.InviteFriendFrom;
import com.obtazo.nemo.forum.view.reply.AddPalTutorialView;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;

import java.util.List;

public class TimelineActivity extends BaseActivity {

	/**
	 * Request codes checked in onLoggedInActivityResult; a result for any of the three leads to
	 * restart.
	 */
	public static final int REQUEST_CODE_TIMELINE = 3;
	public static final int REQUEST_CODE_EDIT_DESCRIPTION = 4;
	public static final int REQUEST_CODE_CREATE_PAL_PLUS_ID = 5;

	private TimelineAdapter timelineAdapter;
	
	public static Intent createIntent(Context from, String uid, InviteFriendFrom inviteFriendFrom) {
		Intent intent = createIntent(from, uid);
		
		// The "from" extra is added only when a source is given, so extractFrom yields null
		// otherwise.
		if (inviteFriendFrom != null) {
			intent.putExtra("from", inviteFriendFrom);
		}
		
		return intent;
	}
	
	/**
	 * Layers the QR-code flag on the three-argument factory; fromQrCode reads false when the extra
	 * is absent.
	 */
	public static Intent createIntent(Context from, String uid, InviteFriendFrom inviteFriendFrom, boolean fromQrcode){
		Intent intent = createIntent(from, uid, inviteFriendFrom);
		intent.putExtra("fromQrcode", fromQrcode);
		return intent;
	}

	/**
	 * The flag is read only after the account info arrives, and decides whether tryShowTutorial
	 * runs.
	 */
	public static Intent createIntentAndShowTutorial(Context from, String uid, InviteFriendFrom from2) {
		Intent intent = createIntent(from, uid, from2);
		intent.putExtra("showTutorial", true);
		return intent;
	}
	
	public static Intent createIntent(Context from, String uid) {
		Intent intent = new Intent(from, TimelineActivity.class);
		intent.putExtra("uid", uid);
		return intent;
	}

	private String extractUid(Intent intent) {
		return intent.getStringExtra("uid");
	}
	
	private boolean fromQrCode(Intent intent) {
		return intent.getBooleanExtra("fromQrcode", false);
	}

	private InviteFriendFrom extractFrom(Intent intent) {
		return (InviteFriendFrom) intent.getSerializableExtra("from");
	}
	
	@Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_timeline);

        final String uid = extractUid(getIntent());
        
        LoadMoreRecyclerView recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        
        // The adapter holds all per-user state; every callback below writes into it rather than
        // into views directly.
        timelineAdapter = new TimelineAdapter(uid, extractFrom(getIntent()), findViewById(R.id.verticalLine), fromQrCode(getIntent()));
        recyclerView.setAdapter(timelineAdapter);

        // Hands the daemon the articles already loaded and appends whatever list the returned
        // future yields.
        recyclerView.setOnLoadMoreListener(() -> {
            return addToSession(NemoManagers.forumDaemon.listArticlesByAuthor(uid, timelineAdapter.getArticles())).consume(o -> {
                List articles = (List)o;
                timelineAdapter.addArticles(articles);
            });
        });
        recyclerView.startLoading();

        // These four account requests are independent and can complete in any order, so the
        // adapter may hold partial data at any moment.
        addToSession(NemoManagers.accountDaemon.findAccount(uid)).consume(o -> {
            AccountDto dto = o;
            setTitle(dto.getNickname());
            timelineAdapter.setDto(dto);
        });
        
        addToSession(NemoManagers.accountDaemon.getCreditByUid(uid)).consume(o -> {
            AccountCreditDto dto = o;
            timelineAdapter.setCredit(dto);
        });
        
        addToSession(NemoManagers.accountDaemon.getAccountInfoByUid(uid)).consume(o -> {
            AccountInfoDto accountInfoDto = o;
            timelineAdapter.setInfo(accountInfoDto);
            // The tutorial check sits in this callback so it runs only after the account info has
            // been set on the adapter.
            boolean show = getIntent().getBooleanExtra("showTutorial", false);
            if(show){
            	tryShowTutorial();
            }
        });
        
        addToSession(NemoManagers.accountDaemon.isFollowing(uid)).consume(o -> {
            timelineAdapter.setFollowing(o);
        });

		// Unlike the lookups above, this friend lookup is synchronous and set at once.
		timelineAdapter.setAccount(NemoManagers.friendManager.findFriendByFriendId(uid));
    }

	private void tryShowTutorial() {
		// Waits 100 ms, then shows the tutorial only if the adapter reports its action view holder
		// bound; otherwise nothing is shown and there is no retry.
		Futures.delayed(100L).whenComplete(() -> {
			if(timelineAdapter.isActionViewHolderBinded()){
				AddPalTutorialView tutorialView = (AddPalTutorialView) findViewById(R.id.tutorialView);
				tutorialView.setVisibility(View.VISIBLE);
				tutorialView.setRoleY(timelineAdapter.getTutorialViewStartY());
			}
		});
	}

	/**
	 * Builds a fresh Intent carrying only uid and source, then finishes this instance so one
	 * timeline replaces the other.
	 */
	void restart() {
		startActivity(createIntent(this, extractUid(getIntent()), extractFrom(getIntent())));
		finish();
	}
	
	@Override
	public boolean onLoggedInCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_timeline, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return timelineAdapter.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The adapter gets the first chance; items it does not handle fall through to the base
		// class.
		return timelineAdapter.menuItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked; resultCode and data are ignored.
		if(requestCode == REQUEST_CODE_TIMELINE) {
			restart();
		}
		
		if(requestCode == REQUEST_CODE_EDIT_DESCRIPTION){
			restart();
		}

		if(requestCode == REQUEST_CODE_CREATE_PAL_PLUS_ID){
			restart();
		}
	}
}
