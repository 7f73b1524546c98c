/*
 * Binds the info row below an article: its relative creation time, its like and reply counts and a
 * like button. Whether the article is liked comes from the forum manager, and that sets the
 * button's selected state and the like count's color. A tap on an unliked button updates the row
 * at once and then calls the listener passed in.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.article.Article;

import java.util.Date;

public class ArticleInfoViewHolder extends RecyclerView.ViewHolder {

    private final TextView createTimeTextView;
    private final TextView likeCountTextView, replyCountTextView;
    private final ImageButton likeButton;

    public ArticleInfoViewHolder(View itemView) {
        super(itemView);
        replyCountTextView = (TextView) itemView.findViewById(R.id.replyCountTextView);
        likeCountTextView = (TextView) itemView.findViewById(R.id.likeCountTextView);
        createTimeTextView = (TextView) itemView.findViewById(R.id.lastUpdateTimeTextView);
        likeButton = (ImageButton) itemView.findViewById(R.id.likeArticleBtn);
    }

    public void bind(Article article, View.OnClickListener onLikeButtonClickListener, int replyCount) {
        Context context = likeCountTextView.getContext();
        // The creation time is shown relative to now in abbreviated form, and a minimum resolution
        // of 0 allows the finest unit.
        createTimeTextView.setText(DateUtils.getRelativeTimeSpanString(article.getArticleInfo().getCreateTime().getTime(), new Date().getTime(), 0L, DateUtils.FORMAT_ABBREV_ALL));
        boolean isLiked = NemoManagers.forumManager.isLiked(article.getArticleInfo().getArticleId());
        likeButton.setSelected(isLiked);
        likeButton.refreshDrawableState();
        replyCountTextView.setText(replyCountTextView.getContext().getString(R.string.article_reply_count, replyCount));
        likeCountTextView.setSelected(isLiked);
        likeCountTextView.setText(context.getString(R.string.article_like_count, article.getLikeCount()));

        // Liked articles show the count in the primary color, and the others show it in black.
        if (isLiked) {
            likeCountTextView.setTextColor(context.getResources().getColor(R.color.primary));
        } else {
            likeCountTextView.setTextColor(context.getResources().getColor(R.color.pp_text_black));
        }
        likeButton.setOnClickListener(
                v -> {
                    // Taps while the button is already selected do nothing, so a like cannot be
                    // removed from this row. The shown count is the article's stored count plus
                    // one, for example 12 becomes 13, and the article's own value is left
                    // unchanged.
                    if (!likeButton.isSelected()) {
                        long newLikeCount = article.getLikeCount() + 1;
                        likeCountTextView.setText(replyCountTextView.getContext().getString(R.string.article_like_count, newLikeCount));
                        likeCountTextView.setTextColor(context.getResources().getColor(R.color.primary));
                        likeButton.setSelected(true);
                        likeCountTextView.setSelected(true);
                        // The listener receives the like button as its view, after the row already
                        // shows the liked state.
                        onLikeButtonClickListener.onClick(likeButton);
                    }
                });
    }
}
