/*
 * Shows the user's favorite boards in a list with pull-to-refresh, and shows a tutorial view
 * instead when there are none. onCreateView starts a task that lists favorites through
 * NemoManagers.forumDaemon. When that task succeeds, it sorts the boards newest first, fills the
 * adapter and starts a server sync whose result replaces the adapter contents. Each task is kept
 * in a field that its postExecute clears, so a new one starts only when the field is null. A
 * broadcast receiver redraws the list when images arrive, reloads it on request, and marks
 * reported or entered boards in the adapter.
 */
package com.obtazo.nemo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CustomSwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.ArticleListActivity;
import com.obtazo.nemo.forum.BoardListAdapter;
import com.obtazo.nemo.forum.FavoriteBoardListAdapter;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainFavoriteBoardsFragment extends BaseFragment {

    private RecyclerView boardListView;
    private android.support.v4.widget.CustomSwipeRefreshLayout swipeRefreshLayout;
    private FavoriteBoardListAdapter favoritesAdapter;
    private View tutorialView;

    private RpcAsyncTask<Void, Void, List<ForumBoard>> listFavoriteTask;
    private RpcAsyncTask<Void, Void, List<ForumBoard>> syncBoardTask;

    /**
     * Starting at zero means the five-minute staleness check in trySyncFromServer always passes
     * before the first successful sync.
     */
    private long lastSyncFavoriteBoardTime = 0;

    /**
     * The checks are independent ifs, so one intent that matches several events triggers each
     * action in turn.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.FORUM_TEMP_IMAGES)) {
                favoritesAdapter.notifyDataSetChanged();
            }
            if (ForumEvent.matchReloadFavoriteBoards(intent)) {
                tryListAndSyncFavorites();
            }
            if (ForumEvent.matchReloadAfterReportAbuseBoard(intent)) {
                String boardId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID");
                favoritesAdapter.updateReported(boardId);
            }
            if (ForumEvent.matchEnterBoard(intent)) {
                String boardId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID");
                // If the intent carries no enter time, the board is stamped with the time of
                // receipt.
                final long enterTime = intent.getLongExtra("com.obtazo.nemo.forum.model.KEY_ENTER_TIME", System.currentTimeMillis());
                favoritesAdapter.updateLocalLastUpdateTime(boardId, enterTime);
            }
        }
    };

    // newest first
    private Comparator<ForumBoard> forumBoardComparator = (forumBoard1, forumBoard2) -> Long.compare(forumBoard2.getForumBoardDto()
            .getLastUpdateTime(), forumBoard1.getForumBoardDto().getLastUpdateTime());

    /**
     * Assigns the view and adapter fields that the task callbacks use. onCreateView starts the
     * list task before calling this, so those callbacks must not run before this method returns.
     */
    private View createViewForForum(LayoutInflater inflater, ViewGroup container) {
        View fragmentView = inflater.inflate(R.layout.fragment_main_favorite_boards, container, false);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        swipeRefreshLayout.setProgressViewOffset(false, 0, NemoUIs.toPixel(getActivity(), 66));
        // A pull always forces a sync, bypassing the five-minute staleness window.
        swipeRefreshLayout.setOnRefreshListener(() -> trySyncFromServer(true));
        boardListView = (RecyclerView) fragmentView.findViewById(R.id.boardListView);
        boardListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tutorialView = fragmentView.findViewById(R.id.tutorialView);
        fragmentView.findViewById(R.id.tutorialButton).setOnClickListener(view -> showRecommendedBoardList());
        BoardListAdapter.OnBoardClickListener onBoardClickListener = (viewHolder, position) -> {
            final ForumBoard board = viewHolder.getBoard();
            // Visible boards open their article list. For any other board, the user is asked to
            // unfavorite it, and confirming removes it both through the daemon and from the
            // adapter.
            if (board.isVisible()) {
                startActivity(new ArticleListActivity.CreateIntent(getActivity(), board.getForumBoardDto(), IAnalyticsService.ForumBoardFrom.favorite));
            }else{
                CustomAlertDialogBuilder.create(getActivity()).setTitle(R.string.unfavorite_board_title).setMessage(R.string.unfavorite_board_message)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    NemoManagers.forumDaemon.localUnfavoriteBoard(board.getForumBoardDto());
                    favoritesAdapter.removeForumBoard(board); 
                }
                ).setNegativeButton(R.string.cancel, null).show();
            }
        };
        favoritesAdapter = new FavoriteBoardListAdapter(onBoardClickListener);
        boardListView.setAdapter(favoritesAdapter);
        return fragmentView;
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction, so only one
     * recommendation dialog remains. Adding to the back stack lets Back undo the transaction.
     */
    private void showRecommendedBoardList() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        RecommendedBoardListDialog newFragment = new RecommendedBoardListDialog();
        newFragment.show(ft, "dialog");
    }

    /*
     * (non-Javadoc)
     * @see com.obtazo.nemo.BaseFragment#getBroadcastReceiver()
     */
    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    /*
     * (non-Javadoc)
     * @see com.obtazo.nemo.BaseFragment#getIntentFilterActions()
     */
    @Override
    protected List<String> getIntentFilterActions() {
        // Only these two actions reach the receiver, which then tells the events apart with its
        // matchers.
        return Arrays.asList("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME",
                "com.obtazo.nemo.forum.model.FORUM_EVENT");
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tryListAndSyncFavorites();
        return createViewForForum(inflater, container);
    }

    private void tryListAndSyncFavorites() {
        // While a listing is already running, further requests are dropped rather than queued.
        if (listFavoriteTask == null) {
            listFavoriteTask = new RpcAsyncTask<Void, Void, List<ForumBoard>>(getActivity()) {
                @Override
                protected List<ForumBoard> doInBackground(Void... params) throws AsyncException {
                    return NemoManagers.forumDaemon.listFavoriteBoards();
                }

                @Override
                protected void postExecute() {
                    listFavoriteTask = null;
                }

                @Override
                protected void postExecuteSuccess(List<ForumBoard> favoriteBoards) {
                    // An empty result swaps the list out for the tutorial view, and a non-empty
                    // one swaps it back.
                    if (favoriteBoards.isEmpty()) {
                        tutorialView.setVisibility(View.VISIBLE);
                        boardListView.setVisibility(View.GONE);
                    } else {
                        tutorialView.setVisibility(View.GONE);
                        boardListView.setVisibility(View.VISIBLE);
                    }
                    // Sorts by descending last update time, so the board changed most recently
                    // comes first.
                    Collections.sort(favoriteBoards, forumBoardComparator);
                    favoritesAdapter.reset(favoriteBoards);
                    // Each successful local listing is followed by a forced server sync, even if a
                    // sync finished moments ago.
                    trySyncFromServer(true);
                }
            };
            listFavoriteTask.execute();
        }
    }

    private void trySyncFromServer(boolean refresh) {
        // When a sync is already running, the spinner is stopped and no second sync starts. The
        // running task stops the spinner again when it ends.
        if (syncBoardTask != null) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            final long now = System.currentTimeMillis();
            // Example: with refresh false and the last sync three minutes ago, 180000 is less than
            // 300000, so no sync runs and only the spinner is stopped. Every call in this class
            // currently passes true.
            if (refresh || now - lastSyncFavoriteBoardTime >= 5 * 60 * 1000) {// if refresh or stale for five minutes
                syncBoardTask = new RpcAsyncTask<Void, Void, List<ForumBoard>>(getActivity()) {
                    @Override
                    protected List<ForumBoard> doInBackground(Void... params) throws AsyncException, DomainException {
                        // Sends the boards currently held by the adapter to the daemon and gets
                        // back a refreshed list.
                        return NemoManagers.forumDaemon.refreshFavoriteBoards(favoritesAdapter.getBoards());
                    }

                    @Override
                    protected void postExecute() {
                        // Clearing the field allows the next call to start a new sync.
                        syncBoardTask = null;
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    protected void postExecuteSuccess(List<ForumBoard> result) {
                        favoritesAdapter.replace(result);
                        // The sync time is recorded only on success, so a failed sync leaves the
                        // earlier timestamp and the list is still seen as stale.
                        lastSyncFavoriteBoardTime = System.currentTimeMillis();
                    }
                };
                syncBoardTask.execute();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

}
