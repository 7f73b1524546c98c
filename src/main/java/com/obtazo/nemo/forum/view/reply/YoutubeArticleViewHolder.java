/*
 * Shows a YouTube article's thumbnail and tries to play the video when the thumbnail is tapped.
 */
package com.obtazo.nemo.forum.view.reply;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;
import com.obtazo.nemo.util.YoutubeUtil;

class YoutubeArticleViewHolder extends RecyclerView.ViewHolder {

    private final DebugNetworkImageView networkImageView;

    /**
     * Null until the first bind; the click listener ignores taps until then.
     */
    private YoutubeArticle youtubeArticle;

    public YoutubeArticleViewHolder(View itemView) {
        super(itemView);

        networkImageView = (DebugNetworkImageView) itemView.findViewById(R.id.youtubeThumbnailView);
        networkImageView.setOnClickListener(v -> {
            if (youtubeArticle != null) {
                // The cast assumes the item view was inflated with an Activity context; any other
                // context type throws ClassCastException.
                YoutubeUtil.tryPlayYoutubeVideo((Activity) itemView.getContext(), youtubeArticle.getYoutubeVideoId());
            }
        });
    }

    public void bind(final Article article) {
        this.youtubeArticle = (YoutubeArticle) article.getArticleBody();
        // The first picture URL serves as the thumbnail, so the article needs at least one picture
        // URL, or get(0) throws.
        networkImageView.setImageUrl(youtubeArticle.getPictureUrls().get(0), NemoManagers.imageLoader);
    }

}
