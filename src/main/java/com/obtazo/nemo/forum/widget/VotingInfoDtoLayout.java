/*
 * Shows a board voting entry: icon, title, an optional emoji-rendered description, and a category
 * label with its icon. The constructor inflates the layout from getLayoutResId and looks up the
 * child views. setInfo fills them from a BoardVotingDto and keeps that object for
 * getBoardVotingDto.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.volley.toolbox.NetworkImageView;

import org.apache.commons.lang3.StringUtils;

public class VotingInfoDtoLayout extends RelativeLayout {
	protected TextView boardTitleTextView;
	protected TextView boardDescriptionTextView;
	protected TextView boardCategoryTextView;
	protected NetworkImageView boardIconImageView;

	protected BoardVotingDto boardVotingDto;

	public VotingInfoDtoLayout(Context context) {
		this(context, null);
	}

	public VotingInfoDtoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getLayoutResId is called from the constructor, so a subclass override runs before that
		// subclass's own fields are initialized. Its layout must contain the same view ids, with
		// the same view types, for the casts below.
		LayoutInflater.from(context).inflate(getLayoutResId(), this, true);

		this.boardTitleTextView = (TextView) findViewById(R.id.boardTitleTextView);
		this.boardIconImageView = (NetworkImageView) findViewById(R.id.boardIcon);
		this.boardTitleTextView = (TextView) findViewById(R.id.boardTitleTextView);
		this.boardDescriptionTextView = (TextView) findViewById(R.id.boarDescriptionTextView);
		this.boardCategoryTextView = (TextView) findViewById(R.id.boardCategoryTextView);
	}

	protected int getLayoutResId() {
		return R.layout.view_voting_info_dto;
	}

	/**
	 * boardVotingDto must be non-null, since its getters are called without a guard.
	 */
	public void setInfo(final BoardVotingDto boardVotingDto) {
		this.boardVotingDto = boardVotingDto;

		boardIconImageView.setImageUrl(boardVotingDto.getIcon(), NemoManagers.imageLoader);
		boardTitleTextView.setText(boardVotingDto.getTitle());
		// A blank description hides the description view.
		if (!StringUtils.isBlank(boardVotingDto.getDescription())) {
			SpannableString spannableString = new SpannableString(boardVotingDto.getDescription());
			boardDescriptionTextView.setVisibility(View.VISIBLE);
			EmojiUtil.setEmojiSpan(getContext(), spannableString);
			boardDescriptionTextView.setText(spannableString);
		} else {
			boardDescriptionTextView.setVisibility(View.GONE);
		}
		// The category's i18NKey and small light icon name are turned into resource ids through
		// Contexts; the icon is placed to the left of the category text, with no other drawables.
		int t = Contexts.getStringResourceId(getContext(), boardVotingDto.resolveCategory().i18NKey());
		boardCategoryTextView.setText(t);

		int img = Contexts.getDrawableResourceId(getContext(), boardVotingDto.resolveCategory().boardVotingSmallLightIcon());
		boardCategoryTextView.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
	}

	public BoardVotingDto getBoardVotingDto() {
		return boardVotingDto;
	}

}
