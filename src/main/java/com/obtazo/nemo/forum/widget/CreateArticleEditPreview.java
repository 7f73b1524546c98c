/*
 * A vertical editor that holds up to MAX_PARAGRAPH paragraph blocks. Each block pairs a
 * hashtag-highlighting text field with a previewer for one kind of attachment, and all blocks sit
 * above an add button that always stays the last child of rootView. Drafts come in through
 * addParagraph and go out through toDraft. The attachment, emoji, title and voting calls all act
 * on focusedParagraph, which the text fields' focus listener keeps up to date.
 * setOnModeChangeListener and setSaveDraftCallback must be called before paragraphs are used,
 * because several paths call those listeners without a null check. setScroller must be called
 * before a paragraph gains focus.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.CreateArticleFragment;
import com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode;
import com.obtazo.nemo.forum.DailymotionVideo;
import com.obtazo.nemo.forum.DraftDto;
import com.obtazo.nemo.forum.ParagraphDto;
import com.obtazo.nemo.forum.view.HashtagTargetAdapter;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.nemo.youtube.YoutubeVideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper for {@link CreateArticleAutoCompleteTextView} and {@link CreateArticlePreviewer}
 */
public class CreateArticleEditPreview extends LinearLayout implements CreateArticleFragment.OnModeChangeListener {
    /**
     * Matches a '#' followed by any run of letters, word characters or hyphens, so a bare '#' also
     * matches and yields an empty tag.
     */
    static final Pattern HASHTAG_UNICODE_PATTERN = Pattern.compile("(#[\\p{L}\\w\\-]*)",
            Pattern.MULTILINE);

    private LinearLayout rootView;
    private CreateArticleFragment.CreateArticleMode mode;
    private final View addBtnLayout;
    /**
     * Kept in the same order as the paragraph views in rootView. A paragraph is always added or
     * removed in both places together.
     */
    private List<Paragraph> paragraphList = new ArrayList<Paragraph>();
    /**
     * Stays null until a text field gains focus. getFocusedIndex then falls back to index 0, but
     * setEmojiCode, setTitle, getTitle, setVotingPreview and onModeChanged use the field directly.
     */
    private Paragraph focusedParagraph;
    private CreateArticleFragment.OnModeChangeListener onModeChangeListener;
    private static final int MAX_PARAGRAPH = 10;
    private ScrollView scroller;
    /**
     * Called with false after every text edit and with true after structural changes such as
     * adding an attachment or closing a paragraph.
     */
    CreateArticleFragment.OnEditTextChange onEditTextChange;
    
    public CreateArticleEditPreview(Context context) {
        this(context, null);
    }

