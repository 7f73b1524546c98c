/*
 * Shows a Dailymotion article as a thumbnail, loaded from the first picture URL through the shared
 * image loader. Tapping the thumbnail opens DailymotionActivity with the video id of whichever
 * article was bound last. Either bind overload may be used; both expect at least one picture URL.
 * The Article overload also requires the body to be a DailymotionArticle, or the cast throws.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.DailymotionActivity;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.DailymotionArticle;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;

class DailymotionArticleViewHolder extends RecyclerView.ViewHolder {

    private final DebugNetworkImageView networkImageView;

    private DailymotionArticle dailymotionArticle;

    public DailymotionArticleViewHolder(View itemView) {
        super(itemView);

        networkImageView = (DebugNetworkImageView) itemView.findViewById(R.id.dailymotionThumbnailView);

        networkImageView.setOnClickListener(v -> {
            // The click listener is set up in the constructor, before any bind, so taps arriving
            // before the first bind do nothing.
            if (dailymotionArticle != null) {
                Context context = itemView.getContext();
                context.startActivity(DailymotionActivity.CreateIntent.of(context, dailymotionArticle.getDailymotionVideoId()));
            }
        });
    }

    public void bind(Article article) {
        dailymotionArticle = (DailymotionArticle) article.getArticleBody();
        networkImageView.setImageUrl(dailymotionArticle.getPictureUrls().get(0), NemoManagers.imageLoader);
    }

    public void bind(DailymotionArticle dailymotionArticle) {
        this.dailymotionArticle = dailymotionArticle;
        networkImageView.setImageUrl(dailymotionArticle.getPictureUrls().get(0), NemoManagers.imageLoader);
    }
}
