/*
 * Fills the board detail layout from a `ForumBoardDto` found in the fragment arguments under the
 * `BoardDetailActivity` key. It shows the icon, certification marks, creation date, creator
 * nickname, title, description and a localized category name. Only the icon loads asynchronously,
 * through the shared image loader.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.volley.toolbox.NetworkImageView;

public class BoardDetailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_board_detail, container, false);

		NetworkImageView boardIconImageView = (NetworkImageView) view.findViewById(R.id.boardIconImageView);
		TextView createTimeTextView = (TextView) view.findViewById(R.id.createTimeTextView);
		TextView creatorNicknameTextView = (TextView) view.findViewById(R.id.creatorNicknameTextView);
		TextView boardTitleTextView = (TextView) view.findViewById(R.id.boardTitleTextView);
		TextView boarDescriptionTextView = (TextView) view.findViewById(R.id.boarDescriptionTextView);
		TextView boarCategoryTextView = (TextView) view.findViewById(R.id.boarCategoryTextView);

		// The arguments must hold a board DTO; it is used without a null check.
		ForumBoardDto boardDto = BoardDetailActivity.CreateIntent.getBoardDto(getArguments());
		
		// The certification views are only ever made visible here; nothing in this method hides
		// them.
		if (boardDto.isCertified()) {
			view.findViewById(R.id.certifyPictureIcon).setVisibility(View.VISIBLE);
			view.findViewById(R.id.certifyTextView).setVisibility(View.VISIBLE);
		}
		// The placeholder drawable is set before the URL so the view has an image while the icon
		// loads.
		boardIconImageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
		boardIconImageView.setImageUrl(boardDto.getIcon(), NemoManagers.imageLoader);
		// The creation time is passed as epoch milliseconds and formatted as a date only, with an
		// abbreviated month and no time of day.
		createTimeTextView.setText(DateUtils.formatDateTime(getActivity(), boardDto.getCreateTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH));

		creatorNicknameTextView.setText(boardDto.getCreatorNickname());
		boardTitleTextView.setText(boardDto.getTitle());
		boarDescriptionTextView.setText(boardDto.getDescription());
		
		// The category string is parsed to a `BoardCategory`, and its i18n key is turned into a
		// string resource id by name through `Contexts.getStringResourceId`.
		int resId = Contexts.getStringResourceId(getActivity(), BoardCategory.parse(boardDto.getCategory()).i18NKey());
		boarCategoryTextView.setText(resId);
		
		return view;
	}

}
