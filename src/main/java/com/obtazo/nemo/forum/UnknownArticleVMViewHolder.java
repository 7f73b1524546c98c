/*
 * Holds one article row rendered by the template's unknown-article path: bind hands the view model
 * to the template view together with the board's local last-update time given at construction, and
 * routes taps on the whole row to the supplied listener.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.view.AbstractArticleTemplateView;

public class UnknownArticleVMViewHolder extends RecyclerView.ViewHolder {

  private final AbstractArticleTemplateView articleTemplateView;
  private final OnClickListener<ArticleViewModel> onItemClickListener;
  private Long localLastUpdateTimeForBoard;

  public UnknownArticleVMViewHolder(View itemView,
                                    Long localLastUpdateTimeForBoard,
                                    OnClickListener<ArticleViewModel> onItemClickListener) {
    super(itemView);
    this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;
    this.articleTemplateView = (AbstractArticleTemplateView)itemView.findViewById(R.id.articleTemplateView);
    this.onItemClickListener = onItemClickListener;
  }

  public void bind(ArticleViewModel articleViewModel) {
    // The listener is set again on each bind so a recycled row reports its current article, not
    // the one it showed before.
    itemView.setOnClickListener(v -> onItemClickListener.onClick(articleViewModel));
    articleTemplateView.bindUnknown(articleViewModel, localLastUpdateTimeForBoard);
  }

}
