/*
 * Uses its own layout resource and, after the base class binds a voting DTO, shows the small icon
 * of the DTO's category at the left of the board category text.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.util.Contexts;

public class AboutVotingInfoDtoLayout extends VotingInfoDtoLayout {
	public AboutVotingInfoDtoLayout(Context context) {
		this(context, null);
	}

	public AboutVotingInfoDtoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_about_voting_info_dto;
	}
	
	@Override
	public void setInfo(BoardVotingDto info) {
		super.setInfo(info);
		String boardVotingSmallIconResId = info.resolveCategory().boardVotingSmallIcon();
		// The category gives its icon as a string, which is turned into a drawable id here.
		// Passing 0 for top, right and bottom leaves only the left drawable.
		int drawableId = Contexts.getDrawableResourceId(getContext(), boardVotingSmallIconResId);
		boardCategoryTextView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
	}

}
