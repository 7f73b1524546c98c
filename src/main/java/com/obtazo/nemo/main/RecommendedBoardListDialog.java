/*
 * Shows recommended forum boards in a titleless dialog, lets the user tick any of them, and
 * favorites the ticked boards when the check button is pressed. Creating the view starts an
 * RpcAsyncTask that loads the list in the background and hands it to the adapter. Ticks live in a
 * set of ForumBoardDto that the adapter queries through isBoardSelected. Favoriting chains one
 * request per ticked board into a single future kept in a FutureSession, which onDetach purges,
 * and the dialog dismisses itself once that future completes.
 */
package com.obtazo.nemo.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtazo.future.Consumer;
import com.obtazo.future.Function;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.FutureSession;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.RecommendedBoardListAdapter;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.OneTimeLoadingProgressBar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecommendedBoardListDialog extends DialogFragment {

    private OneTimeLoadingProgressBar progressBar;
    private RecommendedBoardListAdapter adapter;

    private RpcAsyncTask<Void, Void, List<ForumBoard>> listRecommendedBoardsTask;
    private FutureSession futureSession;

    /**
     * Uses ForumBoardDto's equals and hashCode, so a board is held at most once however often it
     * is toggled; HashSet iteration order is unspecified, and it sets the order of the favorite
     * requests.
     */
    private Set<ForumBoardDto> selectedBoards = new HashSet<>();

    /**
     * Handed to the adapter as its selection check, so the adapter and the toggle logic read the
     * same set.
     */
    final boolean isBoardSelected(ForumBoardDto board) {
        return selectedBoards.contains(board);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title bar; the theme resource supplies the rest of
        // its look.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NemoDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_recommended_board_list, container, false);
        RecyclerView boardList = (RecyclerView) rootView.findViewById(R.id.boardList);
        // Must exist before tryListRecommendedBaords runs, because the task's onPreExecute shows
        // it.
        progressBar = OneTimeLoadingProgressBar.createForContentViewInLayout(boardList, rootView);
        boardList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // A row click adds the board to selectedBoards or removes it if it is already there, then
        // redraws only that row.
        adapter = new RecommendedBoardListAdapter((holder, position) -> {
             ForumBoardDto board = holder.getBoard().getForumBoardDto();
            if (selectedBoards.contains(board)) {
                selectedBoards.remove(board);
            } else {
                selectedBoards.add(board);
            }
            // The lambda reads the adapter field at click time, by which point the assignment has
            // finished.
            adapter.notifyItemChanged(position);
        }, dto -> isBoardSelected(dto));
        boardList.setAdapter(adapter);
        // The dialog always closes; favorites are only requested when at least one board is
        // ticked, and then it closes once they are done, as closing purges their session.
        rootView.findViewById(R.id.checkBtn).setOnClickListener(v -> {
            if (!selectedBoards.isEmpty()) {
                batchFavoriteBoards();
            } else {
                dismiss();
            }
        });
        // Loading starts as soon as the view exists; the null check inside skips the call while a
        // load is still in progress.
        tryListRecommendedBaords();
        return rootView;
    }

    @Override
    public void onDetach() {
        // Clearing the field after the purge lets a later addToSession start a fresh session
        // instead of reusing a purged one.
        if (futureSession != null) {
            futureSession.purge();
            futureSession = null;
        }
        super.onDetach();
    }

    private void tryListRecommendedBaords() {
        // A non-null task means a load is in flight; postExecute clears the field so another load
        // can start afterwards.
        if (listRecommendedBoardsTask == null) {
            listRecommendedBoardsTask = new RpcAsyncTask<Void, Void, List<ForumBoard>>(getActivity()) {

                @Override
                protected List<ForumBoard> doInBackground(Void... params) throws AsyncException {
                    return NemoManagers.forumDaemon.listRecommendBoards();
                }

                @Override
                protected void onPreExecute() {
                    progressBar.show();
                }

                @Override
                protected void postExecute() {
                    progressBar.hide();
                    listRecommendedBoardsTask = null;
                }

                @Override
                protected void postExecuteSuccess(List<ForumBoard> favoriteBoards) {
                    // The parameter name aside, these are the recommended boards returned by
                    // listRecommendBoards, and they replace the adapter's contents.
                    adapter.reset(favoriteBoards);
                }
            };
            listRecommendedBoardsTask.execute();
        }
    }

    /**
     * Creates the session on first use and registers the future so onDetach can purge it; returns
     * the same future so calls can be chained.
     */
    public <T> IFuture<T> addToSession(IFuture<T> future) {
        if (futureSession == null) {
            futureSession = new FutureSession();
        }
        futureSession.add(future);
        return future;
    }

    private void batchFavoriteBoards() {
        // Starts from a future already holding null so each board's request can be chained after
        // the previous one: with boards A and B the chain is value(null), favorite A, log,
        // favorite B, log.
        IFuture<Void> future = Futures.value(null);
        for (ForumBoardDto dto : selectedBoards) {
            future = future
                    .flatMap((FunctionWait) o -> NemoManagers.forumDaemon.favoriteBoard(dto))
                    .map((Function) o -> {
                        // One analytics event per favorited board, tagged as coming from the
                        // recommendation list.
                        AnalyticsServices.getInstance().favoriteBoardFrom(IAnalyticsService.ForumBoardFrom.recommend);
                        return null;
                    });
        }
        // Completion may arrive after the activity has saved its state, so it dismisses with
        // dismissAllowingStateLoss after either the success toast or the error toast.
        addToSession(future)
                .consume((Consumer) input -> {
                    NemoUIs.showToast(getActivity(), R.string.favorite_board_successfully);
                })
                .consumeError(Exception.class, (Consumer) e -> NemoUIs.showToast(getActivity(), (Exception) e))
                .whenComplete(this::dismissAllowingStateLoss);

    }

}
