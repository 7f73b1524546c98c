/*
 * Lets the user compose a forum article: a title with emoji, a target board, and at most one kind
 * of attachment (pictures, a YouTube video or a voting payload), then post it and open the board's
 * article list. Pickers for boards, gallery photos, camera, Google image search and YouTube all
 * return through onActivityResult by request code. Each path feeds into updateSelectedBoard,
 * showSelectedImageView or showYoutubePreview. A shared mode field decides which attachment kind
 * may be added, and changeMode passes every switch to the toolbar and the previewer. The title is
 * saved as a draft on each edit and cleared only after a successful post.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.ImagePreviewActivity;
import com.obtazo.nemo.chat.YoutubePickerActivity;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.board.BoardIdAndName;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.forum.widget.BoardQuickPicker;
import com.obtazo.nemo.forum.widget.CreateArticlePreviewer;
import com.obtazo.nemo.forum.widget.CreateArticleToolBar;
import com.obtazo.nemo.forum.widget.GImagePickerFragment;
import com.obtazo.nemo.gallery.GalleryActivity;
import com.obtazo.nemo.gimagesearch.GimageSearch;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.ExternalIntents;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.youtube.YoutubeVideo;
import com.obtazo.util.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the attachment mode and its listeners. Views are bound in onCreateView, so the other
 * methods assume it has already run.
 */
public class CreateArticleFragment extends BaseFragment {
    /**
     * Request code the suggested-board dialog replies with through setTargetFragment. It is
     * handled in onActivityResult.
     */
    public static final int SELECT_BOARD = 1;
    /**
     * Request code for the Google image picker dialog. Its result carries a GimageSearch under the
     * picker's result key.
     */
    public static final int G_IMAGE_SEARCH_REQUEST_CODE = 3;
    private static final int CAMERA = 2;
    private static final int YOUTUBE = 4;
    /**
     * Used by both the native photo picker and the in-app gallery, so the result handler accepts
     * both result shapes.
     */
    private static final int SELECT_PHOTO = 0;
    protected EditText articleTitleEditText;
    protected CreateArticlePreviewer previewer;
    private CreateArticleToolBar toolBar;
    private BoardQuickPicker boardQuickPicker;
    /**
     * The kind of attachment the previewer holds. It starts as EMPTY and should change only
     * through changeMode so the listeners stay in step.
     */
    private CreateArticleMode mode = CreateArticleMode.EMPTY;
    /**
     * Listeners are notified in the order they were registered: the toolbar, then the previewer.
     */
    private final List<OnModeChangeListener> onModeChangeListeners = new ArrayList<>();
    private TextView selectedBoardTitleView;
    /**
     * Origin tag read from the launch arguments, and it may be null. For article_list it hides the
     * quick picker, and it is passed along with each create request.
     */
    protected String from;

    /**
     * Any result other than RESULT_OK is ignored, so a cancelled picker changes nothing. Each case
     * sends the returned data to the matching preview or board update.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_BOARD: {
                    ForumBoard forumBoard = (ForumBoard) data.getSerializableExtra(ResultIntent.BOARD);
                    // Updates both the quick picker and the title label, then refreshes the picker
                    // table so the chosen board shows in it.
                    updateSelectedBoard(BoardIdAndName.createFromBoard(forumBoard));
                    boardQuickPicker.refreshBoardTable();
                }
                break;
                case SELECT_PHOTO: {
                    // The in-app gallery returns a list, and each picture is tried in turn, so any
                    // of them may be refused by the ratio check. A null list means the result came
                    // from the native picker, which carries a single URI.
                    List<PictureInfo> pictureInfos = GalleryActivity.getPictureInfos(data);
                    if (pictureInfos != null) {
                        for (int i = 0; i < pictureInfos.size(); i++) {
                            showSelectedImageView(pictureInfos.get(i));
                        }
                        break;
                    }

                    Uri selectedPhoto = data.getData();
                    if (selectedPhoto == null) {
                        NemoUIs.showToast(getActivity(), R.string.cant_retrieve_selected_bitmap);
                    } else {
                        // Wraps the bare URI so it goes through the same dimension check as
                        // gallery picks.
                        showSelectedImageView(PictureInfo.createPseudo(selectedPhoto));
                    }
                }
                break;
                case CAMERA: {
                    // The camera flow writes to the file service's temporary photo, so nothing is
                    // read from the intent.
                    showSelectedImageView(NemoManagers.nemoFileService.getTempCameraPhoto());
                }
                break;
                case G_IMAGE_SEARCH_REQUEST_CODE: {
                    Bundle extras = data.getExtras();
                    GimageSearch result = (GimageSearch) extras.getSerializable(GImagePickerFragment.G_IMAGE_SEARCH_RESULT_KEY);
                    downloadImage(result);
                }
                break;
                case YOUTUBE: {
                    YoutubeVideo video = YoutubeVideo.fromIntent(data);
                    showYoutubePreview(video);
                }
            }
        }

    }

    /**
     * Accepted only while nothing or a video is attached; in any other mode the call does nothing.
     * Replacing a video keeps YOUTUBE mode, and the toolbar collapses before the new preview is
     * set.
     */
    protected void showYoutubePreview(YoutubeVideo youtubeVideo) {
        if (mode == CreateArticleMode.EMPTY || mode == CreateArticleMode.YOUTUBE) {
            changeMode(CreateArticleMode.YOUTUBE);
            toolBar.clearAdnCollapseAll();
            previewer.setYoutubePreview(youtubeVideo);
        }
    }

