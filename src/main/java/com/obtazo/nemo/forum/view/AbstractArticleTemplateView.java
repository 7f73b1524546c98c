package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

/**
 * Not every layout passed in has every view, so each bind step checks its view for null.
 * createTimeTextView is the exception and must always exist.
 */
public class AbstractArticleTemplateView extends LinearLayout {
	private final TextView articleTitleTextView;
	private final TextView likeCountTextView;
	private final TextView replyCountTextView;
	private final TextView createTimeTextView;

	private final ImageButton likeButton;
	private final CircleNetworkImageView creatorIcon;
	private final View unreadImageView;
	private final ImageView categoryIconImageView;
	private final TextView creditView;
	private FrameLayout content;
	private final View topArticleFlag;
	private boolean addToContent;

	private com.obtazo.nemo.forum.OnClickListener<ArticleViewModel> onLikeListener;

	public AbstractArticleTemplateView(Context context, AttributeSet attrs, int layoutResourceId) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// During this inflate addToContent is still false, so the layout's own children attach to
		// this LinearLayout. The flag is set afterwards so that only later children go into
		// content.
		content = (FrameLayout) LayoutInflater.from(context).inflate(layoutResourceId, this, true).findViewById(R.id.content);
		addToContent = true;

		categoryIconImageView = (ImageView) findViewById(R.id.categoryIconImageView);

		likeButton = (ImageButton) findViewById(R.id.likeArticleBtn);

		articleTitleTextView = (TextView) findViewById(R.id.articleTitleTextView);

		articleTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());

		replyCountTextView = (TextView) findViewById(R.id.replyCountTextView);
		likeCountTextView = (TextView) findViewById(R.id.likeCountTextView);
		createTimeTextView = (TextView) findViewById(R.id.lastUpdateTimeTextView);
		creatorIcon = (CircleNetworkImageView) findViewById(R.id.creatorIconImageView);

		creditView = (TextView) findViewById(R.id.creditView);

		unreadImageView = findViewById(R.id.unreadImageView);

		topArticleFlag = findViewById(R.id.topArticleFlag);
	}

    @Override
	public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
		// Only width and height are kept. The index, margins and other params are dropped.
		if (addToContent) {
			content.addView(child, params.width, params.height);
		} else {
			super.addView(child, index, params);
		}
	}

    /**
     * Same steps as bindUnknown, except for the title text and colour.
     */
    public void bind(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
		bindTopFlag(articleViewModel);
		bindCreatorIcon(articleViewModel);
		bindLikeButton(articleViewModel);
		bindReplyCount(articleViewModel);
		bindLikeCount(articleViewModel);
		bindUnread(articleViewModel, localLastUpdateTimeForBoard);
		bindCredit(articleViewModel);
		bindCategoryIcon(articleViewModel);
		
		createTimeTextView.setText(articleViewModel.getRelativeCreateTime());

		// The red tint is used only when the preference to show deleted articles is on. Otherwise
		// the title stays black.
		if (NemoManagers.pref.isShowDeletecArticle() && articleViewModel.isDeleted()) {
			articleTitleTextView.setTextColor(0xffffaaaa);
		} else {
			articleTitleTextView.setTextColor(0xff000000);
		}

        // Emoji spans are applied to the Spannable before it is set, so the view gets the
        // decorated text.
        Spannable title = new SpannableString(articleViewModel.getTitle());
        EmojiUtil.setEmojiSpan(articleTitleTextView.getContext(), title);
        articleTitleTextView.setText(title);
    }

    public void bindUnknown(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
        bindTopFlag(articleViewModel);
        bindCreatorIcon(articleViewModel);
        bindLikeButton(articleViewModel);
        bindReplyCount(articleViewModel);
        bindLikeCount(articleViewModel);
        bindUnread(articleViewModel, localLastUpdateTimeForBoard);
        bindCredit(articleViewModel);
        bindCategoryIcon(articleViewModel);

        createTimeTextView.setText(articleViewModel.getRelativeCreateTime());

        articleTitleTextView.setText(R.string.unknown_please_upgrade);
    }

    private void bindCreatorIcon(ArticleViewModel articleViewModel) {
		if(creatorIcon != null) {
			creatorIcon.setImageUrl(articleViewModel.getCreatorIconSmallUrl(), NemoManagers.imageLoader);
		}
	}

	private void bindLikeButton(ArticleViewModel articleViewModel) {
		// The click handler is installed only if setOnLikeListener ran before bind. A click is
		// ignored once the article is liked, with isLiked read at click time.
		if(likeButton != null && onLikeListener != null) {
			likeButton.setSelected(articleViewModel.isLiked());
			likeButton.setOnClickListener(v -> {
				if (articleViewModel.isLiked()) {
					return;
				}
				onLikeListener.onClick(articleViewModel);
			});
		}
	}

	private void bindTopFlag(ArticleViewModel articleViewModel) {
		if(topArticleFlag != null) {
			if (articleViewModel.isShowAsTop()) {
				topArticleFlag.setVisibility(VISIBLE);
			} else {
				topArticleFlag.setVisibility(GONE);
			}
		}
	}

	private void bindReplyCount(ArticleViewModel articleViewModel) {
		if(replyCountTextView != null) {
			replyCountTextView.setText(getContext().getString(R.string.article_reply_count,
                    articleViewModel.getReplyCount()));
		}
	}

	private void bindLikeCount(ArticleViewModel articleViewModel) {
		if(likeCountTextView != null) {
			if(articleViewModel.isLiked()) {
				likeCountTextView.setTextColor(likeCountTextView.getContext().getResources().getColor(R.color.primary));
			} else {
				likeCountTextView.setTextColor(likeCountTextView.getContext().getResources().getColor(R.color.pp_text_black));
			}
			likeCountTextView.setText(getContext().getString(R.string.article_like_count,
                    articleViewModel.getLikeCount()));
		}
	}

	private void bindUnread(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
		if(unreadImageView != null) {
			// Shown only when the board's local time is known and the article has a newer reply.
			unreadImageView.setVisibility(localLastUpdateTimeForBoard != null
                    && articleViewModel.hasNewReply(localLastUpdateTimeForBoard) ? View.VISIBLE : View.GONE);
			createTimeTextView.setTextColor(getResources().getColor(R.color.pp_text_gray));
		}
	}

    private void bindCategoryIcon(ArticleViewModel articleViewModel) {
        if(categoryIconImageView != null) {
            int drawableId = Contexts.getDrawableResourceId(categoryIconImageView.getContext(),
                    articleViewModel.getBoardCategory().timelineSmallIcon());
            // A lookup that finds no resource gives a value of 0 or less, and the small fallback
            // icon is used instead.
            if(drawableId <= 0) {
                drawableId = R.drawable.forum_category_icon_fallback_small;
            }

            categoryIconImageView.setImageResource(drawableId);
        }
    }
    
    private void bindCredit(ArticleViewModel articleViewModel) {
    	if (creditView != null) {
    		// The credit line appears only on non-production servers.
    		if (Constants.SERVER_TYPE.isProduction()) {
    			creditView.setVisibility(GONE);
    			return;
    		}
    		
    		creditView.setVisibility(VISIBLE);
    		NemoManagers.accountDaemon.getCreditByUid(articleViewModel.getCreatorUid())
    			.consume(accountCreditDto -> {
    				// Text is set only if the result belongs to the creator that was requested.
    				// The score uses integer division. For example, liked 10 and reported 5 show
    				// 10 - 5/2 = 8.
    				if (accountCreditDto.getUid().equals(articleViewModel.getCreatorUid())) {
    					creditView.setText(String.format(
    							"like:%d - reported:%d/2 = %d", 
    							accountCreditDto.getBeLikedCount(), 
    							accountCreditDto.getBeReportedScore(), 
    							accountCreditDto.getBeLikedCount() - accountCreditDto.getBeReportedScore()/2));
    				}
    			});
    	}
    }

	public void setOnLikeListener(com.obtazo.nemo.forum.OnClickListener<ArticleViewModel> onLikeListener) {
		this.onLikeListener = onLikeListener;
	}
}
