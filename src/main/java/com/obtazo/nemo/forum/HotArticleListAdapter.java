/*
 * Keeps the hot-article list in step with local changes. Each public update finds the row by
 * article id and stores the value returned by a with… method on the article at that index. It then
 * notifies only that row, so only that row is rebound.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.HotArticle;

public class HotArticleListAdapter extends AbstractArticleListAdapter<HotArticle> {

	/**
	 * Receives the position as well, so the callback can write the replacement back into the same
	 * slot.
	 */
	interface Consumer {
		void run(HotArticle article, int position);
	}

	public HotArticleListAdapter(OnClickListener<ArticleViewModel> onLikeListener, OnClickListener<ArticleViewModel> onItemClickListener) {
		super(onLikeListener, onItemClickListener);
	}

	/**
	 * Linear scan that stops at the first matching id; when no article matches, nothing changes
	 * and no notification is sent.
	 */
	private void updateArticle(String articleId, Consumer consumer) {
		EACH_ARTICLE:
		for (int i = 0; i < articlesViewModels.size(); i++) {
			HotArticle article = articlesViewModels.get(i);
			if (article.getArticleId().equals(articleId)) {
				consumer.run(article, i);
				// Runs after the consumer, so the rebind sees the replaced article.
				notifyItemChanged(i);
				break EACH_ARTICLE;
			}
		}
	}

	@Override
	public void updateDeletedArticle(String articleId) {
		updateArticle(articleId, (article, position) -> {
			// Reassigning the parameter only changes the local variable; the set call is what
			// updates the list.
			article = article.withDeleted();
			articlesViewModels.set(position, article);
		});
	}

	@Override
	public void updateReportedArticle(String articleId) {
		updateArticle(articleId, (article, position) -> {
			article = article.withReported();
			articlesViewModels.set(position, article);
		});
	}

	@Override
	public void updateReplyCount(String articleId, int diff) {
		updateArticle(articleId, (article, position) -> {
			article = article.withReplyCountDiff(diff);
			articlesViewModels.set(position, article);
		});
	}

	@Override
	public void updateLocalLike(String articleId, Long count) {
		updateArticle(articleId, (article, position) -> {
			article = article.withLocalLiked();
			// A null count keeps the existing like count and applies only the local-liked state.
			if (count != null) {
				article = article.withLikeCount(count);
			}
			articlesViewModels.set(position, article);
		});
	}
}
