/*
 * Lets the user pick recommended boards and favorite them in one batch. onCreateView loads the
 * recommendations asynchronously into the adapter. Tapping a row toggles that board in
 * selectedBoards, which the adapter reads back through isBoardSelected to draw each row. The
 * confirm button favorites the selection in sequence, then opens the home screen and calls
 * finishAffinity.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.OneTimeLoadingProgressBar;

import java.util.HashSet;
import java.util.Set;

public class SuggestedBoardListFragment extends BaseFragment {
    /**
     * Membership relies on ForumBoardDto's equals and hashCode, and tapping a board a second time
     * removes it, so each board appears at most once.
     */
    private Set<ForumBoardDto> selectedBoards=new HashSet<>();
    private OneTimeLoadingProgressBar progressBar;
    private RecommendedBoardListAdapter adapter;
    private Button addBtn;
    private TextView topTextView;

    final boolean isBoardSelected(ForumBoardDto board) {
        return selectedBoards.contains(board);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.dialog_recommended_board_list, container, false);
        topTextView = (TextView) root.findViewById(R.id.dialogTitleTextView);
        topTextView.setText(R.string.select_favorite_board_to_add_description);
        RecyclerView boardList = (RecyclerView) root.findViewById(R.id.boardList);
        progressBar = OneTimeLoadingProgressBar.createForContentViewInLayout(boardList, root);
        boardList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        adapter = new RecommendedBoardListAdapter((viewHolder, pos) -> {
            ForumBoardDto board = viewHolder.getBoard().getForumBoardDto();
            if(selectedBoards.contains(board)) {
                selectedBoards.remove(board);
            } else {
                selectedBoards.add(board);
            }
            // The label is refreshed with the new count: selecting two boards and then deselecting
            // one shows a count of 1.
            addBtn.setText(getString(R.string.favorite_board_successfully_count, selectedBoards.size()));
            // Only the tapped row is rebound, so its selected state is redrawn from
            // isBoardSelected.
            adapter.notifyItemChanged(pos);
        }, dto->isBoardSelected(dto));
        boardList.setAdapter(adapter);

        addBtn = (Button) root.findViewById(R.id.checkBtn);
        addBtn.setOnClickListener(v-> {
            // With nothing selected, favoriting is skipped, but the user still moves on to the
            // home screen.
            if (!selectedBoards.isEmpty()) batchFavoriteBoards();
            // Navigation and finishAffinity run right away, without waiting for the favoriting
            // chain to complete.
            startActivity(new HomeActivity.CreateIntent(getActivity(), SuggestBoardListActivity.class.getSimpleName()));
            ActivityCompat.finishAffinity(getActivity());
        });
        addBtn.setText(getString(R.string.favorite_board_successfully_count, selectedBoards.size()));
        tryListRecommendedBaords();
        return root;
    }

    private void tryListRecommendedBaords() {
        // The loaded list replaces the adapter's content through reset, and the progress bar is
        // hidden once the load completes.
        addToSession(Futures.async(() -> NemoManagers.forumDaemon.listRecommendBoards()))
            .consume(adapter::reset).whenComplete(progressBar::hide);
    }
    private void batchFavoriteBoards() {
        // favorites the selected boards one after another
        IFuture<Void> future = Futures.value(null);
        for(ForumBoardDto dto : selectedBoards) {
            // flatMap starts the next favoriteBoard call only after the previous future finishes,
            // so with three boards the three calls run one after another; an analytics event
            // follows each call.
            future = future.flatMap(ignore-> NemoManagers.forumDaemon.favoriteBoard(dto)).map(input-> {
                AnalyticsServices.getInstance().favoriteBoardFrom(IAnalyticsService.ForumBoardFrom.recommend);
                return null;
            });
        }
        // A single toast covers the whole batch on success, while a failure shows a toast built
        // from the exception.
        addToSession(future).consume(input -> {
           NemoUIs.showToast(getActivity(), R.string.favorite_board_successfully);
        }).consumeError(Exception.class, o-> NemoUIs.showToast(getActivity(), o));
        
    }
}
