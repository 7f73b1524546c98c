/*
 * An auto-complete text field for writing articles that turns a picked hashtag suggestion into a
 * styled tag. Every constructor strips the auto-complete input flag and makes the drop-down as
 * wide as its content. When a suggestion is chosen, replaceText swaps the partial tag before the
 * cursor for the full hashtag, covers it with a HashtagSpan and puts the cursor after it.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.AutoCompleteTextView;

import com.obtazo.nemo.forum.view.HashtagCharSequence;

public class CreateArticleAutoCompleteTextView extends AutoCompleteTextView {

    public CreateArticleAutoCompleteTextView(Context context) {
        super(context);

        initInputType();
        initDropDownWidth();
    }

    public CreateArticleAutoCompleteTextView(Context context,
                                             AttributeSet attrs) {
        super(context, attrs);

        initInputType();
        initDropDownWidth();
    }

    public CreateArticleAutoCompleteTextView(Context context,
                                             AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initInputType();
        initDropDownWidth();
    }

    // Clears the auto-complete flag from the current input type
    protected void initInputType() {
        // XOR flips the flag and AND with the original keeps only the bits set in both, so the
        // flag ends up cleared whether or not it was set; other bits stay unchanged.
        int inputType = getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        inputType = getInputType() & inputType;

        setInputType(inputType);
    }

    private void initDropDownWidth() {
        // WRAP_CONTENT sizes the suggestion list to its content rather than to the field's width.
        setDropDownWidth(LayoutParams.WRAP_CONTENT);
    }

    /**
     * super is not called, so a suggestion that is not a HashtagCharSequence leaves the text
     * unchanged.
     */
    @Override
    protected void replaceText(CharSequence text) {
        if (text instanceof HashtagCharSequence) {

            HashtagCharSequence hashtagCharSequence = (HashtagCharSequence) text;
            String hashtag = hashtagCharSequence.getHashtag();
            int end = getSelectionStart();

            SpannableStringBuilder spannableTextEditStrBuilder = new SpannableStringBuilder(getText());
            // Finds the last '#' before the cursor; the partial tag runs from just after it to the
            // cursor.
            int start = spannableTextEditStrBuilder.toString().substring(0, end).lastIndexOf('#');
            // Example: text "hi #ca" with the cursor at 6 gives start 3; hashtag "cat" gives
            // spanEnd 7, and after the replace the text is "hi #cat". The span covers "#cat", so
            // the hashtag string must not include its own '#'.
            int spanEnd = start + 1 + hashtag.length();

            spannableTextEditStrBuilder.replace(start + 1, end, hashtag);
            spannableTextEditStrBuilder.setSpan(new HashtagSpan(getContext()), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // setText replaces the buffer and its selection, so the cursor is placed again at the
            // end of the new tag.
            setText(spannableTextEditStrBuilder);
            Editable spannable = getText();
            Selection.setSelection(spannable, spanEnd);
        }
    }
}