    /**
     * Shows a toast first because the download runs asynchronously; the URL's hashCode is passed
     * as the third argument. On success the file goes to the media scanner if required and then
     * through the File overload. Any exception only shows a toast.
     */
    private void downloadImage(GimageSearch result) {
        NemoUIs.showToast(getActivity(), R.string.g_image_downloading);

        IFuture<File> fileIFuture = NemoManagers.asyncHttpClient.startDownloadWithFuture(result.getUrl(), UrlFileType.GOOGLE_IMAGES, result.getUrl().hashCode());
        fileIFuture
                .consume(file -> {
                    NemoManagers.nemoFileService.triggerMediaScannerIfRequired(file);
                    showSelectedImageView(file);
                })
                .consumeError(Exception.class, ex -> NemoUIs.showToast(getActivity(), R.string.error_google_image_source_not_exist));
    }

    /**
     * Adds one picture when the composer is empty or already holds pictures. Any other mode shows
     * an error toast and adds nothing. The dimensions are decoded from the picture's image source
     * before anything changes.
     */
    protected void showSelectedImageView(PictureInfo picInfo) {
        if (mode == CreateArticleMode.EMPTY || mode == CreateArticleMode.PICTURE) {
            Dimension dimension = ImageUtils.decodeDimension(picInfo.toImageSrc(getActivity()));
            // Integer division makes the ratio test coarse. For example, 400x1300 gives 1300/400 =
            // 3 and is accepted, while 400x1600 gives 4 and is rejected. The zero-side checks come
            // first, so the divisions never divide by zero.
            if (dimension.width == 0 || dimension.height == 0 || dimension.height / dimension.width > 3 || dimension.width / dimension.height > 3) {
                NemoUIs.showToast(getActivity(), R.string.create_forum_pic_size_invalid_ratio);
            } else {
                // The mode changes only after the check passes, so a refused first picture leaves
                // the composer EMPTY.
                changeMode(CreateArticleMode.PICTURE);
                previewer.addImage(picInfo.getUri());
                toolBar.clearAdnCollapseAll();
            }
        } else {
            NemoUIs.showToast(getActivity(), R.string.program_error_please_report);
            return;
        }

    }

    /**
     * Applies the same rules as the PictureInfo overload to a file on disk, used for camera shots
     * and downloaded search images. The file path feeds the size check, and Uri.fromFile feeds the
     * previewer.
     */
    private void showSelectedImageView(File file) {
        if (mode == CreateArticleMode.EMPTY || mode == CreateArticleMode.PICTURE) {
            Dimension dimension = ImageUtils.decodeDimension(file.getAbsolutePath());
            // Rejects zero sides and images with one side at least four times the other, using
            // the same integer division as the PictureInfo overload.
            if (dimension.width == 0 || dimension.height == 0 || (dimension.height / dimension.width) > 3 || (dimension.width / dimension.height) > 3) {
                NemoUIs.showToast(getActivity(), R.string.create_forum_pic_size_invalid_ratio);
                return;
            }

            changeMode(CreateArticleMode.PICTURE);
            previewer.addImage(Uri.fromFile(file));
            toolBar.clearAdnCollapseAll();
        } else {
            NemoUIs.showToast(getActivity(), R.string.program_error_please_report);
        }
    }

