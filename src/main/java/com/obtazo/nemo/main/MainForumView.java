/*
 * Shows the user's recommended and favorite boards in one list and lets them open a board or
 * unfavorite it. Each resume either reloads both lists from the forum daemon in the background or
 * only redraws the rows. After a reload, or on a later resume, it syncs the list with the server,
 * at most once every five minutes. The broadcast receiver sets the reload flag or patches rows in
 * the adapter. The options menu starts board creation. A five-step showcase tutorial is driven by
 * the step counter.
 */
package com.obtazo.nemo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.ArticleListActivity;
import com.obtazo.nemo.forum.BoardCategoryListActivity;
import com.obtazo.nemo.forum.BoardListAdapter;
import com.obtazo.nemo.forum.CreateBoardActivity;
import com.obtazo.nemo.forum.FavoriteBoardListAdapter;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.nemo.widget.ShowcaseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * show user favorite boards, provide operation to unfavorite the boards.
 */
public class MainForumView extends MainFragment {
    
    /**
     * Request code passed to startActivityForResult for CreateBoardActivity and matched again in
     * onActivityResult.
     */
    private final static int CODE_CREATE_BOARD = 0;
    
    /**
     * Holds the recommended boards followed by the favorites; it is created in createViewForForum,
     * so resume and receiver code needs onCreateView to have run first.
     */
    private FavoriteBoardListAdapter favoritesAdapter;
    
    /**
     * Each task field is non-null only while that task is running; the null checks before creating
     * one keep two loads or two syncs from overlapping.
     */
    private RpcAsyncTask<Void, Void, List<ForumBoard>> syncBoardTask;
    private RpcAsyncTask<Void, Void, Pair<List<ForumBoard>, List<ForumBoard>>> listFavoriteTask;
    
    /**
     * Time of the last sync whose result was applied; starting at 0 makes the first
     * trySyncFromServer pass the five-minute check, since the current time minus 0 is far above
     * 300000 ms.
     */
    private long lastSyncFavoriteBoardtime = 0l;
    /**
     * Starts true so the first resume does a full load; afterwards only a reload-favorites
     * broadcast sets it again.
     */
    private boolean needReloadFavorite = true;
    private View mainForumViewProgressBar;
    private View tutorialTextView;
    
    private ShowcaseView showCaseEffectView;
    /**
     * Index of the tutorial screen to show next: 0 to 4 pick a screen in shouldShowTutorial, and
     * any higher value ends the tutorial and resets it to 0.
     */
    private int step;
    
