/*
 * Ties one article paragraph's text field to its attachment previewer and tracks which kind of
 * attachment is active. Each add or set method first tells the previewer about the switch from the
 * old mode to the new one, then passes it the content, and then records the new mode. Getters for
 * the GIF, YouTube, Dailymotion and voting data return "" or null unless the mode matches. Because
 * of that, isEmpty and toDto see only the active attachment, except for images, which come from
 * the previewer in every mode.
 */
package com.obtazo.nemo.forum.widget;

import static com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode.DAILYMOTION;
import static com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode.EMPTY;
import static com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode.GIF;
import static com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode.PICTURE;
import static com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode.VOTING;
import static com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode.YOUTUBE;

import android.net.Uri;
import android.widget.EditText;

import com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode;
import com.obtazo.nemo.forum.DailymotionVideo;
import com.obtazo.nemo.forum.ParagraphDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.youtube.YoutubeVideo;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {
    private EditText editText;
    private CreateArticlePreviewer previewer;
    private CreateArticleMode mode;

    /**
     * Despite its name, titleTextView holds the paragraph's body text, which getTitle reads.
     */
    public Paragraph(EditText titleTextView, CreateArticlePreviewer previewer, CreateArticleMode mode) {
        this.editText = titleTextView;
        this.previewer = previewer;
        this.mode = mode;
    }

    public void addImage(Uri uri) {
        // mode still holds the old value here, so the previewer can tear down the previous
        // attachment view before the new one is shown.
        previewer.onModeChanged(mode, PICTURE);
        previewer.addImage(uri);
        mode = PICTURE;
    }

    public void addYoutubeVideo(YoutubeVideo youtubeVideo) {
        previewer.onModeChanged(mode, YOUTUBE);
        previewer.setYoutubePreview(youtubeVideo);
        mode = YOUTUBE;
    }

    public void addDailymotionVideo(DailymotionVideo dmVideo) {
        previewer.onModeChanged(mode, DAILYMOTION);
        previewer.setDailymotionPreview(dmVideo);
        mode = DAILYMOTION;
    }

    public String getTitle() {
        return editText.getText().toString();
    }

    /**
     * Not gated by mode: whatever images the previewer holds are returned.
     */
    public List<Uri> getImageUris() {
        return previewer.getImageUris();
    }

    public String getGifUri() {
        // Returns "" rather than null in other modes, so isEmpty can call isEmpty() on the result.
        return mode == GIF ? previewer.getGifUri().toString() : "";
    }

    public String getYoutubeHqThumbnailUrl() {
        return mode == YOUTUBE ? previewer.getYoutubeVideo().getHqThumbnailUrl() : "";
    }

    public String getYoutubeId() {
        return mode == YOUTUBE ? previewer.getYoutubeVideo().getId() : "";
    }

    public String getDailymotionThumbnailUrl() {
        return mode == DAILYMOTION ? previewer.getDailymotionVideo().getThumbnailUrl() : "";
    }

    public String getDailymotionId() {
        return mode == DAILYMOTION ? previewer.getDailymotionVideo().getId() : "";
    }

    public BoardVotingDto getBoardVotingDto() {
        return mode == VOTING ? previewer.getBoardVotingDto() : null;
    }

    public boolean isEmpty() {
        // True only when every part is blank. For example, a YOUTUBE paragraph with no text and no
        // images is still not empty, because getYoutubeId returns the video's id.
        return getTitle().isEmpty()
                && getImageUris().isEmpty()
                && getYoutubeId().isEmpty()
                && getDailymotionId().isEmpty()
                && getGifUri().isEmpty()
                && getBoardVotingDto() == null;
    }

    /**
     * Image Uris are turned into strings in the previewer's order. The fields of the inactive
     * modes are filled with "" or null by the mode-gated getters.
     */
    public ParagraphDto toDto() {
        List<String> images = new ArrayList<>();
        for (Uri imageUri : getImageUris()) {
            images.add(imageUri.toString());
        }
        return new ParagraphDto(
                getTitle(),
                images,
                getYoutubeId(),
                getDailymotionId(),
                getBoardVotingDto(),
                getGifUri(),
                mode);
    }

    public static ParagraphDto emptyParagraph() {
        // Unlike toDto, the image list, the YouTube id and the GIF uri are null here, not empty.
        return new ParagraphDto("", null, null, "", null, null, EMPTY);
    }

    public void setBoardVotingDto(BoardVotingDto boardVotingDto) {
        previewer.onModeChanged(EMPTY, VOTING);
        previewer.setVotingPreview(boardVotingDto);
        mode = VOTING;
    }

    public CreateArticleMode getMode() {
        return mode;
    }

    public EditText getEditTextView() {
        return editText;
    }

    /**
     * Lets a caller change the mode directly. The previewer hears about it first, and then the
     * stored mode follows.
     */
    public void onModeChanged(CreateArticleMode previous, CreateArticleMode current) {
        previewer.onModeChanged(previous, current);
        this.mode = current;
    }

    public void clear() {
        // Clears the images and the YouTube preview, resets the mode to EMPTY through the
        // previewer and then empties the text.
        previewer.removeAllImages();
        previewer.removeYoutubePreview();
        this.onModeChanged(EMPTY, EMPTY);
        editText.setText("");
    }

    public void addGifImage(Uri uri) {
        // Same order as the other add methods: notify the previewer of the switch, set the
        // content, then record GIF.
        previewer.onModeChanged(mode, GIF);
        previewer.addGifImage(uri);
        mode = GIF;
    }
}
