/*
 * Lets the user edit an existing forum board's title, description and icon, with the board read
 * from the fragment arguments. onCreateView fills the form and wires two clicks: picking an icon
 * starts a crop activity with a temp file, and onActivityResult shows that same temp file and
 * stores its URI in iconUri. The confirm click checks the text, then sends either the new icon URI
 * or the board's current icon string, depending on whether iconUri was set, and closes the
 * activity on success.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.crop.CropImageActivity;
import com.obtazo.volley.toolbox.NetworkImageView;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class EditBoardFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int SELECT_ICON = 0;
    private NetworkImageView boardIconNetworkImageView;
    private ImageView boardIconImageView;

    /**
     * The click handler and onActivityResult both call this, so the file handed to the crop intent
     * and the file shown as the preview share one fixed name.
     */
    private File getTempBoardIcon() {
        File tempFile = NemoManagers.nemoFileService.getTempFile("temp_board_icon.jpg");
        return tempFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick returns early, so iconUri and the preview keep any earlier
        // choice.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case SELECT_ICON:
                File tempBoardIcon = getTempBoardIcon();
                // Clearing the image first drops the URI the ImageView stored, so a second pick,
                // which yields an equal URI for the same temp file, still reloads the picture
                // instead of being skipped.
                boardIconImageView.setImageBitmap(null);
                iconUri = Uri.fromFile(tempBoardIcon);
                boardIconImageView.setImageURI(iconUri);
                boardIconImageView.setVisibility(View.VISIBLE);
                boardIconNetworkImageView.cancelLoading();
                break;
        }
    }

    /**
     * Stays null until a pick succeeds; a non-null value is what makes the confirm click send a
     * new icon.
     */
    Uri iconUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_board, container, false);

        final ForumBoardDto editBoardDto = EditBoardActivity.CreateIntent.getBoardDto(getArguments());
        // Without a board there is nothing to edit, so the activity is closed and the view is
        // returned with no listeners attached.
        if (editBoardDto == null) {
            NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
            getActivity().finish();
        } else {
            final EditText boardTitleEditText = (EditText) view.findViewById(R.id.boardTitleEditText);
            final EditText boardDescriptionEditText = (EditText) view.findViewById(R.id.boardDescriptionEditText);

            final TextView boardCategorySpinner = (TextView) view.findViewById(R.id.boardCategoryTextView);
            // The category is only displayed; valueOf needs the stored string to match an enum
            // constant name exactly, and the same value is resent unchanged on confirm.
            boardCategorySpinner.setText(Contexts.getStringResourceId(getActivity(), BoardCategory.valueOf(editBoardDto.getCategory()).i18NKey()));
            View selectBoardIconView = view.findViewById(R.id.selectBoardIconView);
            boardIconImageView = (ImageView) view.findViewById(R.id.boardIconImageView);
            boardIconNetworkImageView = (NetworkImageView) view.findViewById(R.id.boardIconNetworkImageView);
            boardTitleEditText.setText(editBoardDto.getTitle());
            boardDescriptionEditText.setText(editBoardDto.getDescription());
            Button selectBoardIconBtn = (Button) view.findViewById(R.id.selectBoardIconBtn);

            View.OnClickListener selectIconClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File tempFile = getTempBoardIcon();
                    Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 1, 1, 250, 250,
                            Bitmap.CompressFormat.JPEG.toString(), true, tempFile);
                    startActivityForResult(intent, SELECT_ICON);
                }
            };
            selectBoardIconView.setOnClickListener(selectIconClickListener);

            // A board with an icon shows it from its URL; a blank icon hides the network view and
            // shows the select button instead.
            if (!StringUtils.isBlank(editBoardDto.getIcon())) {
                boardIconNetworkImageView.setImageUrl(editBoardDto.getIcon(), NemoManagers.imageLoader);
            } else {
                selectBoardIconBtn.setVisibility(View.VISIBLE);
                boardIconNetworkImageView.setVisibility(View.GONE);
            }

            Button confirmEditBoardBtn = (Button) view.findViewById(R.id.confirmCreateBoardBtn);

            confirmEditBoardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String boardTitle = boardTitleEditText.getText().toString();
                    String boardDescription = boardDescriptionEditText.getText().toString();
                    if (StringUtils.isBlank(boardTitle)) {
                        NemoUIs.showToast(getActivity(), R.string.forum_board_title_is_blank);
                    } else if (boardDescriptionEditText.getLineCount() > 50) {
                        NemoUIs.showToast(getActivity(), getString(R.string.board_description_exceed_max_line_count, 50));
                    } else {
                        showDialog(4);
                        final IFuture<Void> future;
                        // With a new pick, the local file URI is sent; otherwise the existing icon
                        // string is passed back so the board keeps it.
                        if (iconUri != null) {
                            future = addToSession(NemoManagers.forumDaemon.editForumBoard(editBoardDto.getId(), boardTitle, boardDescription, BoardCategory.valueOf(editBoardDto.getCategory()), iconUri));
                        } else {
                            future = addToSession(NemoManagers.forumDaemon.editForumBoardWithoutIcon(editBoardDto.getId(), boardTitle, boardDescription, BoardCategory.valueOf(editBoardDto.getCategory()), editBoardDto.getIcon()));
                        }

                        // Success shows a toast and closes the activity; any Exception is shown as
                        // a toast and the form stays open. whenComplete runs in both cases,
                        // removing the dialog opened by showDialog(4) above.
                        future.consume((input) -> {
                            NemoUIs.showToast(getActivity(), R.string.update_success_will_be_effective);
                            getActivity().finish();
                        }).consumeError(Exception.class,
                                (e) -> NemoUIs.showToast(getActivity(), e))
                                .whenComplete(() -> removeDialog(4));
                    }
                }
            });
        }


        return view;
    }
}
