/*
 * Lays out one forum article and its replies as a single RecyclerView list split into five ordered
 * sections: board banner, title and creator, content, info and replies. Each section's item count
 * is kept in dataList, and adapter positions are mapped to sections by running sums over those
 * counts. The same sums give view types, the index of an item inside its section and the positions
 * to refresh. The reply rows, their view types and their data come from a ReplyListAdapter. Reply,
 * vote and like listeners set here are passed to the rows when they are created or bound.
 */
package com.obtazo.nemo.forum.view.reply;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.ReplyListAdapter;
import com.obtazo.nemo.forum.UnknownArticleViewHolder;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.model.article.NormalArticle;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.forum.view.ArticleReplyView;
import com.obtazo.nemo.forum.view.Mentionable;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.ArrayList;
import java.util.List;

public class ArticleAndReplyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The declaration order is the display order, and each ordinal is used both as the index into
     * dataList and as a view type, so reordering constants reorders the list.
     */
    public enum ArticleAndReplySection {
        ITEM_VIEW_TYPE_BOARD_BANNER, ITEM_VIEW_TYPE_ARTICLE_TITLE_AND_CREATOR, ITEM_VIEW_TYPE_ARTICLE_VIEW_CONTENT,
        ITEM_VIEW_TYPE_ARTICLE_INFO, ITEM_VIEW_TYPE_ARTICLE_REPLY;
    }

    private final View.OnLongClickListener onLongClickListener;

    private final View.OnClickListener onLikeButtonClick;

    private boolean showBanner = false;

    private final View.OnClickListener onBoardBannerClick;

    private final ReplyListAdapter replyList;

    private Article article;
    private ForumBoardDto boardDto;

    private ArticleReplyView.OnReplyListener onReplyListener;

    private View.OnClickListener onVoteAgree;
    private View.OnClickListener onVoteDisagree;

    private BoardVotingAllInfo boardVotingAllInfo;

    private ArticleTitleAndCreatorViewHolder titleAndCreatorViewHolder;

    public void setOnReplyListener(ArticleReplyView.OnReplyListener onReplyListener) {
        this.onReplyListener = onReplyListener;
    }

    public void setOnVoteListener(View.OnClickListener onVoteAgree, View.OnClickListener onVoteDisagree) {
        this.onVoteAgree = onVoteAgree;
        this.onVoteDisagree = onVoteDisagree;
    }

    // item count of each section, indexed by section ordinal
    private List<Integer> dataList = new ArrayList<>();

    public ArticleAndReplyListAdapter(View.OnLongClickListener onItemClick,
                                      View.OnClickListener onLikeButtonClick, View.OnClickListener onBoardBannerClick, boolean showBanner, Article article, ForumBoardDto boardDto) {
        // This must run before updateArticle and updateBoardDto, which overwrite list entries by
        // ordinal and would fail on an empty list.
        initDataList();
        this.onLongClickListener = onItemClick;
        this.onLikeButtonClick = onLikeButtonClick;
        this.onBoardBannerClick = onBoardBannerClick;
        this.showBanner = showBanner;
        this.replyList = new ReplyListAdapter();
        // The article must not be null, because updateArticle reads its body right away.
        updateArticle(article);
        updateBoardDto(boardDto);
    }

    private void initDataList() {
        for (ArticleAndReplySection section : ArticleAndReplySection.values()) {
            dataList.add(0);
        }
    }

    private boolean canShowBanner() {
        // The banner gets a row only when it was requested and a board is known.
        return showBanner && boardDto != null;
    }

    private void updateBoardDto(ForumBoardDto boardDto) {
        this.boardDto = boardDto;
        if (canShowBanner()) {
            dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_BOARD_BANNER.ordinal(), 1);
            notifyDataSetChanged();
        }
    }

    private void updateArticle(Article article) {
        this.article = article;
        dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_TITLE_AND_CREATOR.ordinal(), 1);
        dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_INFO.ordinal(), 1);
        // A normal article gets one content row per resolved thumbnail, so an article with no
        // thumbnails has no content row at all. Every other body type gets exactly one row.
        if (article.getArticleBody() instanceof NormalArticle) {
            dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_VIEW_CONTENT.ordinal(),
                    ((NormalArticle) article.getArticleBody()).resolveThumbnailUrls().size());
        } else {
            dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_VIEW_CONTENT.ordinal(), 1);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        // Any type at or above the reply ordinal belongs to a reply, and subtracting that ordinal
        // gives back the reply list's own view type.
        if (type >= ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY.ordinal()) {
            ArticleReplyView articleReplyView = replyList.createView(parent, (type - ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY.ordinal()));
            articleReplyView.setOnReplyListener(onReplyListener);
            viewHolder = new ReplyViewHolder(articleReplyView);
            viewHolder.itemView.setOnLongClickListener(onLongClickListener);
        } else {
            ArticleAndReplySection viewType = ArticleAndReplySection.values()[type];
            switch (viewType) {
                case ITEM_VIEW_TYPE_BOARD_BANNER:
                    viewHolder = createBoardBannerViewHolder(parent);
                    viewHolder.itemView.setOnClickListener(onBoardBannerClick);
                    break;
                case ITEM_VIEW_TYPE_ARTICLE_TITLE_AND_CREATOR:
                    // Only one title holder is ever created, and it is cached so that getIconPoint
                    // can read from it later.
                    if (titleAndCreatorViewHolder == null) {
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_article_title_and_creator, parent, false);
                        titleAndCreatorViewHolder = new ArticleTitleAndCreatorViewHolder(v);
                    }
                    viewHolder = titleAndCreatorViewHolder;
                    break;

                case ITEM_VIEW_TYPE_ARTICLE_VIEW_CONTENT:
                    viewHolder = getArticleViewHolder(parent);
                    break;
                case ITEM_VIEW_TYPE_ARTICLE_INFO:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_article_info, parent, false);
                    viewHolder = new ArticleInfoViewHolder(view);
                    break;
                default:
                    break;
            }
        }
        return viewHolder;
    }


    private RecyclerView.ViewHolder createBoardBannerViewHolder(ViewGroup viewGroup) {
        return new BoardBannerViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class decides what it is bound with, so the order of these checks matters
        // only if one holder class extends another.
        if (holder instanceof NormalArticleViewHolder) {
            NormalArticleViewHolder articleViewHolder = (NormalArticleViewHolder) holder;
            NormalArticle normalArticle = ((NormalArticle) article.getArticleBody());
            // The row's index inside the content section selects its thumbnail. For example, the
            // second content row shows the thumbnail at index 1.
            ThumbnailUrl thumbnailUrl = normalArticle.resolveThumbnailUrls().get(getPositionInViewType(position));
            articleViewHolder.bind(thumbnailUrl.getOriginal(), article);

        } else if (holder instanceof YoutubeArticleViewHolder) {
            YoutubeArticleViewHolder articleViewHolder = (YoutubeArticleViewHolder) holder;
            articleViewHolder.bind(article);
        } else if (holder instanceof BoardVotingArticleViewHolder) {
            BoardVotingArticleViewHolder boardVotingArticleViewHolder = (BoardVotingArticleViewHolder) holder;
            boardVotingArticleViewHolder.bind(boardVotingAllInfo, onVoteAgree, onVoteDisagree);
        } else if (holder instanceof UnknownArticleViewHolder) {

        } else if (holder instanceof ArticleTitleAndCreatorViewHolder) {
            ((ArticleTitleAndCreatorViewHolder) holder).bind(article);
        } else if (holder instanceof BoardBannerViewHolder) {
            ((BoardBannerViewHolder) holder).bind(boardDto);
        } else if (holder instanceof ArticleInfoViewHolder) {
            ((ArticleInfoViewHolder) holder).bind(article, onLikeButtonClick, replyList.getCount());
        } else if (holder instanceof ReplyViewHolder) {

            ((ReplyViewHolder) holder).bind(replyList.getItem(getPositionInViewType(position)), onLongClickListener);
        }
    }

    @Override
    public int getItemCount() {
        int result = 0;
        // The sum of all section counts, for example 0 + 1 + 3 + 1 + 5 = 10 rows.
        for (Integer integer : dataList) {
            result += integer;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int result = -1;
        // The result starts at -1, so after adding a section it holds the last position of that
        // section. With counts [0,1,3,1,5], the sums are -1, 0, 3 and 4, so position 0 is the
        // title, 1 to 3 are content and 4 is info. The reply section is excluded from the loop, so
        // anything past the info row falls through to the reply branch. An empty banner section
        // never matches, because its sum stays at -1.
        for (int index = 0; index < dataList.size() - 1; ++index) {
            result += dataList.get(index);
            if (result >= position) {
                return index;
            }
        }
        // replies use their own view types, offset by the reply section ordinal
        result = ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY.ordinal() + replyList.getItemViewType(getPositionInViewType(position));
        return result;
    }

    // index of the item within its own section
    public int getPositionInViewType(int position) {
        int result = 0;
        // Finds the first section whose running sum passes the position, then counts back from its
        // end. With counts [0,1,3,1,5] and position 6, the sum reaches 10 at the reply section,
        // giving 5 - (10 - 6) = 1. Positions past the end give 0.
        for (int index = 0; index < dataList.size(); ++index) {
            result += dataList.get(index);
            if (result > position) {
                return dataList.get(index) - (result - position);
            }
        }
        return 0;
    }

    private RecyclerView.ViewHolder getArticleViewHolder(ViewGroup parent) {
        RecyclerView.ViewHolder viewHolder;
        // The layout is chosen by the article body's runtime type, and unrecognized bodies get the
        // unknown layout.
        if (article.getArticleBody() instanceof NormalArticle) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_article_normal, parent, false);
            viewHolder = new NormalArticleViewHolder(view);
        } else if (article.getArticleBody() instanceof YoutubeArticle) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_article_youtube, parent, false);
            viewHolder = new YoutubeArticleViewHolder(view);
        } else if (article.getArticleBody() instanceof BoardVotingArticle) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_article_voting, parent, false);
            viewHolder = new BoardVotingArticleViewHolder(view);
        } else {
            viewHolder = new UnknownArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_article_unknown, parent, false));
        }
        return viewHolder;
    }

    private int getStartPosition(ArticleAndReplySection viewType) {
        int result = 0;
        // The sum of the counts of all earlier sections, which is the section's first adapter
        // position. With [0,1,3,1,5], the replies start at 5.
        for (int i = 0; i < viewType.ordinal(); ++i) {
            result += dataList.get(i);
        }
        return result;
    }

    public String getLastReplyId() {
        return replyList.getLastReplyId();
    }


    public void addLocalReply(ArticleReply articleReply) {
        replyList.addLocalReply(articleReply);
        // The reply count is copied back from the reply list after each change, and the whole list
        // is refreshed because every reply position may have moved.
        dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY.ordinal(), replyList.getCount());
        notifyDataSetChanged();
    }

    public void addRemoteReplies(List<ArticleReply> replies) {
        replyList.addRemoteReplies(replies);
        dataList.set(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY.ordinal(), replyList.getCount());
        notifyDataSetChanged();
    }

    public int getReplyCount() {
        return replyList.getCount();
    }

    public void markReported(ArticleReply reply) {
        // The reply list returns -1 when the reply is not found, and nothing is refreshed in that
        // case. Otherwise the changed reply row and the info row are both redrawn.
        int positionFromReplyList = replyList.markReported(reply);
        if (positionFromReplyList != -1) {
            notifyItemChanged(getStartPosition(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY) + positionFromReplyList);
            notifyItemChanged(getStartPosition(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_INFO));
        }
    }

    public void markAuthorDeleted(ArticleReply reply) {
        int positionFromReplyList = replyList.markAuthorDeleted(reply);
        if (positionFromReplyList != -1) {
            notifyItemChanged(getStartPosition(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_REPLY) + positionFromReplyList);
            notifyItemChanged(getStartPosition(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_INFO));
        }
    }

    public List<Mentionable> getMentionalbes() {
        return replyList.getMentionalbes();
    }

    private void notifyArticleViewContentUpdate() {
        // With counts [0,1,3,1,...], this gives -1 + 0 + 1 + 3 = 3, the last content row. For a
        // voting article, which has a single content row, that is the only row.
        int position = getStartPositionByViewType(ArticleAndReplySection.ITEM_VIEW_TYPE_ARTICLE_VIEW_CONTENT);
        notifyItemChanged(position);
    }

    // position of the last item in the given section
    protected int getStartPositionByViewType(ArticleAndReplySection viewType) {
        int position = -1;
        // The loop starts at -1 and reads i + 1, so it adds the counts of sections 0 through the
        // given ordinal inclusive.
        for (int i = -1; i < viewType.ordinal(); ++i) {
            position += dataList.get(i + 1);
        }
        return position;
    }

    public void updateBoardVotingAllInfo(BoardVotingAllInfo boardVotingAllInfo) {
        // The stored info is read when the voting content row is next bound, which the refresh
        // below triggers.
        this.boardVotingAllInfo = boardVotingAllInfo;
        notifyArticleViewContentUpdate();
    }

    public Point getIconPoint() {
        // This needs the title row to have been created already, because the cached holder is null
        // until then.
        return titleAndCreatorViewHolder.getPoint();
    }
}
