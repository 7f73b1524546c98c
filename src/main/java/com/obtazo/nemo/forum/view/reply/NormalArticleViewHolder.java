/*
 * Shows a normal article's picture, scaled to the row width, and opens a full image viewer when
 * the picture is tapped.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.ForumImageViewerActivity;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.NormalArticle;
import com.obtazo.nemo.forum.view.MatchWidthKeepAspectRatioNetworkImageView;

class NormalArticleViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private final MatchWidthKeepAspectRatioNetworkImageView articlePictureImageView;
    /**
     * url and articleBody are written by bind and read by the click listener, so a click opens
     * whatever was bound last.
     */
    private String url;
    private NormalArticle articleBody;

    public NormalArticleViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        this.articlePictureImageView = (MatchWidthKeepAspectRatioNetworkImageView) itemView.findViewById(R.id.articlePictureImageView);

        // The listener is created once per holder rather than once per bind. Before the first
        // bind, both fields are null.
        articlePictureImageView.setOnClickListener(v -> {
            context.startActivity(new ForumImageViewerActivity.CreateIntent(context, url, articleBody));
        });
        articlePictureImageView.setDefaultImageResId(R.drawable.avatar, ImageView.ScaleType.CENTER_CROP);
    }

    public void bind(String url, Article article) {
        this.url = url;
        // The cast requires the article body to be a NormalArticle; any other body type throws
        // ClassCastException.
        this.articleBody = (NormalArticle) article.getArticleBody();

        articlePictureImageView.setImageUrl(url, NemoManagers.imageLoader);
    }
}