    /**
     * The old mode is kept before the new one is assigned, so each listener gets the real
     * transition. A change to the same mode is still broadcast.
     */
    protected void changeMode(CreateArticleMode newMode) {
        CreateArticleMode prev = mode;
        mode = newMode;
        for (int i = 0; i < onModeChangeListeners.size(); i++) {
            OnModeChangeListener listener = onModeChangeListeners.get(i);
            listener.onModeChanged(prev, mode);
        }

    }

    /**
     * Binds views and wires listeners first, then applies the launch arguments. The steps driven
     * by arguments need the previewer, toolbar and picker to be set up already.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_create_article, container, false);

        toolBar = (CreateArticleToolBar) view.findViewById(R.id.toolBar);
        // Replaces the current selection with an emoji span. With no selection, start equals end,
        // so the emoji is inserted at the cursor.
        toolBar.setOnEmojiSelectListener(emojiCode -> {
            int posStart = articleTitleEditText.getSelectionStart();
            int posEnd = articleTitleEditText.getSelectionEnd();
            articleTitleEditText.getText().replace(posStart, posEnd, EmojiUtil.createEmojiSpanned(getActivity(), emojiCode));
        });
        // Pictures picked inline go straight through the size check, and the second listener opens
        // the full gallery.
        toolBar.setOnPictureSelectListener(pictureInfo -> showSelectedImageView(pictureInfo), View -> openGallery());
        toolBar.setCameraOnClickListener(v -> {
            Intent intent = ImagePreviewActivity.CreateIntent.fromCreateArticle(getActivity());
            startActivityForResult(intent, CAMERA);
        });
        toolBar.setGoogleImageOnClickListener(v -> showGImagePicker());
        toolBar.setOnYoutubeClickListener(v -> startActivityForResult(YoutubePickerActivity.createIntent(getActivity()), YOUTUBE));
        // Registering the toolbar and previewer here lets every mode change reach them.
        onModeChangeListeners.add(toolBar);

        previewer = (CreateArticlePreviewer) view.findViewById(R.id.createArticlePreviewer);
        previewer.init(getImageLoader());
        // When the user removes every attachment, the mode goes back to EMPTY, which allows
        // pictures and video again.
        previewer.setOnAttachmentsClearedListener(() -> changeMode(CreateArticleMode.EMPTY));
        onModeChangeListeners.add(previewer);

        boardQuickPicker = (BoardQuickPicker) view.findViewById(R.id.boardPicker);
        articleTitleEditText = (EditText) view.findViewById(R.id.articleTitleEditText);
        selectedBoardTitleView = (TextView) view.findViewById(R.id.selectedBoard);
        boardQuickPicker.setOnBoardSelectListener(boardIdAndName -> selectedBoardTitleView.setText(boardIdAndName.getTitle()));
        boardQuickPicker.setOnMoreClickListener(view1 -> showSuggestedBoardList());
        // Board and origin come from the fragment arguments. If no board is given, null reaches
        // updateSelectedBoard, which shows the placeholder title.
        Optional<ForumBoardDto> defaultBoardDtoOptional = CreateArticleActivity.CreateIntent.getBoardDto(getArguments());
        from = CreateArticleActivity.CreateIntent.getFrom(getArguments()).orNull();
        updateSelectedBoard(BoardIdAndName.createFromBoardDto(defaultBoardDtoOptional.orNull()));

        if (StringUtils.equals(from, IAnalyticsService.CreateArticleFrom.article_list.name())) {
            boardQuickPicker.setVisibility(View.GONE);
        }

        // With no default board, the board dialog opens at once.
        if (!defaultBoardDtoOptional.isPresent()) {
            showSuggestedBoardList();
        }

        // The saved draft is set before the watcher is attached, so restoring it does not save it
        // again.
        SpannableString defaultContent = new SpannableString(NemoManagers.pref.getForumArticleDraft());
        EmojiUtil.setEmojiSpan(getActivity(), defaultContent);
        articleTitleEditText.setText(defaultContent);
        articleTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit overwrites the stored draft with the plain text of the field, without
                // its spans.
                NemoManagers.pref.saveForumArticleDraft(s.toString());
            }
        });

        articleTitleEditText.setOnTouchListener((v, event) -> {
            // return true will stop the event from propagating, do not use return true
            if (toolBar.isExpand()) {
                toolBar.clearAdnCollapseAll();
            }
            return false;
        });



        Optional<String> clipText = CreateArticleActivity.CreateIntent.getClipText(getArguments());
        if (clipText.isPresent()) {
            // This runs after the watcher is attached, so shared clip text replaces the draft and
            // is saved as the new draft.
            articleTitleEditText.setText(clipText.get());
        }

        Optional<PictureInfo> pictureInfo = CreateArticleActivity.CreateIntent.getPictureInfo(getArguments());
        if (pictureInfo.isPresent()) {
            // A picture passed in at launch goes through the same mode and ratio checks as one the
            // user picks.
            showSelectedImageView(pictureInfo.get());
        }

        initCreateArticleBtn(view, articleTitleEditText);

        return view;
    }

    /**
     * Checks the board, then the title, shows progress dialog 4 and picks the create call from the
     * current mode. removeDialog runs on completion whatever the outcome.
     */
    private void initCreateArticleBtn(View view, EditText articleTitleEditText) {
        View createArticleBtn = view.findViewById(R.id.createArticleBtn);
        createArticleBtn.setOnClickListener(v -> {
            final BoardIdAndName selectedBoard = boardQuickPicker.getSelectedBoard();
            if (selectedBoard == null) {
                NemoUIs.showToast(getActivity(), getString(R.string.warning_no_selected_board));
                return;
            }

            final String boardId = selectedBoard.getId();
            final String boardTitle = selectedBoard.getTitle();
            String title = articleTitleEditText.getText().toString();
            if (StringUtils.isBlank(title)) {
                NemoUIs.showToast(getActivity(), R.string.forum_article_title_is_blank);
                return;
            }

            showDialog(4);

            IFuture<Tuple<ForumBoardDto, ForumArticleDto>> createArticleFuture;
            // Only YOUTUBE and VOTING have their own calls. Every other mode, EMPTY included,
            // posts a normal article with the previewer's image URIs.
            if (mode == CreateArticleMode.YOUTUBE) {
                createArticleFuture = NemoManagers.forumDaemon.createYoutubeArticle(
                        boardId, boardTitle, title, previewer.getYoutubeVideo(), from);
            } else if (mode == CreateArticleMode.VOTING) {
                createArticleFuture = NemoManagers.forumDaemon.createBoardVotingArticle(boardId, boardTitle, previewer.getBoardVotingDto(), title, from);
                AnalyticsServices.getInstance().boardApplyArticle();
            } else {
                createArticleFuture = NemoManagers.forumDaemon.createNormalArticle(
                        boardId, boardTitle, title, null, previewer.getImageUris(), from);
            }
            addToSession(createArticleFuture)
                    .consume(result -> {
                        // A null board in the result, or a fragment no longer attached to an
                        // activity, stops here and leaves the draft stored.
                        if (result.first == null || getActivity() == null) {
                            return;
                        }

                        // The draft is cleared only after a successful post, so a failed post
                        // keeps the text.
                        NemoManagers.pref.saveForumArticleDraft("");
                        // The favourite hint is offered only for a board not yet in favourites,
                        // and only while the hint preference is still on.
                        if (!NemoManagers.forumManager.isFavoriteBoardById(boardId) && NemoManagers.pref.shouldShowFavoriteBoardHint()) {
                            showAddFavoriteBoardDialog(boardTitle, result);
                        } else {
                            gotoBoardArticleListActivity(result);
                        }
                    })
                    .consumeError(Exception.class, e -> NemoUIs.showToast(getActivity(), e))
                    .whenComplete(() -> removeDialog(4));
        });
    }