    public CreateArticleEditPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without attaching, so the layout params are built by hand just below.
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.linear_row_vertical, this, false);
        addBtnLayout = LayoutInflater.from(context).inflate(R.layout.item_add_paragraph_btn, this, false);
        View addBtn = addBtnLayout.findViewById(R.id.addParagraphBtn);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin_small_extra = getContext().getResources().getDimensionPixelSize(R.dimen.pp_padding_small_extra);
        lp.setMargins(0, margin_small_extra, 0, margin_small_extra);
        rootView.setLayoutParams(lp);
        
        // The add button is the first child here, and it stays last because every paragraph view
        // is inserted at childCount - 1.
        rootView.addView(addBtnLayout);
        
        addBtn.setOnClickListener(v->addParagraph(Paragraph.emptyParagraph()));
        addView(rootView);

    }

    /**
     * Reads every attachment field from the DTO up front, but only the one matching the draft's
     * mode is applied. this.mode is taken from the draft even when the limit stops a new paragraph
     * from being added.
     */
    public void addParagraph(ParagraphDto draft) {
        String title = draft.getTitle();
        ArrayList<Uri> images = parseImageUris(draft);
        Uri gifUri = draft.parseGifUri();
        YoutubeVideo youtubeVideo = parseYoutubeVideo(draft);
        DailymotionVideo dailymotionVideo = parseDailymotionVideo(draft);
        BoardVotingDto votingDto = draft.getVotingDto();

        this.mode = parseArticleMode(draft);

        if (paragraphList.size() < MAX_PARAGRAPH) {

            final View paragraphView = LayoutInflater.from(getContext()).inflate(R.layout.widget_create_article_edittext, this, false);
            final CreateArticleAutoCompleteTextView editText = (CreateArticleAutoCompleteTextView) paragraphView.findViewById(R.id.articleTitleEditText);
            // Supplies hashtag suggestions for this field.
            editText.setAdapter(new HashtagTargetAdapter(editText));
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (onEditTextChange != null) {
                        onEditTextChange.onTextChange(false);
                    }
                    if (s != null) {
                        // Runs after every edit, including the setText in this method, so loaded
                        // drafts are highlighted at once.
                        makeHashtag(s);
                    }
                }

                // Rebuilds all hashtag spans from scratch. Tags are spanned longest first, so a
                // tag that is a prefix of another is skipped where the longer one already covers
                // it. For "#abc #ab", the tags sort to [abc, ab]. "abc" is spanned over 0..4. The
                // search for "#ab" first hits index 0, finds the existing span there and skips it,
                // then hits index 5 and spans 5..8.
                private void makeHashtag(Editable editable) {
                    String s = editable.toString();
                    HashtagSpan[] spans = editable.getSpans(0, s.length(), HashtagSpan.class);
                    for(HashtagSpan span: spans) {
                        editable.removeSpan(span);
                    }

                    List<String> tags = extractHashTags(s);
                    Collections.sort(tags, (s1, s2) -> {
                        if (s1.length() > s2.length()) {
                            return -1;
                        }
                        if (s1.length() < s2.length()) {
                            return 1;
                        }
                        return 0;
                    });
                    for(String tag : tags) {
                        for (int index = s.indexOf("#" + tag);
                             index >= 0; index = s.indexOf("#" + tag, index + 1)) {
                            // The +1 covers the '#' itself, so each span runs from the '#' through
                            // the end of the tag.
                            HashtagSpan[] has = editable.getSpans(index, index + tag.length() + 1, HashtagSpan.class);
                            if (has.length <= 0) {
                                HashtagSpan span = new HashtagSpan(getContext());
                                editable.setSpan(span, index, index + tag.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }

                // Duplicates collapse through the LinkedHashSet in order of first appearance, and
                // replaceFirst strips the leading '#' from each match.
                private List<String> extractHashTags(String s) {
                    List<String> result = new ArrayList<>();
                    if (s == null) {
                        return result;
                    }
                    Matcher m = HASHTAG_UNICODE_PATTERN.matcher(s);
                    Set<String> set = new LinkedHashSet<>();
                    while(m.find()){
                        set.add(m.group().replaceFirst("#", ""));
                    }
                    result.addAll(set);
                    return result;
                }
            });
            // The tag on the field is the paragraph container, which the focus listener uses to
            // switch between the border and no-border backgrounds.
            editText.setTag(paragraphView.findViewById(R.id.paragraph));
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.pp_padding_small_extra);
            lp.setMargins(margin, margin, margin, margin);
            paragraphView.setBackgroundResource(R.color.pp_white_hint);
            paragraphView.setLayoutParams(lp);
            CreateArticlePreviewer imagePreviewer = (CreateArticlePreviewer) paragraphView.findViewById(R.id.createArticlePreviewer);
            // Casts the context, so this view must be hosted in a BaseFragmentActivity.
            imagePreviewer.init(((BaseFragmentActivity) editText.getContext()).getImageLoader());

            // The paragraph starts in EMPTY mode, and the switch at the end of this method adds
            // the draft's attachment.
            final Paragraph pg = new Paragraph(editText, imagePreviewer, CreateArticleMode.EMPTY);
            paragraphList.add(pg);
            rootView.addView(paragraphView, rootView.getChildCount() - 1);
            View closeBtn = paragraphView.findViewById(R.id.closeBtn);
            // The close button carries its view and paragraph so the click can remove both.
            closeBtn.setTag(new Pair<View, Paragraph>(paragraphView, pg));
            closeBtn.setOnClickListener(v -> {
                // Closing does nothing while in voting mode.
                if (mode != CreateArticleMode.VOTING) {
                    // When only one paragraph remains, it is cleared instead of removed and the
                    // listener is told the mode is back to EMPTY, so at least one paragraph always
                    // stays.
                    if (paragraphList.size() == 1 || v.getTag() == null) {
                        paragraphList.get(0).clear();
                        onModeChangeListener.onModeChanged(CreateArticleMode.EMPTY, CreateArticleMode.EMPTY);
                    } else {
                        onEditTextChange.onTextChange(true);
                        View responseView = ((Pair<View, Paragraph>) v.getTag()).first;
                        final Paragraph p = ((Pair<View, Paragraph>) v.getTag()).second;
                        // An empty paragraph is removed at once. Any other paragraph asks first,
                        // quoting its title trimmed and abbreviated to 20 characters.
                        if (p.isEmpty()) {
                            paragraphList.remove(p);
                            rootView.removeView(responseView);
                        } else {
                            CharSequence brief = EmojiUtil.decorateEmoji(getContext(), getContext().getString(R.string.confirm_remove_paragraph,
                                    StringUtils.trim(StringUtils.abbreviate(p.getTitle(), 20))), (int)editText.getTextSize());
                            CustomAlertDialogBuilder.create(getContext())
                                    .setMessage(brief)
                                    .setTitle(R.string.confirm_remove_paragraph_title)
                                    .setPositiveButton(R.string.cancel, null)
                                    .setNegativeButton(R.string.ok, (dialog, which) -> {
                                        paragraphList.remove(p);
                                        rootView.removeView(responseView);
                                    }).show();
                        }
                    }
                }
            });
            imagePreviewer.setTag(pg);
            // For the two calls below, this previewer's paragraph becomes focusedParagraph, so any
            // call routed through the focused paragraph lands on it. The previous focus is
            // restored afterward.
            imagePreviewer.setOnAttachmentsClearedListener(() -> {
                Paragraph t = focusedParagraph;
                focusedParagraph = (Paragraph) imagePreviewer.getTag();
                onModeChangeListener.onModeChanged(CreateArticleMode.EMPTY, CreateArticleMode.EMPTY);
                ((Paragraph) imagePreviewer.getTag()).onModeChanged(CreateArticleMode.EMPTY, CreateArticleMode.EMPTY);
                focusedParagraph = t;
            });
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                // When the field gains focus, the matching paragraph gets the bordered background,
                // becomes focusedParagraph, and reports its mode to the listener.
                if (hasFocus) {
                    for (Paragraph paragraph : paragraphList) {
                        if (paragraph.getEditTextView().equals(editText)) {
                            ((ViewGroup)editText.getTag()).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.paragraph_border));
                            focusedParagraph = paragraph;
                            if (onModeChangeListener != null) {
                                onModeChangeListener.onModeChanged(CreateArticleMode.EMPTY, focusedParagraph.getMode());
                            }
                        }

                        scroller.postDelayed(() -> {
                            // The field's grandparent is the paragraph block. Its hit rect is in
                            // its parent's coordinates, and the scroller's drawing rect includes
                            // the scroll offset.
                            LinearLayout linearLayout = (LinearLayout) editText.getParent().getParent();
                            Rect offset = new Rect();
                            Rect offset1 = new Rect();
                            linearLayout.getHitRect(offset);
                            scroller.getDrawingRect(offset1);
                            int top = offset.top - offset1.top;
                            // Scrolls only downward, by the gap between the block top and the
                            // visible top. For example, a block top of 900 with a visible top of
                            // 600 scrolls by 300, and a block already above the visible top is
                            // left alone.
                            if (top > 0) {
                                scroller.scrollBy(0, top);
                            }
                        }, 100);
                    }
                } else {
                    for (Paragraph paragraph : paragraphList) {
                        if (paragraph.getEditTextView().equals(editText)) {
                            ((ViewGroup)editText.getTag()).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.paragraph_noborder));
                        }
                    }
                }
            });
            // Gives the new paragraph focus, which fires the focus listener above and makes it
            // focusedParagraph.
            editText.requestFocus();
            // The title is trimmed and has its emoji codes turned into images sized to the field's
            // text.
            editText.setText(EmojiUtil.decorateEmoji(getContext(), StringUtils.trim(title), (int)editText.getTextSize()));

            // Only the attachment matching the draft's mode is added. Any other mode adds nothing.
            switch (this.mode) {
                case PICTURE: {
                    for (Uri image : images) {
                        pg.addImage(image);
                    }
                    break;
                }
                case YOUTUBE: {
                    pg.addYoutubeVideo(youtubeVideo);
                    break;
                }
                case GIF: {
                    pg.addGifImage(gifUri);
                    break;
                }
                case DAILYMOTION: {
                    pg.addDailymotionVideo(dailymotionVideo);
                    break;
                }
                case VOTING: {
                    pg.setBoardVotingDto(votingDto);
                    break;
                }
            }

        }
        // isOverMax is true while fewer than MAX_PARAGRAPH paragraphs exist. Reaching the limit
        // hides the add button and shows a toast, even when no paragraph was added on this call.
        boolean isOverMax = paragraphList.size() < MAX_PARAGRAPH;
        if (isOverMax) {
            addBtnLayout.setVisibility(View.VISIBLE);
        }else {
            Toast.makeText(getContext(), getResources().getString(R.string.paragraph_over_max), Toast.LENGTH_LONG).show();
            addBtnLayout.setVisibility(View.GONE);
        }
    }

    private CreateArticleFragment.CreateArticleMode parseArticleMode(ParagraphDto draft) {
        return draft.getArticleMode();
    }

    /**
     * Only the video id is carried over from the draft.
     */
    private YoutubeVideo parseYoutubeVideo(ParagraphDto draft) {
        YoutubeVideo video = new YoutubeVideo();
        video.setId(draft.getYoutubeId());
        return video;
    }

    private DailymotionVideo parseDailymotionVideo(ParagraphDto draft) {
        return new DailymotionVideo(draft.getDailymotionId());
    }

    /**
     * Each thumbnail string becomes one Uri, in draft order.
     */
    private ArrayList<Uri> parseImageUris(ParagraphDto draft) {
        ArrayList<Uri> resultUri = new ArrayList<Uri>();
        for (String s : draft.getThumbnails()) {
            resultUri.add(Uri.parse(s));
        }

        return resultUri;
    }

    /**
     * Adds to the focused paragraph, or to the first paragraph if none has focus, so at least one
     * paragraph must exist.
     */
    public void addImage(Uri uri) {
        int focusedIndex = getFocusedIndex();
        paragraphList.get(focusedIndex).addImage(uri);
        onEditTextChange.onTextChange(true);
    }

    public void addGifImage(Uri uri) {
        int focusedIndex = getFocusedIndex();
        paragraphList.get(focusedIndex).addGifImage(uri);
        onEditTextChange.onTextChange(true);
    }

    public void addYoutubeVideo(YoutubeVideo youtubeVideo) {
        int focusedIndex = getFocusedIndex();
        paragraphList.get(focusedIndex).addYoutubeVideo(youtubeVideo);
        onEditTextChange.onTextChange(true);
    }

    public void addDailymotionVideo(DailymotionVideo dmVideo) {
        int focusedIndex = getFocusedIndex();
        paragraphList.get(focusedIndex).addDailymotionVideo(dmVideo);
        onEditTextChange.onTextChange(true);
    }

    /**
     * Gives -1 when focusedParagraph is null or already removed, which maps to 0.
     */
    private int getFocusedIndex() {
        int focusedIndex = paragraphList.indexOf(focusedParagraph);
        if (focusedIndex < 0) {
            focusedIndex = 0;
        }
        return focusedIndex;
    }

    /**
     * Reports the mode of the same paragraph that the add methods would target.
     */
    public CreateArticleFragment.CreateArticleMode getCurrentMode() {
        return paragraphList.get(getFocusedIndex()).getMode();
    }

    public void setOnModeChangeListener(CreateArticleFragment.OnModeChangeListener listener) {
        this.onModeChangeListener = listener;
    }

    /**
     * Forwards the change to the focused paragraph. The add button is shown only outside voting
     * mode and below the paragraph limit.
     */
    @Override
    public void onModeChanged(CreateArticleFragment.CreateArticleMode prev, CreateArticleFragment.CreateArticleMode now) {
        this.focusedParagraph.onModeChanged(prev, now);
        if (now != CreateArticleMode.VOTING && paragraphList.size() < MAX_PARAGRAPH) {
            addBtnLayout.setVisibility(View.VISIBLE);
        }else {
            addBtnLayout.setVisibility(View.GONE);
        }
        this.mode = now;
    }

    public List<Paragraph> getParagraphs() {
        return paragraphList;
    }

    /**
     * Replaces the current selection with the emoji span and puts the cursor right after it. With
     * selection 3..5 and a span of length 2, the cursor ends at 5. Returns the plain text of the
     * field.
     */
    public String updateTitle(EditText editText, String emojiCode) {
        int posStart = editText.getSelectionStart();
        int posEnd = editText.getSelectionEnd();
        CharSequence emojiSpanned = EmojiUtil.createEmojiSpanned(getContext(), emojiCode, editText.getTextSize());
        editText.getText().replace(posStart, posEnd, emojiSpanned);
        editText.requestFocus();
        editText.setSelection(posStart + emojiSpanned.length());
        return editText.getEditableText().toString();
    }

    public void setEmojiCode(String emojiCode) {
        updateTitle(this.focusedParagraph.getEditTextView(), emojiCode);
    }

    public void setScroller(ScrollView scroller) {
        this.scroller = scroller;
    }

    public void setVotingPreview(BoardVotingDto dto) {
        this.focusedParagraph.setBoardVotingDto(dto);
    }

    /**
     * Builds one ParagraphDto per paragraph, in display order.
     */
    public DraftDto toDraft() {
        List<ParagraphDto> draft = new ArrayList<ParagraphDto>();
        for (Paragraph p : paragraphList) {
            draft.add(p.toDto());
        }
        return new DraftDto(draft);
    }

    public void setTitle(String newTitle) {
        // Plain setText, so the text watcher runs and the hashtag spans are rebuilt.
        this.focusedParagraph.getEditTextView().setText(newTitle);
    }

    public String getTitle() {
        return this.focusedParagraph.getTitle();
    }

    public void setSaveDraftCallback(CreateArticleFragment.OnEditTextChange onEditTextChange) {
        this.onEditTextChange = onEditTextChange;
    }

    public void clearAll() {
        // The paragraph views go with the list; only the add button, the last child, stays.
        paragraphList.clear();
        rootView.removeViews(0, rootView.getChildCount() - 1);
    }

    /**
     * Reuses an empty last paragraph by focusing it instead of adding another. Otherwise it adds
     * one, which addParagraph refuses at the limit.
     */
    public void addParagraphIfLastNotEmpty() {
        if (paragraphList.size() > 0 && paragraphList.get(paragraphList.size() - 1).isEmpty()) {
            focusedParagraph = paragraphList.get(paragraphList.size() - 1);
        } else {
            addParagraph(Paragraph.emptyParagraph());
        }
    }
}
