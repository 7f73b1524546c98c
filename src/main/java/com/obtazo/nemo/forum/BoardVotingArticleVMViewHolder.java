/*
 * Binds one board-voting article to a recycler row. The shared template view renders the article
 * using the board's local last-update time, and the like listener is attached once per holder. A
 * click on the row reports the bound view model, and the voting layout shows the voting title and
 * icon. The view model's body must be a BoardVotingArticle, or the cast in bind throws
 * ClassCastException.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.view.AbstractArticleTemplateView;
import com.obtazo.nemo.forum.widget.VotingInfoInArticleListLayout;

public class BoardVotingArticleVMViewHolder extends RecyclerView.ViewHolder{

	private final OnClickListener<ArticleViewModel> onItemClickListener;
	private final VotingInfoInArticleListLayout boardVotingInfoLayout;
	private final AbstractArticleTemplateView articleTemplateView;
	private final Long localLastUpdateTimeForBoard;

	public BoardVotingArticleVMViewHolder(View itemView, OnClickListener<ArticleViewModel> onItemClickListener,
	        OnClickListener<ArticleViewModel> onLikeClickListener, Long localLastUpdateTimeForBoard) {
		super(itemView);
		this.onItemClickListener = onItemClickListener;
		this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;
		this.articleTemplateView = (AbstractArticleTemplateView) itemView.findViewById(R.id.articleTemplateView);
        articleTemplateView.setOnLikeListener(onLikeClickListener);
		this.boardVotingInfoLayout = (VotingInfoInArticleListLayout) itemView.findViewById(R.id.votingPreviewer);
	}

	public void bind(final ArticleViewModel articleViewModel) {
		articleTemplateView.bind(articleViewModel, localLastUpdateTimeForBoard);
		this.itemView.setOnClickListener(v -> onItemClickListener.onClick(articleViewModel));
		BoardVotingArticle boardVotingArticle = (BoardVotingArticle)articleViewModel.getArticleBody();
		boardVotingInfoLayout.setInfo(boardVotingArticle.getBoardVotingTitle(),
		        boardVotingArticle.getBoardVotingIcon());
	}
}
