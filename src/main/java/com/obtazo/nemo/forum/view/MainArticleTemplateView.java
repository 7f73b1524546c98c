/*
 * Vertical card for one article. ArticleTemplateViewBehavior is built with
 * R.layout.template_article and handles the main binding and like clicks. This class adds a strip
 * of up to two recent replies, each with emoji-decorated short text and the replier's icon. Once
 * the constructor finishes, children passed to addView, such as those declared in XML, are routed
 * into the template's content area instead of this layout.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.List;

public class MainArticleTemplateView extends LinearLayout {
    private final ArticleTemplateViewBehavior articleTemplateViewBehavior;
    /**
     * When true, addView sends children to the behavior's content area; when false, it adds them
     * to this layout directly.
     */
    private boolean addToContent;

    private LinearLayout replyLayout;
    private CircleNetworkImageView firstReplyImageView;
    private TextView firstReplyTextView;
    private CircleNetworkImageView secondReplyImageView;
    private TextView secondReplyTextView;
    private View replySeparator;

    public MainArticleTemplateView(Context context) {
        this(context, null);
    }

    public MainArticleTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
        this.articleTemplateViewBehavior = new ArticleTemplateViewBehavior(R.layout.template_article, getContext(), this);
        // Set only after the behavior is built, so any views added to this layout while the
        // behavior is being constructed still take the super.addView path.
        this.addToContent = true;

        // These lookups search this view's hierarchy, so they rely on the template having been
        // attached during the behavior's construction.
        this.replyLayout = (LinearLayout) findViewById(R.id.replyLayout);
        this.firstReplyImageView = (CircleNetworkImageView) findViewById(R.id.firstReplyImageView);
        this.firstReplyTextView = (TextView) findViewById(R.id.firstReplyTextView);
        this.secondReplyImageView = (CircleNetworkImageView) findViewById(R.id.secondReplyImageView);
        this.secondReplyTextView = (TextView) findViewById(R.id.secondReplyTextView);
        this.replySeparator = findViewById(R.id.replySeparator);
    }

    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        if (this.addToContent) {
            this.articleTemplateViewBehavior.addToContent(child, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public void bind(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
        this.articleTemplateViewBehavior.bind(articleViewModel, localLastUpdateTimeForBoard);
        showReplies(articleViewModel);
    }

    /**
     * In the shown code this does exactly what bind does.
     */
    public void bindUnknown(ArticleViewModel articleViewModel, Long localLastUpdateTimeForBoard) {
        this.articleTemplateViewBehavior.bind(articleViewModel, localLastUpdateTimeForBoard);
        showReplies(articleViewModel);
    }

    public void setOnLikeListener(com.obtazo.nemo.forum.OnClickListener<ArticleViewModel> onLikeListener) {
        this.articleTemplateViewBehavior.setOnLikeListener(onLikeListener);
    }

    /**
     * Hides every reply view first, so a recycled card never keeps replies from an earlier
     * article. With one reply, the layout and the first text and icon are shown, while the
     * separator and the second slot stay gone. With two or more, both slots and the separator are
     * shown, and replies after the second are ignored.
     */
    private void showReplies(ArticleViewModel articleViewModel) {
        this.firstReplyImageView.setVisibility(GONE);
        this.replySeparator.setVisibility(GONE);
        this.replyLayout.setVisibility(GONE);
        this.secondReplyImageView.setVisibility(GONE);
        this.firstReplyTextView.setVisibility(GONE);
        this.secondReplyTextView.setVisibility(GONE);

        List<ArticleReply> recentReplies = articleViewModel.getRecentReplies();

        if (!recentReplies.isEmpty()) {
            this.replyLayout.setVisibility(VISIBLE);

            // Always true inside the non-empty branch.
            if (recentReplies.size() > 0) {
                ArticleReply articleReply = recentReplies.get(0);
                this.firstReplyTextView.setText(EmojiUtil.decorateEmoji(getContext(), articleReply.getArticleReplyBody().getShortContent(), (int) this.firstReplyTextView.getTextSize()));
                this.firstReplyTextView.setVisibility(VISIBLE);

                // The icon URL comes from the reply creator's uid and is loaded through the shared
                // image loader.
                String firstIconUrl = Account.createIconRemoteKeyPath(articleReply.getArticleReplyInfo().getCreatorUid()).toPublicUrl();

                this.firstReplyImageView.setVisibility(VISIBLE);
                this.firstReplyImageView.setImageUrl(firstIconUrl, NemoManagers.imageLoader);
            }
            if (recentReplies.size() > 1) {
                ArticleReply articleReply = recentReplies.get(1);
                this.secondReplyTextView.setText(EmojiUtil.decorateEmoji(getContext(), articleReply.getArticleReplyBody().getShortContent(), (int) this.secondReplyTextView.getTextSize()));
                this.secondReplyTextView.setVisibility(VISIBLE);

                this.replySeparator.setVisibility(VISIBLE);

                String secondIconUrl = Account.createIconRemoteKeyPath(articleReply.getArticleReplyInfo().getCreatorUid()).toPublicUrl();

                this.secondReplyImageView.setVisibility(VISIBLE);
                this.secondReplyImageView.setImageUrl(secondIconUrl, NemoManagers.imageLoader);
            }
        }
    }
}
