package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.OnClickListener;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.theme.NemoResources;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps one inflated article layout. Any view id missing from the layout is null here, so each
 * bind step first checks its own view and skips when it is null.
 */
public class ArticleTemplateViewBehavior {
	private final Context context;
	
	private final TextView createTimeTextView;
	private final TextView replyCountTextView;
	private final TextView likeCountTextView;
	private final CircleNetworkImageView creatorIcon;
	private final ImageButton likeButton;
    private final TextView articleTitleTextView;
	private final View topArticleFlag;
	private final TextView creditView;
	private final View unreadImageView;
    private final TextView boardTitleTextView;
	private OnClickListener<ArticleViewModel> onLikeListener;
	private ViewGroup content;

    public ArticleTemplateViewBehavior(@LayoutRes int layoutId, Context context, ViewGroup root) {
		// With attachToRoot true, inflate returns root itself, so content is searched for in the
		// whole root.
		View view = LayoutInflater.from(context).inflate(layoutId, root, true);
		this.context = context;
		this.content = (ViewGroup) view.findViewById(R.id.content);

		this.likeButton = (ImageButton) root.findViewById(R.id.likeArticleBtn);
		this.articleTitleTextView = (TextView) root.findViewById(R.id.articleTitleTextView);
		// The title size comes from the user's font preference and is in sp.
		this.articleTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		this.replyCountTextView = (TextView) root.findViewById(R.id.replyCountTextView);
		this.likeCountTextView = (TextView) root.findViewById(R.id.likeCountTextView);
		this.creatorIcon = (CircleNetworkImageView) root.findViewById(R.id.creatorIconImageView);
		this.creditView = (TextView) root.findViewById(R.id.creditView);
		this.unreadImageView = root.findViewById(R.id.unreadImageView);
		this.topArticleFlag = root.findViewById(R.id.topArticleFlag);
		this.createTimeTextView = (TextView) root.findViewById(R.id.lastUpdateTimeTextView);
		this.boardTitleTextView = (TextView) root.findViewById(R.id.boardTitleTextView);
	}

    public void addToContent(View child, ViewGroup.LayoutParams params) {
        this.content.addView(child, params);
    }

	public void bind(final ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
		bindTopFlag(articleViewModel);
		bindCreatorIcon(articleViewModel);
		bindLikeButton(articleViewModel);
		bindReplyCount(articleViewModel);
		bindLikeCount(articleViewModel);
		bindUnread(articleViewModel, localLastUpdateTimeForBoard);
		bindCredit(articleViewModel);
        bindBoardTitle(articleViewModel);
		createTimeTextView.setText(articleViewModel.getRelativeCreateTime());

        // Deleted articles are tinted only when the preference is on. Otherwise the color is reset
        // to black so a rebound view does not keep the tint.
        if (NemoManagers.pref.isShowDeletecArticle() && articleViewModel.isDeleted()) {
            articleTitleTextView.setTextColor(0xffffAAAA);
        } else {
            articleTitleTextView.setTextColor(Color.BLACK);
        }
        // getTextSize is in pixels and is truncated to int for the emoji size. The title is
        // trimmed before decorating.
        articleTitleTextView.setText(EmojiUtil.decorateEmoji(context,
                StringUtils.trim(articleViewModel.getTitle()),((int)articleTitleTextView.getTextSize())));
	}
	
	/**
	 * Binds everything bind does, but shows a fixed upgrade message as the title. The title color
	 * is not set here, so it stays as the previous bind left it.
	 */
	public void bindUnknown(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
		bindTopFlag(articleViewModel);
		bindCreatorIcon(articleViewModel);
		bindLikeButton(articleViewModel);
		bindReplyCount(articleViewModel);
		bindLikeCount(articleViewModel);
		bindUnread(articleViewModel, localLastUpdateTimeForBoard);
		bindCredit(articleViewModel);
        bindBoardTitle(articleViewModel);
		createTimeTextView.setText(articleViewModel.getRelativeCreateTime());
		articleTitleTextView.setText(R.string.unknown_please_upgrade);
	}
	
	private void bindCreatorIcon(ArticleViewModel articleViewModel) {
		if (creatorIcon == null) {
			return;
		}
		creatorIcon.setImageUrl(articleViewModel.getCreatorIconSmallUrl(), NemoManagers.imageLoader);
	}
	
