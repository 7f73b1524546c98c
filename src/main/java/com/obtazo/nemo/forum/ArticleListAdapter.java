/*
 * Concrete adapter over Article items that updates single rows by article ID. Each update swaps
 * the stored Article for the one returned by a with... method and notifies only that position.
 */
package com.obtazo.nemo.forum;

import android.support.annotation.Nullable;

import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.Article;

import java.util.List;

public class ArticleListAdapter extends AbstractArticleListAdapter<Article> {

    public ArticleListAdapter(@Nullable OnClickListener<ArticleViewModel> onItemClickListener, @Nullable OnClickListener<ArticleViewModel> onLikeListener, long localLastUpdateTimeForBoard) {
        super(onLikeListener, onItemClickListener, localLastUpdateTimeForBoard);
    }

    public String getLastArticleId() {
        // Returns null for an empty list, otherwise the ID of the last article in the list.
        return this.articlesViewModels.isEmpty() ? null : this.articlesViewModels.get(this.articlesViewModels.size() - 1).getArticleInfo().getArticleId();
    }

    interface Consumer {
        void run(Article article, int index);
    }

    /**
     * Linear search that acts on the first matching ID only and then stops; if nothing matches,
     * nothing changes and nothing is notified. notifyItemChanged makes RecyclerView ask
     * getItemViewType again, so e.g. the result of withDeleted can switch the row to the empty
     * placeholder.
     */
    private void updateArticle(String articleID, Consumer consumer) {
        for (int i = 0; i < this.articlesViewModels.size(); i++) {
            Article article = this.articlesViewModels.get(i);
            if (article.getArticleId().equals(articleID)) {
                consumer.run(article, i);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void updateDeletedArticle(String articleID) {
        updateArticle(articleID, (article, i) -> {
            // List.set returns the replaced element, which is not used.
            Article ignored = this.articlesViewModels.set(i, article.withDeleted());
        });
    }

    @Override
    public void updateReportedArticle(String articleID) {
        updateArticle(articleID, (article, i) -> {
            Article ignored = this.articlesViewModels.set(i, article.withReported());
        });
    }

    @Override
    public void updateReplyCount(String articleID, int replyCntDiff) {
        updateArticle(articleID, (article, i) -> {
            Article ignored = this.articlesViewModels.set(i, article.withReplyCountDiff(replyCntDiff));
        });
    }

    @Override
    public void updateLocalLike(String articleID, @Nullable Long newLikeCount) {
        updateArticle(articleID, (article, i) -> {
            // The liked flag is always applied; the like count is replaced only when a new value
            // is given.
            Article theArticle = article.withLocalLiked();
            if (newLikeCount != null) {
                theArticle = theArticle.withLikeCount(newLikeCount);
            }
            Article ignored = this.articlesViewModels.set(i, theArticle);
        });
    }

    /**
     * Marks each ID as liked without changing like counts, with one notifyItemChanged for each
     * matched ID.
     */
    public void updateLocalLike(List<String> articleIds) {
        for (String articleId: articleIds) {
            this.updateLocalLike(articleId, null);
        }
    }

    public void markAsViewed(String articleId) {
        this.updateArticle(articleId, (article, i) -> {
            Article ignored = this.articlesViewModels.set(i, article.withHasViewed());
        });
    }
}
