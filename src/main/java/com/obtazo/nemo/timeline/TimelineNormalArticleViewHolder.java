/*
 * Binds one timeline article row: the shared template view draws the article and handles likes,
 * and an image area shows the first thumbnail. The board's last-update time, fixed at
 * construction, is passed to the template on every bind. Clicking the row reports whichever
 * article model was bound most recently.
 */
package com.obtazo.nemo.timeline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.OnClickListener;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.GifArticle;
import com.obtazo.nemo.forum.view.ArticleTemplateView;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.List;

public class TimelineNormalArticleViewHolder extends RecyclerView.ViewHolder {
	private final ArticleTemplateView articleTemplateView;
	private final View content;
	private final DebugNetworkImageView imageView;
	/**
	 * Passed unchanged to articleTemplateView on every bind; it can be null, since it is a Long.
	 */
	private final Long localLastUpdateTimeForBoard;
	private ArticleViewModel articleViewModel;
	private final ImageView playImageView;

	public TimelineNormalArticleViewHolder(View itemView, OnClickListener<ArticleViewModel> onItemClickListener, OnClickListener<ArticleViewModel> onLikeListener, Long localLastUpdateTimeForBoard) {
		super(itemView);
		this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;
		articleTemplateView = (ArticleTemplateView) itemView.findViewById(R.id.articleTemplateView);
		articleTemplateView.setOnLikeListener(onLikeListener);
		content = itemView.findViewById(R.id.content);
		imageView = (DebugNetworkImageView) itemView.findViewById(R.id.articlePictureImageView);
		playImageView = (ImageView) itemView.findViewById(R.id.playImageView);

		// The lambda reads the field when clicked, so after recycling it reports the current
		// article, not the one bound when the listener was set.
		itemView.setOnClickListener(v -> {
			onItemClickListener.onClick(articleViewModel);
		});
	}

	public void bind(ArticleViewModel articleViewModel) {
		this.articleViewModel = articleViewModel;
		articleTemplateView.bind(articleViewModel, localLastUpdateTimeForBoard);

		// The play icon appears only when the body is a GifArticle; any other body hides it, so a
		// recycled row never keeps it.
		playImageView.setVisibility(articleViewModel.getArticleBody() instanceof GifArticle ? View.VISIBLE : View.GONE);
		List<ThumbnailUrl> thumbnailUrls = articleViewModel.resolveThumbnailUrls();
		// With no thumbnails the whole content area is hidden, not just the image.
		if (thumbnailUrls.isEmpty()) {
			content.setVisibility(View.GONE);
		} else {
			content.setVisibility(View.VISIBLE);
			// Only the first thumbnail is shown, at medium size; any others are ignored here.
			imageView.setImageUrl(thumbnailUrls.get(0).resolveMedium(), NemoManagers.imageLoader);
		}

	}

}
