/*
 * Shows up to six board buttons in fixed slots. When the view is attached, it asks the forum
 * manager for boards suggested around the current selection. It fills the first slots with those
 * boards, puts a "more" button in the slot after the last board, and hides any slots left over.
 * Clicking a board stores it as the selection, updates every slot's selected state from the view
 * tags, and tells the select listener. The "more" button forwards its click to a separate
 * listener. On detach, skipAll is called on the pending future.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.board.BoardIdAndName;
import com.obtazo.nemo.forum.view.BoardTitleDrawable;

import java.util.List;

public class BoardQuickPicker extends FrameLayout {

	/**
	 * The array has six slots even though the constant is declared below, because static constants
	 * are set up before instance fields.
	 */
	private TextView[] boardViews = new TextView[MAX_BOARD_ITEM_COUNT];
	public static final int MAX_BOARD_ITEM_COUNT = 6;
	private BoardIdAndName selectedBoard;
	private OnBoardSelectListener onBoardSelectListener;
	/**
	 * This one listener is shared by every board slot. The clicked board comes from the tag set in
	 * bindBoard, and slots whose tag is null are always deselected.
	 */
	private OnClickListener onBoardClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			selectedBoard = (BoardIdAndName)view.getTag();
			for (TextView boardView : boardViews) {
				BoardIdAndName boardId = (BoardIdAndName)boardView.getTag();
				boardView.setSelected(boardId != null && selectedBoard.equals(boardId));
			}
			if (onBoardSelectListener != null) {
				onBoardSelectListener.onBoardSelected(selectedBoard);
			}
		}
	};
	private IFuture<List<BoardIdAndName>> listIFuture;
	private OnClickListener onMoreClickListener;
	
	public BoardQuickPicker(Context context) {
		this(context, null);
	}

	public BoardQuickPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public BoardQuickPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_board_quick_picker, this, true);
		for (int i = 0; i < MAX_BOARD_ITEM_COUNT; ++i) {
			// Each slot is found by a resource id looked up by name, boardView0 to boardView5. Its
			// button is the child with id textBtn.
			int boardViewId = getResources().getIdentifier("boardView"+i, "id", getContext().getPackageName());
			View boardView = findViewById(boardViewId);
			boardViews[i] = (TextView)boardView.findViewById(R.id.textBtn);
		}
	}

	public void refreshBoardTable() {
		// The current selection goes into the request. The future is kept so onDetachedFromWindow
		// can skip it.
		listIFuture = NemoManagers.forumManager.listSuggestedBoards(selectedBoard);
		listIFuture.consume(new Consumer() {
			
			@Override
			public void run(Object t) {
				List<BoardIdAndName> listBoards = (List<BoardIdAndName>) t;
				// the last slot is reserved for the "more" button
				List<BoardIdAndName> boards = listBoards.subList(0, Math.min(listBoards.size(), MAX_BOARD_ITEM_COUNT - 1));
				// With three boards, slots 0-2 show boards, slot 3 (i == size) is "more", and
				// slots 4-5 are hidden. With no boards, slot 0 is "more". With five or more
				// boards, the list is cut to five, so slot 5 is "more".
				for (int i = 0; i < MAX_BOARD_ITEM_COUNT; ++i) {
					if (i > boards.size()) {
						TextView boardTextView = boardViews[i];
						bindEmpty(boardTextView);
					} else if (i == boards.size()) {
						TextView boardTextView = boardViews[i];
						bindMore(boardTextView);
					} else {
						TextView boardTextView = boardViews[i];
						BoardIdAndName boardId = boards.get(i);
						bindBoard(boardTextView, boardId);
					}
					
				}
			}
		});
	}

	private void bindBoard(TextView boardTextView, BoardIdAndName boardId) {
		boardTextView.setVisibility(View.VISIBLE);
		int bgColor = 0xffa8b4b6;
		boardTextView.setBackgroundDrawable(new BoardTitleDrawable(bgColor, 0xfff1f1f1, 0xff00bd97, 0xffffffff));
		boardTextView.setText(boardId.getTitle());
		boardTextView.setTextColor(getResources().getColor(R.color.pp_text_gray));
		boardTextView.setTag(boardId);
		// Highlighting depends on equality with selectedBoard, so a board set through
		// setSelectedBoard before loading shows as selected.
		boardTextView.setSelected(selectedBoard != null && selectedBoard.equals(boardId));
		boardTextView.setOnClickListener(onBoardClickListener);
	}

	private void bindMore(TextView btn) {
		btn.setVisibility(View.VISIBLE);
		btn.setBackgroundDrawable(new BoardTitleDrawable(getResources().getColor(R.color.primary)));
		btn.setText(R.string.more);
		btn.setTextColor(0xffffffff);
		// The null tag keeps the board click handler from ever marking this slot as selected.
		btn.setTag(null);
		btn.setSelected(false);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onMoreClickListener != null) {
					onMoreClickListener.onClick(v);
				}
			}
		});
	}
	
	private void bindEmpty(TextView btn) {
		// INVISIBLE rather than GONE keeps the slot's space in the layout.
		btn.setVisibility(View.INVISIBLE);
	}

	public BoardIdAndName getSelectedBoard() {
		return selectedBoard;
	}

	/**
	 * This only stores the value. Views change on the next refreshBoardTable, and no listener is
	 * called.
	 */
	public void setSelectedBoard(BoardIdAndName selectedBoard) {
		this.selectedBoard = selectedBoard;
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The board list is reloaded on every attach.
		refreshBoardTable();
	}

	
	@Override
	protected void onDetachedFromWindow() {
		// listIFuture holds the request made by the refresh in onAttachedToWindow.
		listIFuture.skipAll();
		super.onDetachedFromWindow();
	}

	public static interface OnBoardSelectListener {
		void onBoardSelected(BoardIdAndName board);
	}
	
	public void setOnBoardSelectListener(OnBoardSelectListener onBoardSelectListener) {
		this.onBoardSelectListener = onBoardSelectListener;
	}

	public void setOnMoreClickListener(OnClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
	}
}