    private View createViewForForum(LayoutInflater inflater, ViewGroup container) {
        View fragmentView = inflater.inflate(R.layout.view_forum, container, false);
        RecyclerView boardListView = (RecyclerView) fragmentView.findViewById(R.id.boardListView);
        boardListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        mainForumViewProgressBar = fragmentView.findViewById(R.id.mainForumViewProgressBar);
        tutorialTextView = fragmentView.findViewById(R.id.tutorialTextView);
        
        View viewCategoryListBtn = fragmentView.findViewById(R.id.viewCategoryListBtn);
        viewCategoryListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BoardCategoryListActivity.class));
            }
        });
        
        favoritesAdapter = new FavoriteBoardListAdapter(new BoardListAdapter.OnBoardClickListener() {
            @Override
            public void onClick(BoardListAdapter.BoardViewHolder holder, int position) {
                final ForumBoard board = favoritesAdapter.getItem(position);
                // A row of view type 0 opens the board's article list; a row of any other type
                // asks for confirmation and then unfavorites the board.
                if (favoritesAdapter.getItemViewType(position) == 0){
                    startActivity(new ArticleListActivity.CreateIntent(getActivity(), board.getForumBoardDto(), IAnalyticsService.ForumBoardFrom.favorite));
                } else {
                    CustomAlertDialogBuilder.create(getActivity())
                        .setTitle(R.string.unfavorite_board_title)
                        .setMessage(R.string.unfavorite_board_message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unfavorites through the daemon and then drops the row from the
                                // adapter directly, so the list updates without a reload.
                                NemoManagers.forumDaemon.localUnfavoriteBoard(board.getForumBoardDto());
                                favoritesAdapter.removeForumBoard(board);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                }
            }
        });
        boardListView.setAdapter(favoritesAdapter);
        
        return fragmentView;
    }
    
    @Override
    protected void doOnResume() {
        // The flag is cleared before the load starts, so later resumes skip the full load unless a
        // broadcast sets it again.
        if (needReloadFavorite){
            needReloadFavorite = false;
            tryListAndSyncFavorites();
        } else {
            // Only redraws rows with the data already held, then tries a throttled server sync.
            favoritesAdapter.notifyDataSetChanged();
            trySyncFromServer();
        }
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows are redrawn when forum temp images finish transferring, so the rows can show
            // the new files.
            if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.FORUM_TEMP_IMAGES)) {
                favoritesAdapter.notifyDataSetChanged();
            }
            if (ForumEvent.matchReloadFavoriteBoards(intent)) {
                // Only marks the list stale; the reload waits for the next doOnResume rather than
                // running while the fragment may be hidden.
                needReloadFavorite = true;
            }

            if (ForumEvent.matchReloadAfterReportAbuseBoard(intent)) {
                String boardId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID");
                // Updates the reported state of the board with this id inside the adapter, without
                // a reload.
                favoritesAdapter.updateReported(boardId);
            }

            if (ForumEvent.matchEnterBoard(intent)) {
                String boardId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID");
                // When the enter time extra is missing, the time of receipt is used instead.
                long enterTime = intent.getLongExtra("com.obtazo.nemo.forum.model.KEY_ENTER_TIME", System.currentTimeMillis());
                favoritesAdapter.updateLocalLastUpdateTime(boardId, enterTime);
            }

        }
    };
    
    @Override
    protected BroadcastReceiver getBroadcastReceiver(){
        return receiver;
    }
    
    @Override
    protected List<String> getIntentFilterActions() {
        // The two actions returned here go with getBroadcastReceiver; the receiver then tells the
        // specific events apart with the matcher calls.
        return Arrays.asList("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME",
                "com.obtazo.nemo.forum.model.FORUM_EVENT");
    }
    
    private void nextTutorial(int showcaseLayoutId, int showcaseViewId) {
        ShowcaseView.ConfigOptions configOptions = new ShowcaseView.ConfigOptions();
        // Touches outside the showcase are blocked, so the user can only move on through the
        // showcase button.
        configOptions.blockAnyTouch = true;
        showCaseEffectView = ShowcaseView
                .insertShowcaseView(showcaseLayoutId, showcaseViewId, getActivity(), 0.5f, configOptions);
        // insertShowcaseView can return null; then no button handler is set and step does not
        // advance, so the tutorial stops at that screen.
        if (showCaseEffectView != null) {
            showCaseEffectView.setEndButtonAlignParentLeftRight(RelativeLayout.ALIGN_PARENT_LEFT);
            showCaseEffectView.overrideButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // step is raised before shouldShowTutorial runs, so that call shows the next
                    // screen; pressing the button on screen 4 makes step 5, which ends the
                    // tutorial.
                    step++;
                    showCaseEffectView.onClick(v);
                    shouldShowTutorial();
                }
            });
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_CREATE_BOARD:
                    // On a successful board creation, the board returned in the "forumBoardDto"
                    // extra is opened at once, with the creator source passed for analytics.
                    startActivity(new ArticleListActivity.CreateIntent(getActivity(), (ForumBoardDto)data.getSerializableExtra("forumBoardDto"), IAnalyticsService.ForumBoardFrom.creator));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu, and with it the create-board button, only appears in supported
        // countries.
        if (NemoManagers.forumDaemon.isInSupportedCountries()){
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_main_forum_list, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createViewForForum(inflater, container);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.mainCreateBoardBtn:
                startActivityForResult(new Intent(getActivity(), CreateBoardActivity.class), CODE_CREATE_BOARD);
                break;
            default:
                // Items other than create-board go to the superclass, and its answer is returned.
                handled  = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A tutorial starts only when the page becomes visible, no showcase is currently shown,
        // and the preference still asks for one.
        if (isVisibleToUser && showCaseEffectView == null && NemoManagers.pref.shouldShowCaseForum()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the 300 ms delay because the user may have left the
                    // page; the preference is cleared only when the tutorial actually starts.
                    if (isVisible()) {
                        NemoManagers.pref.setShowCaseForum(false);
                        shouldShowTutorial();
                    }
                }
            }, 300l);
        }
        
    }
    
    private void shouldShowTutorial() {
        // Step 0 also logs the showcase to analytics, so it is logged once per tutorial run.
        if (step == 0) {
            AnalyticsServices.getInstance().showShowcaseView(IAnalyticsService.ShowCaseType.forum);
            nextTutorial(R.layout.view_showcase_forum, R.id.mainForumTab);
        } else if (step == 1) {
            nextTutorial(R.layout.view_showcase_forum_picks, R.id.mainForumTab);
        } else if (step == 2) {
            nextTutorial(R.layout.view_showcase_forum_search, R.id.viewCategoryListBtn);
        } else if (step == 3) {
            nextTutorial(R.layout.view_showcase_forum_hot, R.id.mainRecommendForumTab);
        } else if (step == 4) {
            nextTutorial(R.layout.view_showcase_forum_create_board, R.id.mainCreateBoardBtn);
        } else {
            // Clearing the view lets setUserVisibleHint start a tutorial again, although the
            // cleared preference normally stops it.
            showCaseEffectView = null;
            step = 0;
        }
    }
    
    private void tryListAndSyncFavorites() {
        // A load already in progress is left alone rather than started twice.
        if (listFavoriteTask == null){
            listFavoriteTask = new RpcAsyncTask<Void, Void, Pair<List<ForumBoard>, List<ForumBoard>>>(getActivity()) {
                @Override
                protected Pair<List<ForumBoard>, List<ForumBoard>> doInBackground(Void... params) throws AsyncException {
                    // Both lists are fetched one after the other off the main thread; an
                    // AsyncException from either one fails the whole task.
                    List<ForumBoard> recommendedBoards = NemoManagers.forumDaemon.listRecommendBoards();
                    List<ForumBoard> favoriteBoards = NemoManagers.forumDaemon.listFavoriteBoards();
                    return new Pair<List<ForumBoard>, List<ForumBoard>>(recommendedBoards, favoriteBoards);
                }

                @Override
                protected void onPreExecute() {
                    mainForumViewProgressBar.setVisibility(View.VISIBLE);
                }
                
                @Override
                protected void postExecute() {
                    mainForumViewProgressBar.setVisibility(View.GONE);
                    // The field is cleared so a later resume can start a new load.
                    listFavoriteTask = null;
                }
    
                @Override
                protected void postExecuteSuccess(Pair<List<ForumBoard>, List<ForumBoard>> result) {
                    List<ForumBoard> recommendedBoards = result.first;
                    List<ForumBoard> favoriteBoards = result.second;
                    // The tutorial text is shown only when both lists are empty, for example 0
                    // recommended and 0 favorites; a single board of either kind hides it.
                    if (recommendedBoards.isEmpty() && favoriteBoards.isEmpty()){
                        tutorialTextView.setVisibility(View.VISIBLE);
                    } else {
                        tutorialTextView.setVisibility(View.GONE);
                    }
                    // Recommended boards come first, then the favorites, in the order the daemon
                    // returned them.
                    List<ForumBoard> boards = new ArrayList<>(recommendedBoards);
                    boards.addAll(favoriteBoards);
                    favoritesAdapter.reset(boards);
                    // A sync follows the load but still obeys the five-minute limit, so a reload
                    // within five minutes of the last sync shows only local data.
                    trySyncFromServer();
                }
            };
            listFavoriteTask.execute();
        }
    }
    
    private void trySyncFromServer() {
        // 5 * 60 * 1000 is 300000 ms; with the last sync at time t, a call at t + 200000 does
        // nothing, while a call at t + 300000 starts a sync.
        if (syncBoardTask == null && System.currentTimeMillis() - lastSyncFavoriteBoardtime >= 5 * 60 * 1000){
            // Copy of the adapter's boards taken when the task starts; it is both sent to the
            // server and used later to spot changes made while the task ran.
            final List<ForumBoard> boards = new ArrayList<ForumBoard>(favoritesAdapter.getBoards());
            syncBoardTask = new RpcAsyncTask<Void, Void, List<ForumBoard>>(getActivity()) {
                @Override
                protected List<ForumBoard> doInBackground(Void... params) throws AsyncException, DomainException {
                    // Sends a copy of the boards the adapter held when the task started; the result
                    // replaces them wholesale in postExecuteSuccess unless the adapter changed meanwhile.
                    return NemoManagers.forumDaemon.refreshFavoriteBoards(boards);
                }
                
                @Override
                protected void postExecute() {
                    syncBoardTask = null;
                }
                
                @Override
                protected void postExecuteSuccess(List<ForumBoard> result) {
                    // If the adapter changed meanwhile, for example through an unfavorite or a
                    // reload, the result is dropped; the timestamp then stays old, so the next
                    // resume tries to sync again.
                    if (!boards.equals(favoritesAdapter.getBoards())) {
                        return;
                    }
                    favoritesAdapter.replace(result);
                    // The throttle time is only set once a result has been applied, so failed or
                    // dropped syncs do not delay the next try.
                    lastSyncFavoriteBoardtime = System.currentTimeMillis();
                }
            };
            syncBoardTask.execute();
        }
    }
}
