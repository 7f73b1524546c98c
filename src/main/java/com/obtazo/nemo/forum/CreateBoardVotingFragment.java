/*
 * Collects a title, description, category and cropped icon for a proposed forum board, checks them
 * when the create menu item is picked, and submits a voting request through the forum daemon.
 * Clicking the icon view opens CropImageActivity, which writes to a shared temp file.
 * onActivityResult then points iconUri at that file and reloads the preview. On success the
 * returned BoardVotingDto goes back to the hosting activity as a result extra and the activity
 * finishes, while a DomainException is shown as a localized toast. The views are bound in
 * onCreateView, so the menu and result handlers depend on it having run.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.widget.CreateBoardVotingToolBar;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.UriLoadableImage;
import com.obtazo.nemo.util.crop.CropImageActivity;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class CreateBoardVotingFragment extends BaseFragment {

	/**
	 * Request code for the crop activity, matched again in onActivityResult.
	 */
	private static final int SELECT_ICON = 0;
	private CreateBoardVotingToolBar toolBar;
	private EditText boardTitleEditText;
	private EditText boardDescriptionEditText;
	private Spinner boardCategorySpinner;
	/**
	 * Stays null until a crop succeeds, and submission is refused while it is null.
	 */
	private Uri iconUri;
	private ImageView boardIconImageView;
	private View selectBoardIconBtn;

	/**
	 * The crop request and its result both use this same file name, so the result handler finds
	 * the cropped image without reading the returned Intent.
	 */
	private File getTempBoardIcon() {
		File tempFile = NemoManagers.nemoFileService.getTempFile("temp_board_icon.jpg");
		return tempFile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled crop changes nothing, so any earlier icon stays in place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_ICON:
				File tempFile = getTempBoardIcon();
				iconUri = Uri.fromFile(tempFile);

				// The URI points to the same path after every crop, so its cached 160x160 entry is
				// removed before reloading, letting a new crop replace the earlier preview.
				getImageLoader().remove(new UriLoadableImage(iconUri, 160, 160));
				getImageLoader().loadImage(boardIconImageView, new UriLoadableImage(iconUri, 160, 160));

				// The select prompt is hidden once an icon is shown.
				selectBoardIconBtn.setVisibility(View.GONE);
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_create_board_voting, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.createBoardVoting) {
			String boardTitle = boardTitleEditText.getText().toString();
			String boardDescription = boardDescriptionEditText.getText().toString();
			final int categoryIndex = boardCategorySpinner.getSelectedItemPosition();

			// Checks run in order and stop at the first failure, each returning true so the click
			// is consumed without submitting.
			if (StringUtils.isBlank(boardTitle)) {
				NemoUIs.showToast(getActivity(), R.string.forum_board_title_is_blank);
				return true;
			}
			
			if (StringUtils.isBlank(boardDescription)) {
				NemoUIs.showToast(getActivity(), R.string.forum_board_description_is_blank);
				return true;
			}

			// getLineCount counts laid-out lines, so long wrapped lines count toward the limit of
			// 50 as well as explicit line breaks.
			if (boardDescriptionEditText.getLineCount() > 50) {
				NemoUIs.showToast(getActivity(), getString(R.string.board_description_exceed_max_line_count,
						50));
				return true;
			}

			// position 0 is the "no category" entry
			if (categoryIndex == 0) {
				NemoUIs.showToast(getActivity(), R.string.forum_board_category_is_blank);
				return true;
			}

			if (iconUri == null) {
				NemoUIs.showToast(getActivity(), getString(R.string.forum_board_icon_is_blank));
				return true;
			}

			// Dialog 4 stays up until whenComplete removes it, after either success or error.
			showDialog(4);

			// The spinner's placeholder shifts positions by one, so position 3 maps to
			// getBrowsableCategories().get(2), and its name is turned back into a BoardCategory
			// below.
			String selectedCategory = ForumDaemon.getBrowsableCategories().get(categoryIndex - 1).name();

			addToSession(NemoManagers.forumDaemon.createVoting(boardTitle, boardDescription, BoardCategory.valueOf(selectedCategory), iconUri))
					.consume(o -> {
						BoardVotingDto result = o;
						
						// Analytics are recorded only when creation succeeds.
						AnalyticsServices.getInstance().boardApply(BoardCategory.valueOf(selectedCategory));
						
						Intent data = new Intent();
						data.putExtra("BoardVotingDto", result);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					})
					.consumeError(DomainException.class, o -> {
						DomainException e = o;
						// The exception's i18n key is resolved to a string resource id for the
						// toast.
						int resId = Contexts.getStringResourceId(getActivity(), e.getI18nKey());
						NemoUIs.showToast(getActivity(), resId);
					})
					.whenComplete(() -> {
						removeDialog(4);
					});

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_board_voting, container, false);
		// Needed so the menu holding the create action is shown and onOptionsItemSelected is
		// called.
		setHasOptionsMenu(true);
		
		toolBar = (CreateBoardVotingToolBar) view.findViewById(R.id.toolBar);
		// The emoji span replaces the description's current selection, or is inserted at the
		// cursor when the selection is empty.
		toolBar.setOnEmojiSelectListener(emojiCode -> {
			int posStart = boardDescriptionEditText.getSelectionStart();
            int posEnd = boardDescriptionEditText.getSelectionEnd();
            boardDescriptionEditText.getText().replace(posStart, posEnd, EmojiUtil.createEmojiSpanned(getActivity(), emojiCode));
		});
		
		boardTitleEditText = (EditText) view.findViewById(R.id.boardTitleEditText);
		// Any focus change collapses an expanded toolbar, and the emoji button is disabled while
		// the title has focus, so emoji only go into the description.
		boardTitleEditText.setOnFocusChangeListener((v, hasFocus) -> {
			 if (toolBar.isExpand()) {
	    		 toolBar.clearAdnCollapseAll();
	    	 }
	    	 
	    	 toolBar.setEmojiBtnEnable(!hasFocus);
		});

		boardDescriptionEditText = (EditText) view.findViewById(R.id.boardDescriptionEditText);
		boardDescriptionEditText.setOnFocusChangeListener((v, hasFocus) -> {
			 if (toolBar.isExpand()) {
				 toolBar.clearAdnCollapseAll();
	    	 }
		});
		
		boardCategorySpinner = (Spinner) view.findViewById(R.id.boardCategorySpinner);
		
		boardIconImageView = (ImageView) view.findViewById(R.id.boardIconImageView);
		
		boardCategorySpinner.setAdapter(new SelectBoardCategoryAdapter());
		// Starting on the placeholder forces the user to pick a category before submitting.
		boardCategorySpinner.setSelection(0);
		
		selectBoardIconBtn = view.findViewById(R.id.selectBoardIconBtn);
		View selectBoardIconView = view.findViewById(R.id.selectBoardIconView);
		selectBoardIconView.setOnClickListener(v -> {
			File tempFile = getTempBoardIcon();
			// The crop result is written as JPEG to the same temp file that onActivityResult reads
			// back.
			Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 1, 1, 512, 512, Bitmap.CompressFormat.JPEG.toString(), true, tempFile);
			startActivityForResult(intent, SELECT_ICON);
		});
		
		return view ;
	}
	
}
