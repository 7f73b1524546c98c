/*
 * RecyclerView row for a video article: a network-loaded thumbnail with a small logo over it, plus
 * the shared article template view for the other fields. The constructor wires the like listener
 * and the row click listener once. bind then swaps in the current ArticleViewModel, which the
 * click listener reads at click time, so a recycled row reports the model it currently shows.
 */
package com.obtazo.nemo.forum;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.DailymotionArticle;
import com.obtazo.nemo.forum.view.ArticleTemplateView;
import com.obtazo.volley.toolbox.NetworkImageView;

public class DailymotionArticleVMViewHolder extends RecyclerView.ViewHolder {
    /**
     * The same value is passed to the template view on every bind.
     */
    private final Long localLastUpdateTimeForBoard;
    private final ArticleTemplateView articleTemplateView;
    private final NetworkImageView imageView;
    /**
     * Stays null until the first bind, so a click before that passes null to the item listener.
     */
    private ArticleViewModel articleViewModel;

    public DailymotionArticleVMViewHolder(View itemView, OnClickListener<ArticleViewModel> onItemClickListener, OnClickListener<ArticleViewModel> onLikeListener, Long
            localLastUpdateTimeForBoard) {
        super(itemView);
        this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;
        articleTemplateView = (ArticleTemplateView) itemView.findViewById(R.id.articleTemplateView);
        articleTemplateView.setOnLikeListener(onLikeListener);

        imageView = (NetworkImageView) itemView.findViewById(R.id.youtubeThumbnailView);
        imageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);

        Drawable dailyMotionIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.logo_dailymotion_small);
        ((ImageView) itemView.findViewById(R.id.logo)).setImageDrawable(dailyMotionIcon);
        itemView.setOnClickListener(v -> onItemClickListener.onClick(articleViewModel));
    }

    public void bind(ArticleViewModel articleViewModel) {
        this.articleViewModel = articleViewModel;
        // The cast needs the article body to be a DailymotionArticle, or it throws
        // ClassCastException. Only the first picture URL is used, so the list must not be empty.
        DailymotionArticle dailymotionArticle = (DailymotionArticle) articleViewModel.getArticleBody();
        imageView.setImageUrl(dailymotionArticle.getPictureUrls().get(0), NemoManagers.imageLoader);
        articleTemplateView.bind(articleViewModel, localLastUpdateTimeForBoard);
    }
}
