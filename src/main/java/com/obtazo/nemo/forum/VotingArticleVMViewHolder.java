/*
 * Binds one voting-article row in a recycler list. The constructor looks up the voting info strip
 * and the shared article template inside the row view once, and wires the like listener there.
 * bind then fills both views from an ArticleViewModel each time the row is reused, and reattaches
 * the item click handler so it captures the current model.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.view.AbstractArticleTemplateView;
import com.obtazo.nemo.forum.widget.VotingInfoInArticleListLayout;

public class VotingArticleVMViewHolder extends RecyclerView.ViewHolder{

    private final VotingInfoInArticleListLayout votingInfoLayout;
    private final AbstractArticleTemplateView articleTemplateView;
    private final OnClickListener<ArticleViewModel> onItemClickListener;
    /**
     * Fixed at construction and handed unchanged to the template on every bind, so every row this
     * holder shows is compared against the same board update time.
     */
    private final Long localLastUpdateTimeForBoard;

    public VotingArticleVMViewHolder(View itemView,
                                     OnClickListener<ArticleViewModel> onItemClickListener,
                                     OnClickListener<ArticleViewModel> onLikeListener, Long localLastUpdateTimeForBoard) {
        super(itemView);
        this.onItemClickListener = onItemClickListener;
        this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;
        votingInfoLayout = (VotingInfoInArticleListLayout) itemView.findViewById(R.id.votingInfoLayout);
        articleTemplateView = (AbstractArticleTemplateView) itemView.findViewById(R.id.articleTemplateView);
        articleTemplateView.setOnLikeListener(onLikeListener);
    }

    public void bind(final ArticleViewModel articleViewModel) {
        // The cast requires the adapter to route only articles whose body is a BoardVotingArticle
        // to this holder; any other body type throws ClassCastException here.
        BoardVotingArticle boardVotingArticle = (BoardVotingArticle) articleViewModel.getArticleBody();
        votingInfoLayout.setInfo(boardVotingArticle.getBoardVotingTitle(), boardVotingArticle.getBoardVotingIcon());
        articleTemplateView.bind(articleViewModel, localLastUpdateTimeForBoard);
        // A fresh lambda on each bind replaces the previous listener, so a recycled row reports
        // the article it shows now, not the one it showed before.
        itemView.setOnClickListener(view -> onItemClickListener.onClick(articleViewModel));
    }

}
