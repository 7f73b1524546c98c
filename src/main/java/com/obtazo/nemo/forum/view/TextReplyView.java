/*
 * Renders a plain-text forum reply. The constructor applies the preferred font size to the text
 * view. doUpdate turns the reply content into a Spannable with emoji and mention spans before
 * showing it.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.TextReply;

public class TextReplyView extends ArticleReplyView {

    private final TextView textReplyContentTextView;

    public TextReplyView(Context context) {
        super(context, R.layout.item_article_text_reply);

        this.textReplyContentTextView = findViewById(R.id.textReplyContentTextView);
        textReplyContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
    }

    @Override
    protected void doUpdate(ArticleReply reply, View.OnLongClickListener longClickListener) {
        // The cast requires the reply body to be a TextReply; any other body type throws
        // ClassCastException.
        final TextReply textReply = (TextReply) reply.getArticleReplyBody();

        String content = textReply.getContent();
        // Null content is shown as empty text, which still replaces any text from an earlier
        // update.
        if(content == null){
            content = "";
        }
        Spannable spannableContent = new SpannableString(content);
        EmojiUtil.setEmojiSpan(getContext(), spannableContent);
        setMentionSpan(spannableContent, reply);
        textReplyContentTextView.setText(spannableContent);
    }
}
