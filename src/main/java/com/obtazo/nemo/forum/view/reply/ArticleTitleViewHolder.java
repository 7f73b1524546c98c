/*
 * Shows an article's title with emoji rendered and each of the article's hashtags made into a
 * bold, coloured clickable span. bind stores the full hashtag set in a field that every span reads
 * on click. A click opens a forum search directly when that set holds one tag, and otherwise opens
 * a dialog listing all tags. When a long-click listener is given, a long press on the title sets a
 * marker tag on the title view, so that the span click arriving at the end of the same press is
 * swallowed instead of opening search.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.SearchForumActivity;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.util.KeyValueAdapter;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Set;

public class ArticleTitleViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    /**
     * Replaced on each bind and read by every span's onClick, so a click on any hashtag offers
     * this whole set rather than only the tapped tag.
     */
    private Set<String> allHashtags;

    public ArticleTitleViewHolder(ViewGroup parent, View.OnLongClickListener longClickListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_article_title, parent, false));
        titleView = (TextView) itemView.findViewById(R.id.article_title);
        if (longClickListener != null) {
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(longClickListener);
            titleView.setLongClickable(true);
            // Forwarding to the parent's performLongClick lets the listener installed on itemView
            // handle long presses that start on the title text too.
            titleView.setOnLongClickListener(v -> {
                // the tag makes the next span click be ignored after a long click
                v.setTag("BlockClickSpan");
                ((View) v.getParent()).performLongClick();
                return false;
            });
        }
    }


    public void bind(IArticleBody articleBody, Set<String> allHashtags) {
        itemView.setTag(articleBody);
        CharSequence decoratedTitle = EmojiUtil.decorateEmoji(itemView.getContext(), articleBody.getTitle(), (int) titleView.getTextSize());
        final Spannable str = new SpannableString(decoratedTitle);
        this.allHashtags = allHashtags;
        setHashtagSpan(str, articleBody.resolveAllHashtags());
        // LinkMovementMethod is what routes touches on the title to the ClickableSpan objects;
        // without it the hashtags would draw but not respond.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setText(str);
    }

    private void setHashtagSpan(Spannable str, Set<String> hashtags) {
        String content = str.toString();
        for (String hashtag : hashtags) {
            String hashtagFullString = "#" + hashtag;
            // Every occurrence gets its own span: for "#a x #a" and hashtag "a", spans cover 0–2,
            // then the search resumes at 1 and finds 5, giving 5–7, then stops at -1.
            int start = content.indexOf(hashtagFullString);
            while (start >= 0) {
                str.setSpan(new HashtagClickableSpan(titleView.getContext()), start, start + hashtagFullString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = content.indexOf(hashtagFullString, start + 1);
            }
        }
    }

    class HashtagClickableSpan extends ClickableSpan {

        private final Context context;

        HashtagClickableSpan(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // A non-null tag means the long-click handler just fired, so the tag is cleared and
            // this click is ignored once.
            if (view.getTag() != null) {
                view.setTag(null);
            } else {
                String[] tagArray = allHashtags.toArray(new String[allHashtags.size()]);
                if (tagArray.length == 1) {
                    context.startActivity(SearchForumActivity.CreateIntent.of(context, tagArray[0]));
                } else {
                    // Entries are prefixed with "#" in place so the dialog shows them as hashtags,
                    // and the chosen prefixed entry is what gets passed to the search.
                    for (int i = 0; i < tagArray.length; i++) {
                        tagArray[i] = "#" + tagArray[i];
                    }

                    CustomAlertDialogBuilder.create(context, android.R.style.Theme_Dialog).setAdapter(new KeyValueAdapter(tagArray), (dialog1, which) ->
                            context.startActivity(SearchForumActivity.CreateIntent.of(context, tagArray[which]))).show();
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so the span gets this colour and bold face but none of
            // ClickableSpan's default link colour or underline.
            ds.setColor(context.getResources().getColor(R.color.msg_system_color));
            ds.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        }

    }

}