    /**
     * The item indexes follow the array set below: 0 (ok) adds the board to favourites, 1 (later)
     * just leaves, and 2 (never) also turns off future hints. Every choice, and cancelling the
     * dialog, ends in gotoBoardArticleListActivity.
     */
    private void showAddFavoriteBoardDialog(String boardTitle, Tuple<ForumBoardDto, ForumArticleDto> result) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case 0: {
                    // Navigation waits on whenComplete, so it happens after the favourite request
                    // whether that request succeeded or failed.
                    addToSession(NemoManagers.forumDaemon.favoriteBoard(result.first))
                            .consume(ignored -> NemoUIs.showToast(getActivity(), R.string.favorite_board_successfully))
                            .consumeError(Exception.class, e -> NemoUIs.showToast(getActivity(), e))
                            .whenComplete(() -> gotoBoardArticleListActivity(result));
                }
                break;
                case 1: {
                    gotoBoardArticleListActivity(result);
                }
                break;
                case 2: {
                    NemoManagers.pref.setShouldShowFavoriteBoardHint(false);
                    gotoBoardArticleListActivity(result);
                }
                break;
            }
        };

        builder.setTitle(String.format(getActivity().getString(R.string.add_board_to_favorite_dialog_title), boardTitle));
        builder.setItems(new String[]{getString(R.string.ok), getString(R.string.later), getString(R.string.never)}, dialogClickListener);
        builder.setOnCancelListener(dialog -> gotoBoardArticleListActivity(result));
        builder.show();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an article list already in the task is reused and the
     * activities above it are cleared. The composing activity is then finished.
     */
    private void gotoBoardArticleListActivity(Tuple<ForumBoardDto, ForumArticleDto> result) {
        ArticleListActivity.CreateIntent boardIntent = new ArticleListActivity.CreateIntent(getActivity(), result.first, result.second, IAnalyticsService.ForumBoardFrom.create_article);

        boardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(boardIntent);
        getActivity().finish();
    }

    /**
     * Keeps the picker selection and the label in step. A null target shows the select-board
     * prompt.
     */
    private void updateSelectedBoard(BoardIdAndName target) {
        boardQuickPicker.setSelectedBoard(target);
        if (target == null) {
            selectedBoardTitleView.setText(R.string.create_article_select_board_title);
        } else {
            selectedBoardTitleView.setText(target.getTitle());
        }
    }

    /**
     * Removes any fragment already tagged "dialog" first, so this dialog and the image picker
     * never stack, and the back stack entry lets Back dismiss it. setTargetFragment sends its
     * result to onActivityResult with SELECT_BOARD.
     */
    private void showSuggestedBoardList() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SuggestedBoardListDialog newFragment = new SuggestedBoardListDialog();
        newFragment.setTargetFragment(this, SELECT_BOARD);
        newFragment.show(ft, "dialog");
    }

    /**
     * Uses the same transaction pattern as the board dialog, returning with
     * G_IMAGE_SEARCH_REQUEST_CODE.
     */
    private void showGImagePicker() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        GImagePickerFragment newFragment = new GImagePickerFragment();
        newFragment.setTargetFragment(this, G_IMAGE_SEARCH_REQUEST_CODE);
        newFragment.show(ft, "dialog");
    }

    /**
     * A preference chooses between the native picker and the in-app gallery; both reply with
     * SELECT_PHOTO.
     */
    private void openGallery() {
        if (NemoManagers.pref.isUseNativeGallery()) {
            ExternalIntents.intentPickPhoto(this, SELECT_PHOTO);
        } else {
            startActivityForResult(GalleryActivity.createIntent(getActivity()), SELECT_PHOTO);
        }
    }

    /**
     * When posting, GIF and DAILYMOTION take the normal-article branch like EMPTY and PICTURE.
     */
    public enum CreateArticleMode {
        EMPTY, PICTURE, YOUTUBE, VOTING, GIF, DAILYMOTION
    }

    /**
     * The keys are private, so outside readers use getBoard. The BOARD key is also read by the
     * SELECT_BOARD handler.
     */
    public static class ResultIntent extends Intent {
        private static final String BOARD = "BOARD";
        private static final String ARTICLE = "ARTICLE";

        public ResultIntent(Article article, ForumBoardDto board) {
            super();

            this.putExtra(ARTICLE, article);
            this.putExtra(BOARD, board);
        }

        public static ForumBoardDto getBoard(Bundle bundle) {
            return (ForumBoardDto) bundle.getSerializable(BOARD);
        }
    }

    /**
     * Receives both the old and the new mode, so an implementer can react to the specific
     * transition.
     */
    public interface OnModeChangeListener {
        void onModeChanged(CreateArticleMode prev, CreateArticleMode next);
    }

    public interface OnEditTextChange {
        void onTextChange(boolean saveNow);
    }
}
