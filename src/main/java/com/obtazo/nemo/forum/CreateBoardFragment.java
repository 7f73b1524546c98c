/*
 * Form for creating a forum board from a title, a description, a category and an optional icon.
 * Tapping the icon area opens the crop activity, which writes to a fixed temp file.
 * onActivityResult then reloads the preview from that file and records iconUri. On confirm, the
 * inputs are checked, a progress dialog is shown and forumDaemon.createForumBoard is called. On
 * success the new board is returned to the caller as the activity result and the activity
 * finishes; on error a toast is shown.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.UriLoadableImage;
import com.obtazo.nemo.util.crop.CropImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreateBoardFragment extends BaseFragment
{

	/**
	 * Request code for the crop activity, matched in onActivityResult.
	 */
	private static final int SELECT_ICON = 0;
	
	/**
	 * Stays null until a crop succeeds, so a board can be created with a null icon.
	 */
	private Uri iconUri;
	
	private ImageView boardIconImageView;
	private View selectBoardIconBtn;
	
	/**
	 * Labels follow getBrowsableCategories order, with a blank placeholder inserted at index 0, so
	 * spinner position n maps to category n-1.
	 */
	private List<String> createCategoryOptions()
	{
		List<String> categories = new ArrayList<String>();
		for(BoardCategory cat: ForumDaemon.getBrowsableCategories())
		{
			categories.add(getString(Contexts.getStringResourceId(getActivity(), cat.i18NKey())));
		}
		
		categories.add(0,"");
		
		return categories;
	}
	
	/**
	 * The same file name every time, so each new crop overwrites the last one and iconUri keeps
	 * the same value.
	 */
	private File getTempBoardIcon()
	{
		File tempFile = NemoManagers.nemoFileService.getTempFile("temp_board_icon.jpg");
		return tempFile;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled crop leaves the previous icon and iconUri unchanged.
		if(resultCode != Activity.RESULT_OK)
		{
			return;
		}
		switch(requestCode)
		{
			case SELECT_ICON:
				{
					File tempBoardIcon = getTempBoardIcon();
					iconUri = Uri.fromFile(tempBoardIcon);
					// The Uri never changes between crops, so the cached bitmap for it is evicted
					// first; otherwise the loader could show the previous icon.
					getImageLoader().remove(new UriLoadableImage(iconUri, 160, 160));
					getImageLoader().loadImage(boardIconImageView, new UriLoadableImage(iconUri, 160, 160));
					selectBoardIconBtn.setVisibility(View.GONE);
				}
				break;		
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_create_board, container, false);
		
		final EditText boardTitleEditText = (EditText) view.findViewById(R.id.boardTitleEditText);
		final EditText boardDescriptionEditText = (EditText) view.findViewById(R.id.boardDescriptionEditText);
		final Spinner boardCategorySpinner = (Spinner) view.findViewById(R.id.boardCategorySpinner);
		this.boardIconImageView = (ImageView) view.findViewById(R.id.boardIconImageView);
		
		List<String> categories = createCategoryOptions();
		boardCategorySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.forum_spinner_dropdown_item, categories));		
		
		this.selectBoardIconBtn = view.findViewById(R.id.selectBoardIconBtn);
		
		View selectBoardIconView = view.findViewById(R.id.selectBoardIconView);
		selectBoardIconView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The crop activity writes its result into this file, which onActivityResult later
				// reads.
				File tempFile = getTempBoardIcon();
				Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 1, 1, 512, 512, Bitmap.CompressFormat.JPEG.toString(), true, tempFile);
				startActivityForResult(intent, SELECT_ICON);
			}
			
		});
		
		Button confirmCreateBoardBtn = (Button) view.findViewById(R.id.confirmCreateBoardBtn);
		confirmCreateBoardBtn.setOnClickListener((View v)->
		{
			
			String boardTitle = boardTitleEditText.getText().toString();
			String boardDescription = boardDescriptionEditText.getText().toString();

			int categoryIndex = boardCategorySpinner.getSelectedItemPosition();
			// Position 0 is the blank placeholder from createCategoryOptions.
			if(categoryIndex == 0)
			{
				NemoUIs.showToast(getActivity(), R.string.forum_board_category_is_blank);
				return;
			}
			
			// For example, spinner position 2 maps to list index 1, and name() is later turned
			// back into the enum with valueOf.
			String selectedCategory = ForumDaemon.getBrowsableCategories().get(categoryIndex - 1).name();
			
			// check inputs
			if(StringUtils.isBlank(boardTitle))
			{
				NemoUIs.showToast(getActivity(), R.string.forum_board_title_is_blank);
				return;
			}
			
			// getLineCount counts rendered lines, including wrapped ones, not only newline
			// characters.
			if(boardDescriptionEditText.getLineCount() > 50)
			{
				NemoUIs.showToast(getActivity(), getString(R.string.board_description_exceed_max_line_count, 50));
				return;
			}
			
			// Dialog 4 is removed in whenComplete, after either success or error.
			showDialog(4);
			
			//create board now.
			addToSession(NemoManagers.forumDaemon.createForumBoard(boardTitle, boardDescription, BoardCategory.valueOf(selectedCategory), iconUri))
				.consume((ForumBoardDto result)->{
					
					//return back.
					Intent data = new Intent();
					// The caller reads the created board from this extra key.
					data.putExtra("forumBoardDto", result);
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				})
				.consumeError(Exception.class, (Exception e) ->
				{
					NemoUIs.showToast(getActivity(), e);
				})
				.whenComplete(()->{
					removeDialog(4);
				})
				;
		});
		
		return view;
	}
}
