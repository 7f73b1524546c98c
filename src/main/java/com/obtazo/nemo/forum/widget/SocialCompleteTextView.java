/*
 * Text field with auto-completion that turns a chosen suggestion into an @mention span and can
 * list all mentions in its text. replaceText inserts the suggestion's name after the nearest '@'
 * before the cursor and attaches a MentionSpan. getAllMentions later reads those spans back as
 * Mention objects.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.obtazo.nemo.forum.model.article.Mention;
import com.obtazo.nemo.forum.view.MentionCharSequence;

import java.util.ArrayList;
import java.util.List;

public class SocialCompleteTextView extends AutoCompleteTextView {

    public SocialCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // clears the auto-complete input flag
        int inputType = getInputType();
        int mask = (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inputType &= mask;
        this.setInputType(inputType);
    }

    public SocialCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int inputType = getInputType();
        // XOR then AND clears just the flag: if the flag bit is set, XOR drops it and the AND
        // keeps every other bit; if it is unset, XOR sets it, but the AND with the original drops
        // it again.
        int mask = (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inputType &= mask;
        this.setInputType(inputType);
    }

    public SocialCompleteTextView(Context context) {
        super(context);
        int inputType = getInputType();
        int mask = (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inputType &= mask;
        this.setInputType(inputType);
    }

    /**
     * Returns an empty list when the text has no MentionSpan; spans come from the whole text, in
     * the order getSpans returns them.
     */
    public List<Mention> getAllMentions() {
        Editable editable = getText();
        MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);
        List<Mention> mentions = new ArrayList<Mention>();
        for (int i = 0; i < mentionSpans.length; i++) {
            Mention m = new Mention(mentionSpans[i].getUid(), mentionSpans[i].getName());
            mentions.add(m);
        }
        return mentions;
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Suggestions that are not a MentionCharSequence are ignored, leaving the text unchanged.
        if (text instanceof MentionCharSequence) {
            MentionCharSequence source = (MentionCharSequence) text;
            String name = source.getName();
            String uid = source.getUid();
            int selectionStart = getSelectionStart();
            SpannableStringBuilder spannable = new SpannableStringBuilder(getText());
            // Example: text "hi @jo" with the cursor at 6 and name "john" gives start 3 and end 8;
            // the replace yields "hi @john", the span covers "@john", and the cursor moves to 8.
            int start = getText().toString().substring(0, selectionStart).lastIndexOf('@');
            int end = start + 1 + name.length();
            spannable.replace(start + 1, selectionStart, name);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the mention outside
            // the span.
            spannable.setSpan(new MentionSpan(uid, name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(spannable);
            Editable editable = getText();
            Selection.setSelection(editable, end);
        }
    }

}
