/*
 * Binds one video-article row. The constructor finds the template view and the thumbnail image,
 * wires the like listener, and sets a default cover with center-crop scaling. bind loads the
 * article's first picture URL through the shared image loader, then fills the template and
 * reattaches the item click handler for the current model.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.forum.view.AbstractArticleTemplateView;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;

public class YoutubeArticleVMViewHolder extends RecyclerView.ViewHolder{

    private final AbstractArticleTemplateView articleTemplateView;
    private final DebugNetworkImageView imageView;
    private final OnClickListener<ArticleViewModel> onItemClickListener;
    private final Long localLastUpdateTimeForBoard;

    public YoutubeArticleVMViewHolder(View itemView, OnClickListener<ArticleViewModel> onItemClickListener,
                                      OnClickListener<ArticleViewModel> onLikeListener, Long localLastUpdateTimeForBoard) {
        super(itemView);
        this.onItemClickListener = onItemClickListener;
        this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;

        articleTemplateView = (AbstractArticleTemplateView) itemView.findViewById(R.id.articleTemplateView);
        articleTemplateView.setOnLikeListener(onLikeListener);
        imageView = (DebugNetworkImageView) itemView.findViewById(R.id.youtubeThumbnailView);
        // Configured once here because the default cover does not depend on the article being
        // bound.
        imageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
    }

    public void bind(final ArticleViewModel postModel) {
        // The cast requires that only articles with a YoutubeArticle body reach this holder; other
        // bodies throw ClassCastException.
        final YoutubeArticle youtubeArticle = (YoutubeArticle) postModel.getArticleBody();
        // Only the first picture URL is shown, so the body must carry at least one URL; an empty
        // list fails at get(0).
        imageView.setImageUrl(youtubeArticle.getPictureUrls().get(0), NemoManagers.imageLoader);
        articleTemplateView.bind(postModel, localLastUpdateTimeForBoard);
        // Replacing the listener on each bind keeps a recycled row from reporting the article it
        // showed earlier.
        itemView.setOnClickListener(view -> onItemClickListener.onClick(postModel));
    }
}
