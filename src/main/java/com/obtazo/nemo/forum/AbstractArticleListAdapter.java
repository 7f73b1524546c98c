/*
 * Base RecyclerView adapter that shows a list of article view models and picks a row layout for
 * each item. getItemViewType maps each item to a ViewType ordinal, onCreateViewHolder turns that
 * ordinal back into a holder with its layout, and onBindViewHolder passes the item at that
 * position to the matching holder. Items that are reported or excluded, or deleted while the
 * preference hides deleted articles, collapse to an empty placeholder row. The list is filled
 * through addAll and cleared through reset, while subclasses implement the per-article update
 * methods.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.forum.model.article.NormalArticle;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the element type of the list; the two click listeners and the board timestamp are fixed at
 * construction and handed unchanged to each holder created below.
 */
abstract class AbstractArticleListAdapter<T extends ArticleViewModel> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Nullable
    private final OnClickListener<ArticleViewModel> onLikeListener;

    @Nullable
    private final OnClickListener<ArticleViewModel> onItemClickListener;

    /**
     * Passed through to the unknown, normal, YouTube and board-voting holders; it stays null when
     * the two-listener constructor is used.
     */
    @Nullable
    private Long localLastUpdateTimeForBoard;

    /**
     * Read by position in getItemViewType, onBindViewHolder and getItemCount; protected so
     * subclasses can replace single entries in place.
     */
    protected final List<T> articlesViewModels;

    public AbstractArticleListAdapter(@Nullable OnClickListener<ArticleViewModel> onLikeListener, @Nullable OnClickListener<ArticleViewModel> onItemClickListener, Long localLastUpdateTimeForBoard) {
        this.onLikeListener = onLikeListener;
        this.onItemClickListener = onItemClickListener;
        this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;
        this.articlesViewModels = new ArrayList<>();
    }

    public AbstractArticleListAdapter(@Nullable OnClickListener<ArticleViewModel> onLikeListener, @Nullable OnClickListener<ArticleViewModel> onItemClickListener) {
        this(onLikeListener, onItemClickListener, null);
    }

    /**
     * Appends without deduplication and then redraws the whole list, so every visible row is
     * rebound and its view type is worked out again.
     */
    public void addAll(List<T> articles) {
        this.articlesViewModels.addAll(articles);
        this.notifyDataSetChanged();
    }

    public void reset() {
        this.articlesViewModels.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        int numberOfPictures;
        // viewType is an ordinal produced by getItemViewType, so ViewType.values() turns it back
        // into the constant; both directions use the same enum, which keeps them in step if
        // constants are reordered.
        switch (ViewType.values()[viewType]) {
            case ARTICLE_EMPTY:
                return EmptyArticleViewHolder.create(parent);
            case ARTICLE_UNKNOWN:
                return new UnknownArticleVMViewHolder(layoutInflater.inflate(R.layout.item_unknown_article, parent, false), localLastUpdateTimeForBoard, onItemClickListener);
            // The four normal cases only set the picture count and leave the switch to use the
            // shared item_article layout below; e.g. ARTICLE_NORMAL_2 inflates item_article with
            // numberOfPictures 2.
            case ARTICLE_NORMAL_0: numberOfPictures = 0; break;
            case ARTICLE_NORMAL_1: numberOfPictures = 1; break;
            case ARTICLE_NORMAL_2: numberOfPictures = 2; break;
            case ARTICLE_NORMAL_3: numberOfPictures = 3; break;
            // 需要注意，Youtube 和 Board Voting 的 ViewHolder 的构造函数跟 NormalArticle ViewHolder 的并不一样
            case ARTICLE_YOUTUBE:
                return new YoutubeArticleVMViewHolder(layoutInflater.inflate(R.layout.item_article_youtube, parent, false), onItemClickListener, onLikeListener, localLastUpdateTimeForBoard);
            case ARTICLE_BOARD_VOTING:
                return new BoardVotingArticleVMViewHolder(layoutInflater.inflate(R.layout.item_article_board_voting, parent, false), onItemClickListener, onLikeListener, localLastUpdateTimeForBoard);
            default:
                numberOfPictures = 0; // unreachable
        }

        View itemView = layoutInflater.inflate(R.layout.item_article, parent, false);

        return new NormalArticleVMViewHolder(itemView, getArticlePictureFullWidth(context), numberOfPictures, onItemClickListener, onLikeListener, localLastUpdateTimeForBoard);
    }

    /**
     * Width available to article pictures is the screen width minus the horizontal margin on both
     * sides, e.g. a 1080 px screen with a 48 px margin gives 1080 - 96 = 984 px.
     */
    private static int getArticlePictureFullWidth(Context context) {
        int screenWidthInPx = NemoUIs.getScreenWidth(context);
        int marginHorizontalInPx = context.getResources().getDimensionPixelSize(R.dimen.pp_margin_horizontal);
        return screenWidthInPx - 2 * marginHorizontalInPx;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch casts to its holder class and binds the item at the same position; a holder
        // matching none of these classes is not bound.
        if (holder instanceof EmptyArticleViewHolder) {
            // 仅仅一个占位项，不需要更新
        } else if (holder instanceof UnknownArticleVMViewHolder) {
            UnknownArticleVMViewHolder unknownArticleVMViewHolder = (UnknownArticleVMViewHolder) holder;
            unknownArticleVMViewHolder.bind(this.articlesViewModels.get(position));
        } else if (holder instanceof NormalArticleVMViewHolder) {
            NormalArticleVMViewHolder normalArticleVMViewHolder = (NormalArticleVMViewHolder) holder;
            normalArticleVMViewHolder.bind(this.articlesViewModels.get(position));
        } else if (holder instanceof YoutubeArticleVMViewHolder) {
            YoutubeArticleVMViewHolder youtubeArticleVMViewHolder = (YoutubeArticleVMViewHolder) holder;
            youtubeArticleVMViewHolder.bind(this.articlesViewModels.get(position));
        } else if (holder instanceof BoardVotingArticleVMViewHolder) {
            BoardVotingArticleVMViewHolder boardVotingArticleVMViewHolder = (BoardVotingArticleVMViewHolder) holder;
            boardVotingArticleVMViewHolder.bind(this.articlesViewModels.get(position));
        }
    }

    /**
     * ARTICLE_NORMAL_0 to ARTICLE_NORMAL_3 differ only in how many pictures the normal layout
     * shows, and ARTICLE_NORMAL_3 also covers more than three thumbnails.
     */
    private enum ViewType {
        ARTICLE_EMPTY,
        ARTICLE_UNKNOWN,
        ARTICLE_NORMAL_0,
        ARTICLE_NORMAL_1,
        ARTICLE_NORMAL_2,
        ARTICLE_NORMAL_3,
        ARTICLE_BOARD_VOTING,
        ARTICLE_YOUTUBE,
    }

    @Override
    public int getItemViewType(int position) {
        // 对于已经举报的文章，直接返回空胶囊占位
        ArticleViewModel articleViewModel = this.articlesViewModels.get(position);
        // The hiding checks run before the unknown check, so a reported or excluded article of
        // unknown kind still shows as the empty placeholder.
        if (articleViewModel.isReported()) {
            return ViewType.ARTICLE_EMPTY.ordinal();
        }
        // 除非设置中有例外，否则已经删除的文章，也直接返回空胶囊占位
        if (articleViewModel.isDeleted() && !NemoManagers.pref.isShowDeletecArticle()) {
            return ViewType.ARTICLE_EMPTY.ordinal();
        }
        // 对于用户指定屏蔽的文章，直接返回空胶囊占位
        if (articleViewModel.isExcluded()) {
            return ViewType.ARTICLE_EMPTY.ordinal();
        }

        // 未知的 ArticleModel 返回 UnknownArticleVMViewHolder
        if (articleViewModel.isUnknown()) {
            return ViewType.ARTICLE_UNKNOWN.ordinal();
        }

        // 其他情况依照 Article 的实际内容判定
        ViewType viewType;
        IArticleBody body = articleViewModel.getArticleBody();
        // The thumbnail count of a NormalArticle picks the row: 0, 1 and 2 map directly, while any
        // larger count, e.g. 5, falls to default and gives ARTICLE_NORMAL_3.
        if (body instanceof NormalArticle) {
            List<ThumbnailUrl> multiThumbnailUrl = articleViewModel.resolveThumbnailUrls();
            switch (multiThumbnailUrl.size()) {
                case 0:
                    viewType = ViewType.ARTICLE_NORMAL_0;
                    break;
                case 1:
                    viewType = ViewType.ARTICLE_NORMAL_1;
                    break;
                case 2:
                    viewType = ViewType.ARTICLE_NORMAL_2;
                    break;
                default:
                    viewType = ViewType.ARTICLE_NORMAL_3;
                    break;
            }
        } else if (body instanceof YoutubeArticle) {
            viewType = ViewType.ARTICLE_YOUTUBE;
        } else if (body instanceof BoardVotingArticle) {
            viewType = ViewType.ARTICLE_BOARD_VOTING;
        } else {
            viewType = ViewType.ARTICLE_NORMAL_0; // 默认
        }

        return viewType.ordinal();
    }

    @Override
    public int getItemCount() {
        return this.articlesViewModels.size();
    }

    /**
     * ArticleListAdapter implements these four by replacing the matching entry in
     * articlesViewModels and notifying only that position.
     */
    public abstract void updateDeletedArticle(String articleID);
    public abstract void updateReportedArticle(String articleID);
    public abstract void updateReplyCount(String articleID, int replyCntDiff); // 更新本地的回复支数，正数增长，负数减少
    public abstract void updateLocalLike(String articleID, @Nullable Long newLikeCount);
}
