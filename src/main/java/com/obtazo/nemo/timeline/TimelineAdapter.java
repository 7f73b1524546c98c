/*
 * Feeds a profile timeline RecyclerView with four fixed top rows (profile header, action row, user
 * description and a no-article placeholder), followed by one row per loaded article. Setters store
 * account data in fields and refresh only the fixed rows that show it, while addArticles appends
 * articles and refreshes the whole list. getItemViewType picks a ViewType ordinal from the
 * position and from the article's state and body class, onCreateViewHolder maps that ordinal back
 * to a holder, and onBindViewHolder dispatches on the holder's class. The most recently created
 * action holder is kept, so the host activity can forward menu and tutorial queries to it.
 */
package com.obtazo.nemo.timeline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.ArticleReplyListActivity;
import com.obtazo.nemo.forum.EmptyArticleViewHolder;
import com.obtazo.nemo.forum.NormalArticleVMViewHolder;
import com.obtazo.nemo.forum.OnClickListener;
import com.obtazo.nemo.forum.UnknownArticleViewHolder;
import com.obtazo.nemo.forum.VotingArticleVMViewHolder;
import com.obtazo.nemo.forum.YoutubeArticleVMViewHolder;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.forum.model.article.NormalArticle;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.friend.follow.MyFollowerListActivity;
import com.obtazo.nemo.friend.follow.MyFollowingListActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class TimelineAdapter extends RecyclerView.Adapter {

    /**
     * Passed with startActivityForResult when the clickable header opens the follower or following
     * list.
     */
    private static final int REQUEST_CODE = 3;
    /**
     * Ordinals of these constants are the RecyclerView view types. onCreateViewHolder indexes
     * values() with them, and the picture count is derived from their order, so ARTICLE_NORMAL_0
     * to ARTICLE_NORMAL_3 must stay consecutive and in that order. The first four ordinals also
     * equal the positions of the fixed rows, which the setters rely on when they call
     * notifyItemChanged.
     */
    private enum ViewType {
        HEADER, ACTION, USER_DESCRIPTION,
        NO_ARTICLE,
        ARTICLE_EMPTY, ARTICLE_UNKNOWN, ARTICLE_NORMAL_0, ARTICLE_NORMAL_1, ARTICLE_NORMAL_2, ARTICLE_NORMAL_3, ARTICLE_YOUTUBE, ARTICLE_VOTING
    }

    /**
     * Placeholder row that sits between the fixed rows and the articles. It toggles a vertical
     * line view that is passed in from outside the adapter.
     */
    private static class NoArticleViewHolder extends RecyclerView.ViewHolder {
        public static NoArticleViewHolder create(ViewGroup parent, View verticalLine) {
            return new NoArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_no_article, parent, false), verticalLine);
        }

        private final View verticalLine;
        private final View text;
        private final View icon;

        private NoArticleViewHolder(View itemView, View verticalLine) {
            super(itemView);
            this.verticalLine = verticalLine;
            text = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.icon);
            // Both start hidden, so the empty-state message does not appear before the first page
            // of articles arrives.
            text.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }

        /**
         * Before the first load nothing changes. After it, an empty list shows the text and icon
         * and hides the line, and a non-empty list does the reverse.
         */
        public void bind(boolean articlesLoaded, List<Article> articles) {
            if (articlesLoaded) {
                text.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
                icon.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
                verticalLine.setVisibility(!articles.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Width left for article pictures: the screen width minus two fixed margins of 12 and 36 dp
     * converted to pixels, minus the large padding on both sides.
     */
    private static int getArticlePictureFullWidth(Context context) {
        return NemoUIs.getScreenWidth(context)
               - NemoUIs.toPixel(context, 12)
               - NemoUIs.toPixel(context, 36)
               - context.getResources().getDimensionPixelSize(R.dimen.pp_padding_large) * 2;
    }

    private final boolean ignoreUserPublic;
    private final IAnalyticsService.InviteFriendFrom from;
    private final String uid;
    private final View verticalLine;
    /**
     * These three may stay null until their setters run, and the holders receive them as they are.
     */
    private AccountDto accountDto;
    private AccountCreditDto accountCreditDto;
    private AccountInfoDto accountInfoDto;
    /**
     * Becomes true on the first addArticles call, even when that call brings an empty list.
     */
    private boolean articlesLoaded;
    private List<Article> articles = new ArrayList<>();
    /**
     * Null until the ACTION row is first created. A later creation replaces it.
     */
    private ActionViewHolder actionViewHolder;

    private Account account;
    /**
     * Boxed so it remains null until setFollowing is called.
     */
    private Boolean following;

    TimelineAdapter(String uid, IAnalyticsService.InviteFriendFrom from, View verticalLine, boolean ignoreUserPublic) {
        super();
        this.uid = uid;
        this.from = from;
        this.verticalLine = verticalLine;
        this.ignoreUserPublic = ignoreUserPublic;
    }

    // header, action, user description and no-article rows come before the articles
    private int getTopRowsCount() {
        // Fixed count used by both getArticle and getItemCount, so the two always agree on where
        // articles start.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return ViewType.HEADER.ordinal();
            case 1:
                return ViewType.ACTION.ordinal();
            case 2:
                return ViewType.USER_DESCRIPTION.ordinal();
            case 3:
                return ViewType.NO_ARTICLE.ordinal();
            default:
                // Positions from 4 onward are articles, so position 4 is the first element of the
                // list.
                Article article = getArticle(position);
                // Checked before the body type, so a reported or deleted article of any kind gets
                // the empty row.
                if (article.isReported() || article.isDeleted()) {
                    return ViewType.ARTICLE_EMPTY.ordinal();
                } else if (article.isUnknown()) {
                    return ViewType.ARTICLE_UNKNOWN.ordinal();
                } else {
                    IArticleBody articleBody = article.getArticleBody();
                    if (articleBody instanceof NormalArticle) {
                        // The thumbnail count picks the layout variant, and three or more share
                        // ARTICLE_NORMAL_3. For example, five thumbnails give ARTICLE_NORMAL_3.
                        switch (article.resolveThumbnailUrls().size()) {
                            case 0:
                                return ViewType.ARTICLE_NORMAL_0.ordinal();
                            case 1:
                                return ViewType.ARTICLE_NORMAL_1.ordinal();
                            case 2:
                                return ViewType.ARTICLE_NORMAL_2.ordinal();
                            default:
                                return ViewType.ARTICLE_NORMAL_3.ordinal();
                        }
                    } else if (articleBody instanceof YoutubeArticle) {
                        return ViewType.ARTICLE_YOUTUBE.ordinal();
                    } else if (articleBody instanceof BoardVotingArticle) {
                        return ViewType.ARTICLE_VOTING.ordinal();
                    }
                    // A body of any other class falls back to the normal layout with no pictures.
                    return ViewType.ARTICLE_NORMAL_0.ordinal();
                }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (ViewType.values()[viewType]) {
            case HEADER:
                // On the viewer's own profile (uid equals the stored uid) the header is the
                // clickable one, with links to the follower and following lists.
                return StringUtils.equals(uid, NemoManagers.pref.getUid()) ? ClickableHeaderViewHolder.create(parent) : HeaderViewHolder.create(parent);
            case ACTION:
                ActionViewHolder actionHolder = ActionViewHolder.create(parent);
                // Kept for menu, tutorial and description-edit forwarding.
                actionViewHolder = actionHolder;
                return actionHolder;
            case USER_DESCRIPTION:
                return UserDescriptionViewHolder.create(parent);
            case NO_ARTICLE:
                return NoArticleViewHolder.create(parent, verticalLine);
            case ARTICLE_EMPTY:
                return EmptyArticleViewHolder.create(parent);
            case ARTICLE_UNKNOWN:
                return new UnknownArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_timeline_article_unknown, parent, false));
            case ARTICLE_YOUTUBE:
                // Each article click casts the item to ArticleViewModel and opens its reply list.
                return new YoutubeArticleVMViewHolder(inflater.inflate(R.layout.item_timeline_youtube, parent, false), new OnClickListener() {
                    @Override
                    public void onClick(Object item) {
                        startReplyListActivity(context, (ArticleViewModel)item);
                    }
                }, null, null);
            case ARTICLE_NORMAL_0:
            case ARTICLE_NORMAL_1:
            case ARTICLE_NORMAL_2:
            case ARTICLE_NORMAL_3:
                // Recovers the picture count from the ordinal. ARTICLE_NORMAL_0 is 6, so
                // ARTICLE_NORMAL_2, which is 8, gives 8 - 6 = 2. ARTICLE_NORMAL_3 gives 3 even
                // when the article has more thumbnails.
                int numberOfPictures = ViewType.ARTICLE_NORMAL_0.ordinal() <= viewType && viewType <= ViewType.ARTICLE_NORMAL_3.ordinal() ? viewType - ViewType.ARTICLE_NORMAL_0.ordinal() : 0;
                return new NormalArticleVMViewHolder(
                        inflater.inflate(R.layout.item_timeline_article, parent, false),
                        getArticlePictureFullWidth(context),
                        numberOfPictures,
                        new OnClickListener() {
                            @Override
                            public void onClick(Object item) {
                                startReplyListActivity(context, (ArticleViewModel)item);
                            }
                        },
                        null,
                        null);
            case ARTICLE_VOTING:
                return new VotingArticleVMViewHolder(inflater.inflate(R.layout.item_timeline_voting, parent, false), new OnClickListener() {
                    @Override
                    public void onClick(Object item) {
                        startReplyListActivity(context, (ArticleViewModel)item);
                    }
                }, null, null);
        }
        return null;
    }

    /**
     * Returns 0 until the action row is bound. After that the action holder supplies the value.
     */
    public int getTutorialViewStartY() {
        return !isActionViewHolderBinded() ? 0 : actionViewHolder.getTutorialViewStartY();
    }




    /**
     * Opens the reply list for the article's board and article id, and marks the visit as coming
     * from the profile.
     */
    private void startReplyListActivity(Context context, ArticleViewModel articleViewModel) {
        context.startActivity(new ArticleReplyListActivity.CreateIntent(context, articleViewModel.getBoardId(), articleViewModel.getArticleId(), IAnalyticsService.ForumArticleFrom.profile));
    }

    /**
     * Casts the holder's context, so it needs the row to be inflated inside a TimelineActivity.
     * Any other context throws ClassCastException.
     */
    TimelineActivity getActivity(RecyclerView.ViewHolder holder) {
        return (TimelineActivity) holder.itemView.getContext();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The clickable header gets two listeners. Each one logs an analytics event and then opens
        // the follower or following list for a result.
        if (holder instanceof ClickableHeaderViewHolder) {
            ((ClickableHeaderViewHolder) holder).bind(accountDto, accountCreditDto, accountInfoDto, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsServices.getInstance().enterMyFollower();
                    getActivity(holder).startActivityForResult(
                            MyFollowerListActivity.create(holder.itemView.getContext()), REQUEST_CODE);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsServices.getInstance().enterMyFollowing();
                    getActivity(holder).startActivityForResult(
                            MyFollowingListActivity.create(holder.itemView.getContext()), REQUEST_CODE);
                }
            });
        }

        // Binding dispatches on the holder's class rather than on the view type. Each row takes
        // its data from the fields set by the setters below.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(accountDto, accountCreditDto, accountInfoDto);
        } else if (holder instanceof ActionViewHolder) {
            ((ActionViewHolder) holder).bind(uid, account, following, from, ignoreUserPublic, accountInfoDto);
        } else if (holder instanceof UserDescriptionViewHolder) {
            ((UserDescriptionViewHolder) holder).bind(accountInfoDto, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the description hands editing over to the action row's holder.
                    actionViewHolder.editDescription();
                }
            });
        } else if (holder instanceof NoArticleViewHolder) {
            ((NoArticleViewHolder) holder).bind(articlesLoaded, articles);
        } else if (holder instanceof EmptyArticleViewHolder) {
            // nothing to bind
        } else if (holder instanceof UnknownArticleViewHolder) {
            // nothing to bind
        } else if (holder instanceof NormalArticleVMViewHolder) {
            ((NormalArticleVMViewHolder) holder).bind(getArticle(position));
        } else if (holder instanceof VotingArticleVMViewHolder) {
            ((VotingArticleVMViewHolder) holder).bind(getArticle(position));
        } else if (holder instanceof YoutubeArticleVMViewHolder) {
            ((YoutubeArticleVMViewHolder) holder).bind(getArticle(position));
        }
    }

    private Article getArticle(int position) {
        // Subtracts the fixed rows, so position 6 reads articles index 2.
        return articles.get(position - getTopRowsCount());
    }

    @Override
    public int getItemCount() {
        // The fixed rows are always counted, so the count is at least 4 even when there are no
        // articles.
        return getTopRowsCount() + articles.size();
    }

    public void setDto(AccountDto accountDto) {
        this.accountDto = accountDto;
        // The HEADER ordinal, 0, is also the header row's position.
        notifyItemChanged(ViewType.HEADER.ordinal());
    }

    /**
     * Refreshes the list when this is the first call, so the no-article row can show its empty
     * state, or when addAll changed the list. A later empty page triggers no refresh.
     */
    public void addArticles(List<Article> articles) {
        boolean triggerUpdate = false;
        if (!articlesLoaded) {
            articlesLoaded = true;
            triggerUpdate = true;
        }
        triggerUpdate |= this.articles.addAll(articles);
        if (triggerUpdate) {
            notifyDataSetChanged();
        }
    }

    public void setCredit(AccountCreditDto accountCreditDto) {
        this.accountCreditDto = accountCreditDto;
        notifyItemChanged(ViewType.HEADER.ordinal());
    }

    public void setInfo(AccountInfoDto accountInfoDto) {
        this.accountInfoDto = accountInfoDto;
        notifyItemChanged(ViewType.HEADER.ordinal());
        // The description row also reads the info, so it is refreshed together with the header.
        notifyItemChanged(ViewType.USER_DESCRIPTION.ordinal());
    }

    public void setAccount(Account account) {
        this.account = account;
        notifyItemChanged(ViewType.ACTION.ordinal());
    }

    public void setFollowing(boolean following) {
        this.following = following;
        notifyItemChanged(ViewType.ACTION.ordinal());
    }

    /**
     * Returns the live list rather than a copy. Changes made through it send no adapter
     * notification.
     */
    public List<Article> getArticles() {
        return articles;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns false while the action row is not bound. Otherwise the action holder decides.
        return !isActionViewHolderBinded() ? false : actionViewHolder.onPrepareOptionsMenu(menu);
    }

    public boolean menuItemSelected(MenuItem item) {
        // Same rule as onPrepareOptionsMenu. Selections are ignored until the action row is bound.
        return !isActionViewHolderBinded() ? false : actionViewHolder.menuItemSelected(item);
    }

    public boolean isActionViewHolderBinded() {
        // True only after an action holder exists and reports itself bound. With no holder yet it
        // returns false instead of failing.
        return actionViewHolder == null ? false : actionViewHolder.isTimelineActionBinded();
    }

}
