/*
 * Shows the forum boards of one category as a paged, load-more list. The category name travels as
 * a string argument set by create and is read back in onCreateView. That method builds the adapter
 * and list view, whose load-more listener calls tryLoadBoards. tryLoadBoards fetches the next page
 * and advances currentPage only when boards arrive. A broadcast receiver refreshes rows when forum
 * temp images finish downloading, and marks a board as reported when a report-abuse reload event
 * names it.
 */
package com.obtazo.nemo.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;

import java.util.Arrays;
import java.util.List;

public class BoardListByCategoryFragment extends BaseFragment {

	/**
	 * Used both as the page limit and to derive the offset: page 3 requests offset (3-1)*30 = 60,
	 * limit 30.
	 */
	private static final int BOARD_PAGE_SIZE = 30;

	/**
	 * Stores the enum constant's name, which resolveCategory turns back into the enum with
	 * valueOf; boardCategory must be non-null.
	 */
	public static BoardListByCategoryFragment create(BoardCategory boardCategory){
		BoardListByCategoryFragment fragment = new BoardListByCategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("BOARD_CATEGORY", boardCategory.name());
		fragment.setArguments(bundle);
		return fragment;
	}

	private BoardListAdapter boardListAdapter;
	private LoadMoreRecyclerView boardListView;
	private BoardCategory boardCategory;

	/**
	 * The two checks are independent, so one intent can both refresh images and update a reported
	 * board. Both use boardListAdapter, which is only assigned in onCreateView.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.FORUM_TEMP_IMAGES)) {
                boardListAdapter.notifyDataSetChanged();
            }
            if(ForumEvent.matchReloadAfterReportAbuseBoard(intent)){
				String boardId = intent.getStringExtra("com.obtazo.nemo.forum.model.KEY_BOARD_ID");
				boardListAdapter.updateReported(boardId);
			}
        }
    };

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}

	@Override
	protected List<String> getIntentFilterActions() {
	    // These only narrow delivery to the two actions; the matcher calls in the receiver decide
	    // which events are acted on.
	    return Arrays.asList("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME",
	            "com.obtazo.nemo.forum.model.FORUM_EVENT");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_board_list, container, false);
		// Resolved before the analytics call and before loading starts, because tryLoadBoards
		// reads boardCategory.name().
		boardCategory = resolveCategory();
		AnalyticsServices.getInstance().enterForumCategory(boardCategory);

		boardListAdapter = new BoardListAdapter((viewHolder, position)->{
			ForumBoard board = viewHolder.getBoard();
			// Clicks on boards that are not visible are ignored.
			if(board.isVisible()){
				startActivity(new ArticleListActivity.CreateIntent(getActivity(), board.getForumBoardDto(), IAnalyticsService.ForumBoardFrom.category));
			}
		});

		boardListView = (LoadMoreRecyclerView) view.findViewById(R.id.boardListView);
		boardListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        boardListView.setAdapter(boardListAdapter);
        boardListView.setOnLoadMoreListener(() -> tryLoadBoards());
        boardListView.startLoading();

		return view;
	}

	private BoardCategory resolveCategory(){
		CharSequence boardCategoryStr = getArguments().getCharSequence("BOARD_CATEGORY");
		// create stores a String, which getCharSequence can return because String is a
		// CharSequence. With no argument, the first browsable category is used. A name that
		// matches no constant makes valueOf throw IllegalArgumentException.
		return boardCategoryStr == null ? ForumDaemon.getBrowsableCategories().get(0) : BoardCategory.valueOf(boardCategoryStr.toString());
	}

    /**
     * One-based page number of the next page to request.
     */
    private int currentPage = 1;

    /**
     * The request goes through throttleOnce under the key "tryLoadBoards" and is registered with
     * addToSession. The returned future comes from that wrapper.
     */
    final IFuture<?> tryLoadBoards() {
        return throttleOnce("tryLoadBoards", () ->
                addToSession(NemoManagers.forumDaemon
                        .listBoardsByCategory(boardCategory.name(), (currentPage - 1) * BOARD_PAGE_SIZE, BOARD_PAGE_SIZE)
                        .consume(forumBoards -> {
                            // An empty page leaves currentPage unchanged, so the next load-more
                            // asks for the same offset again. A short page, such as 12 boards,
                            // still advances the page.
                            if (!forumBoards.isEmpty()) {
                                boardListAdapter.addAll(forumBoards);
                                currentPage++;
                            }
                        })));
    }

}