	private void bindLikeButton(final ArticleViewModel articleViewModel) {
        // The click handler is attached only if setOnLikeListener was called before bind.
        if (likeButton == null || onLikeListener == null) {
            return;
        }
        likeButton.setImageResource(NemoResources.getDrawable(R.drawable.btn_forum_like));
        likeButton.setSelected(articleViewModel.isLiked());
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only liking is handled; tapping an already liked article does nothing. The count
                // is updated on screen before the listener runs: 4 likes shows 5. The model itself
                // is not changed here.
                if (!articleViewModel.isLiked()) {
                    long value = articleViewModel.getLikeCount() + 1;
                    likeCountTextView.setText(replyCountTextView.getContext()
                            .getString(R.string.article_like_count, value));
                    likeCountTextView.setTextColor(context.getResources().getColor(NemoResources.getColor(R.color.primary)));
                    likeButton.setSelected(true);
                    likeCountTextView.setSelected(true);

                    onLikeListener.onClick(articleViewModel);
                }
            }
        });
	}
	
	private void bindTopFlag(ArticleViewModel articleViewModel) {
		if (topArticleFlag == null) {
			return;
		}
		
		if (articleViewModel.isShowAsTop()) {
			topArticleFlag.setVisibility(View.VISIBLE);
		} else {
			topArticleFlag.setVisibility(View.GONE);
		}
	}

	private void bindReplyCount(final ArticleViewModel articleViewModel) {
		if (replyCountTextView == null) {
			return;
		}
		replyCountTextView.setText(context.getString(R.string.article_reply_count,articleViewModel.getReplyCount()));
	}
	
	private void bindLikeCount(final ArticleViewModel articleViewModel) {
		if (likeCountTextView == null) {
			return;
		}
		// Both branches set a color, so a view bound again never keeps the previous article's
		// color.
		if (articleViewModel.isLiked()) {
			likeCountTextView.setTextColor(likeCountTextView.getContext().getResources().getColor(NemoResources.getColor(R.color.primary)));
		} else {
			likeCountTextView.setTextColor(likeCountTextView.getContext().getResources().getColor(R.color.pp_text_black));
		}
		likeCountTextView.setText(context.getString(R.string.article_like_count, articleViewModel.getLikeCount()));
	}
	
	private void bindUnread(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
		if (unreadImageView == null) {
			return;
		}
		// A null board time never shows the unread marker.
		boolean hasUpdate = localLastUpdateTimeForBoard != null && articleViewModel.hasNewReply(localLastUpdateTimeForBoard);
		unreadImageView.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
		createTimeTextView.setTextColor(ContextCompat.getColor(context, R.color.pp_text_gray));
	}
	
	private void bindCredit(final ArticleViewModel articleViewModel) {
		if (creditView == null) {
			return;
		}
		
		// The credit debug text appears only on non-production servers.
		if (Constants.SERVER_TYPE.isProduction()) {
			creditView.setVisibility(View.GONE);
		} else {
			creditView.setVisibility(View.VISIBLE);
			NemoManagers.accountDaemon.getCreditByUid(articleViewModel.getCreatorUid())
				.consume(new Consumer<AccountCreditDto>() {
					@Override
					public void run(AccountCreditDto credit) {
						// The text is shown only when the result's uid matches this article's
						// creator. The reported score is halved with integer division: like 10,
						// reported 5 gives 5/2 = 2, so 10 - 2 = 8.
						if (credit.getUid().equals(articleViewModel.getCreatorUid())) {
							creditView.setText(String.format("like:%d - reported:%d/2 = %d", 
									credit.getBeLikedCount(), credit.getBeReportedScore(),
									credit.getBeLikedCount() - (credit.getBeReportedScore() / 2)));
						}
					}
				});
		}
	}

    private void bindBoardTitle(ArticleViewModel articleViewModel) {
        if (boardTitleTextView == null) {
            return;
        }
        boardTitleTextView.setText(articleViewModel.getBoardTitle());
    }

	public void setOnLikeListener(OnClickListener<ArticleViewModel> onLikeListener) {
		this.onLikeListener = onLikeListener;
	}
}
