/*
 * Compact board header for article lists that shows only a board title and icon, inflated from its
 * own layout in the constructor.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.volley.toolbox.NetworkImageView;

public class VotingInfoInArticleListLayout extends RelativeLayout {
	private TextView boardTitleTextView;
	private NetworkImageView boardIconImageView;

	public VotingInfoInArticleListLayout(Context context) {
		this(context, null);
	}

	public VotingInfoInArticleListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_voting_info_in_article_list, this, true);

		this.boardTitleTextView = (TextView) findViewById(R.id.boardTitleTextView);
		this.boardIconImageView = (NetworkImageView) findViewById(R.id.boardIcon);
	}

	/**
	 * iconId is passed to NetworkImageView.setImageUrl as the image URL and loaded through the
	 * shared NemoManagers image loader.
	 */
	public void setInfo(String boardTitle, String iconId) {
		boardTitleTextView.setText(boardTitle);
		boardIconImageView.setImageUrl(iconId, NemoManagers.imageLoader);
	}

}
