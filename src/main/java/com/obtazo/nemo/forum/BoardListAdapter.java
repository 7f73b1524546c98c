/*
 * Adapts a list of `ForumBoard` to a `RecyclerView`. Visible boards use the full item layout bound
 * by `NormalBoardViewHolder`; invisible ones use a hidden layout whose holder only records the
 * board. `addAll` appends and notifies the inserted range, `reset` replaces everything, and
 * `updateReported` flags one board and refreshes its row. Row clicks are forwarded to the listener
 * with the holder and position.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BoardListAdapter extends RecyclerView.Adapter<BoardListAdapter.BoardViewHolder> {
	
	public interface OnBoardClickListener {
		void onClick(BoardViewHolder holder, int position);
	}
	
	/**
	 * `getItemViewType` picks between these two from `isVisible`, and `onCreateViewHolder` treats
	 * any other value as normal.
	 */
	static final int ITEM_VIEW_TYPE_NORMAL = 0;
	static final int ITEM_VIEW_TYPE_HIDDEN = 1;

	/**
	 * `getBoards` returns this live list, so callers that change it directly must send their own
	 * change notifications.
	 */
	protected final List<ForumBoard> boards = new ArrayList<ForumBoard>();
	
	private final OnBoardClickListener onBoardClickListener;
	
	public BoardListAdapter(OnBoardClickListener listener) {
		this.onBoardClickListener = listener;
	}

	public void addAll(List<ForumBoard> newResults) {
		// The start is read before appending; for example, with 10 existing boards and 5 new ones,
		// positions 10 to 14 are reported as inserted.
		int start = boards.size();
		this.boards.addAll(newResults);
		notifyItemRangeInserted(start, newResults.size());
	}

	public List<ForumBoard> getBoards() {
		return boards;
	}
	
	public ForumBoard getItem(int position) {
		return boards.get(position);
	}

	@Override
	public int getItemCount() {
		return boards.size();
	}

	@Override
	public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		BoardViewHolder holder;
		switch (viewType) {
		case ITEM_VIEW_TYPE_HIDDEN:
			View hiddenView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board_hidden, parent, false);
			holder = new HiddenBoardViewHolder(hiddenView);
			break;
			
		default:
			View boardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board, parent, false);
			holder = new NormalBoardViewHolder(boardView);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final BoardViewHolder boardViewHolder, final int position) {
		ForumBoard forumBoard = getItem(position);
		boardViewHolder.update(forumBoard, position);
		// Each bind replaces the click listener on a recycled row, and the position passed on is
		// the one captured at bind time.
		boardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBoardClickListener.onClick(boardViewHolder, position);
			}
		});
	}
	
	@Override
	public int getItemViewType(int position) {
    	ForumBoard board = getItem(position);
    	
    	return board.isVisible() ? ITEM_VIEW_TYPE_NORMAL : ITEM_VIEW_TYPE_HIDDEN;
    }

	public void reset(List<ForumBoard> reloaded) {
    	boards.clear();
    	boards.addAll(reloaded);
    	notifyDataSetChanged();
	}
	
	/**
	 * Only the first board whose id matches is flagged, and only its row is refreshed; if no id
	 * matches, nothing changes.
	 */
	public void updateReported(String reportBoardId) {
		for (int i = 0; i < boards.size(); i++) {
			ForumBoard board = boards.get(i);
			
			if (board.getForumBoardDto().getId().equals(reportBoardId)) {
				board.setReported(true);
				
				notifyItemChanged(i);
				break;
			}
		}
	}
	
	public static abstract class BoardViewHolder extends RecyclerView.ViewHolder {
		protected ForumBoard board;
		
		public BoardViewHolder(View itemView) {
			super(itemView);
		}
		
		/**
		 * The base holder keeps the bound board for `getBoard`; subclasses call `super` first so
		 * `board` is set before they read it.
		 */
		public void update(ForumBoard b, int position) {
			board = b;
		}
		
		public ForumBoard getBoard() {
			return board;
		}
	}
	
	public static class NormalBoardViewHolder extends BoardViewHolder {
		
		private DebugNetworkImageView boardIconImageView;
		private TextView boardTitleTextView;
		private TextView favoriteCountTextView;
		private TextView lastUpdateTimeTextView;
		private TextView boardDescTextView;
		
		public NormalBoardViewHolder(View view){
			super(view);
			
			boardIconImageView = (DebugNetworkImageView) view.findViewById(R.id.boardIconImageView);
			boardTitleTextView = (TextView) view.findViewById(R.id.boardTitleTextView);
			favoriteCountTextView = (TextView) view.findViewById(R.id.favoriteCountTextView);
			lastUpdateTimeTextView = (TextView) view.findViewById(R.id.lastUpdateTimeTextView);
			boardDescTextView = (TextView) view.findViewById(R.id.lastArticleTitleTextView);
			
			// The default image is set once per holder, since recycled holders keep it across
			// binds.
			boardIconImageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
		}
		
		@Override
		public void update(ForumBoard b, int position) {
			super.update(b, position);
			
			boardIconImageView.setImageUrl(board.getMediumIcon(), NemoManagers.imageLoader);
			String boardDesc = board.getForumBoardDto().getDescription();
			// A blank description (null, empty or whitespace) makes the view `INVISIBLE` rather
			// than `GONE`, so the row keeps its height.
			if (!StringUtils.isBlank(boardDesc)) {
				boardDescTextView.setVisibility(View.VISIBLE);

				// Emoji spans are applied to a spannable copy of the description before it is set.
				Spannable textContent = new SpannableString(boardDesc);
				EmojiUtil.setEmojiSpan(itemView.getContext(), textContent);
				boardDescTextView.setText(textContent);
			} else {
				boardDescTextView.setVisibility(View.INVISIBLE);
			}
			boardTitleTextView.setText(board.getForumBoardDto().getTitle());
				// Both branches set the compound drawables, so a recycled row never keeps the
				// certified icon from a previously bound board.
				if (board.getForumBoardDto().isCertified()) {
					boardTitleTextView.setCompoundDrawablesWithIntrinsicBounds(itemView.getContext().getResources().getDrawable(R.drawable.forum_board_icon_certified), null, null, null);
				} else {
					boardTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			favoriteCountTextView.setText(String.valueOf(board.getForumBoardDto().getFavoriteCount()));
			// Shows the last update time relative to now, with a minimum resolution of 0 and
			// abbreviated units.
			lastUpdateTimeTextView.setText(DateUtils.getRelativeTimeSpanString(board.getForumBoardDto().getLastUpdateTime(), new Date().getTime(), 0, DateUtils.FORMAT_ABBREV_RELATIVE));
		}
	}
	
	/**
	 * Hidden rows bind nothing beyond the board reference stored by the base class.
	 */
	static class HiddenBoardViewHolder extends BoardViewHolder {
		
		public HiddenBoardViewHolder(View view) {
			super(view);
		}
	}

}
