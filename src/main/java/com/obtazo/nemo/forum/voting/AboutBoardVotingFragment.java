/*
 * Shows a paged list of board votings and lets the user create or close one. onCreateView wires
 * the adapter, the close-confirmation dialog and the load-more listener, then starts loading. Each
 * page request passes the adapter's last id, appends the results and fetches counts for
 * in-progress votings. An empty page stops paging and, when it is the first page, shows the hint
 * text. A successful close or an OK result from creation calls resetAdapter, which clears the
 * list, re-enables paging and reloads.
 */
package com.obtazo.nemo.forum.voting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.Consumer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.CreateArticleActivity;
import com.obtazo.nemo.forum.CreateBoardVotingActivity;
import com.obtazo.nemo.model.forum.vote.BoardVotingCountDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingState;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;
import com.obtazo.nemo.widget.fab.FloatingActionButton;

import java.util.List;

public class AboutBoardVotingFragment extends BaseFragment {

  private LoadMoreRecyclerView recyclerView;
  private View hintText;

  AboutBoardVotingAdapter adapter;
  /**
   * Set to false once a page comes back empty, so later load-more calls return at once;
   * resetAdapter sets it back to true.
   */
  private boolean canLoadMore = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View parent = inflater.inflate(R.layout.fragment_about_board_voting, container, false);
    hintText = parent.findViewById(R.id.createVotingHintTextView);
    FloatingActionButton fab = (FloatingActionButton) parent.findViewById(R.id.floatingActionButton);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCreateBoardVotingFABClicked();
      }
    });
    recyclerView = (LoadMoreRecyclerView) parent.findViewById(R.id.votingRecyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    adapter = new AboutBoardVotingAdapter(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag holds the row's BoardVotingDto, placed there in AboutBoardVotingViewHolder.bind,
        // which attaches this listener only to the close button.
        final BoardVotingDto boardVoting = (BoardVotingDto) v.getTag();
        new AlertDialog.Builder(AboutBoardVotingFragment.this.getActivity())
          .setTitle(getString(R.string.board_voting_cancel_confirm, boardVoting.getTitle()))
          .setNegativeButton(R.string.no, null)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
              NemoManagers.forumDaemon.closeVoting(boardVoting.getBoardVotingId())
                .consume(new Consumer<Boolean>() {
                  public void run(Boolean success) {
                    if (success.booleanValue()) {
                      NemoUIs.showToast(AboutBoardVotingFragment.this.getActivity(), R.string.close_board_voting_success);
                      // A successful close reloads the list from the first page.
                      AboutBoardVotingFragment.this.resetAdapter();
                    } else {
                      NemoUIs.showToast(AboutBoardVotingFragment.this.getActivity(), R.string.close_board_voting_fail);
                    }
                  }
                });
            }
          }).show();
      }
    });
    recyclerView.setAdapter(adapter);

    recyclerView.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
      public IFuture<Void> onLoadMore() {
        return loadMoreVotings();
      }
    });
    recyclerView.startLoading();

    return parent;
  }

  public void onCreateBoardVotingFABClicked() {
    // Counts only the loaded rows. With one PROGRESS row loaded, the button shows a limit toast
    // instead of opening creation.
    if (adapter.getInProgressCount() >= 1) {
      NemoUIs.showToast(getActivity(), R.string.board_voting_limit);
    } else {
      Intent intent = CreateBoardVotingActivity.CreateIntent(getActivity());
      startActivityForResult(intent, AboutBoardVotingActivity.CREATE_BOARD_VOTING);
    }
  }

  /**
   * Returns an already-completed future once paging has stopped. lastVotingId is captured before
   * the request so the consumer can tell whether this was the first page, which has a null cursor.
   */
  final IFuture<Void> loadMoreVotings() {
    if (!canLoadMore) {
      return Futures.value(null);
    }
    final String lastVotingId = adapter.getLastVotingId();
    return addToSession(NemoManagers.forumDaemon.listVotings(lastVotingId))
        .consume(new Consumer<List<BoardVotingDto>>() {
          public void run(List<BoardVotingDto> boardVotingDtos) {
            // An empty first page means there are no votings, so the hint shows; an empty later
            // page only ends paging.
            if (boardVotingDtos.isEmpty()) {
              if (lastVotingId == null) {
                hintText.setVisibility(View.VISIBLE);
              }
              canLoadMore = false;
            } else {
              adapter.addBoardVotingDtos(boardVotingDtos);
              AboutBoardVotingFragment.this.tryFillInProgressVotingCount(boardVotingDtos);
            }
          }
        });
  }

  /**
   * Sends one count request for each PROGRESS voting in the page, each registered with
   * addToSession. The results arrive independently and are matched to rows by id, so their arrival
   * order does not matter.
   */
  private void tryFillInProgressVotingCount(List<BoardVotingDto> boardVotingDtos) {
    int count = boardVotingDtos.size();
    for (int i = 0; i < count; ++i) {
      final BoardVotingDto boardVotingDto = boardVotingDtos.get(i);
      if (boardVotingDto.resolveState() == BoardVotingState.PROGRESS) {
        IFuture<BoardVotingCountDto> getCountRequest = NemoManagers.forumDaemon.getBoardVotingCount(boardVotingDto.getBoardVotingId());
        final AboutBoardVotingAdapter adapter = this.adapter;
        addToSession(getCountRequest).consume(new Consumer<BoardVotingCountDto>() {
          public void run(BoardVotingCountDto boardVotingCountDto) {
            adapter.updateBoardVotingCountDto(boardVotingCountDto);
          }
        });
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
    // Only a successful return from the creation screen opened with CREATE_BOARD_VOTING offers
    // promotion and reloads the list.
    if ((resultCode == Activity.RESULT_OK) && (requestCode == AboutBoardVotingActivity.CREATE_BOARD_VOTING)) {
      new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_promote_voting_title).setPositiveButton(R.string.promote_voting_btn, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The new voting comes back in the result intent's BoardVotingDto extra and seeds an
          // article tagged with the finish_create_voting source.
          AboutBoardVotingFragment.this.getActivity().startActivity(new CreateArticleActivity.CreateIntent(AboutBoardVotingFragment.this.getActivity(), (BoardVotingDto) data.getSerializableExtra("BoardVotingDto"), IAnalyticsService.CreateArticleFrom.finish_create_voting));
        }
      }).setNegativeButton(R.string.later, null).show();

      // The reload runs immediately, whichever dialog button is chosen later.
      resetAdapter();
    }
  }

  /**
   * canLoadMore must be true before startLoading, or loadMoreVotings would return without
   * requesting. Clearing the items first makes getLastVotingId return null, so the reload starts
   * from the first page and can show the hint again.
   */
  private void resetAdapter() {
    this.canLoadMore = true;
    this.hintText.setVisibility(View.GONE);
    this.adapter.removeAllItems();
    this.recyclerView.startLoading();
  }
}
