/*
 * Fallback for reply types that no other view here renders. It reuses the text-reply layout at the
 * preferred font size, colors the text red, and shows a fixed upgrade message on every update.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.article.ArticleReply;

public class UnknownReplyView extends ArticleReplyView {

    private final TextView textReplyContentTextView;

    public UnknownReplyView(Context context) {
        super(context, R.layout.item_article_text_reply);

        this.textReplyContentTextView = findViewById(R.id.textReplyContentTextView);
        textReplyContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
        textReplyContentTextView.setTextColor(Color.RED);
    }

    @Override
    protected void doUpdate(ArticleReply reply, View.OnLongClickListener longClickListener) {

        // The reply and listener are not read, so every unknown reply looks the same.
        textReplyContentTextView.setText(R.string.unknown_please_upgrade);
    }
}
