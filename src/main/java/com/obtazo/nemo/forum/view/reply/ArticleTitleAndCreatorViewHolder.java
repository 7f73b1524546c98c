/*
 * Binds an article's header row: the title, the creator's small icon and the creator's nickname,
 * sized from the user's font-size preference. Clicking the row logs an analytics event and opens
 * the creator's timeline. getPoint reports the creator icon's measured size as a Point.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.res.ColorStateList;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import org.apache.commons.lang3.StringUtils;

public class ArticleTitleAndCreatorViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleTextView;
    /**
     * Captured once from the layout so that a recycled holder can restore the normal title colors
     * after it has shown a deleted article.
     */
    private final ColorStateList defaultTitleColors;
    private CircleNetworkImageView iconImageView;

    public ArticleTitleAndCreatorViewHolder(View itemView) {
        super(itemView);
        this.titleTextView = (TextView) itemView.findViewById(R.id.articleTitleTextView);
        this.defaultTitleColors = this.titleTextView.getTextColors();
        // The title uses the preferred size in sp; the nickname is set two sp smaller in bind, so
        // a preference of 16 gives a 14 sp nickname.
        this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
        this.iconImageView = (CircleNetworkImageView) itemView.findViewById(R.id.creatorIconImageView);
    }

    public void bind(final Article article) {

        String articleTitle = article.getArticleBody().getTitle();

        // A null, empty or whitespace-only title hides the view. Its color and text are left as
        // they were, which is harmless while it is gone.
        if (!StringUtils.isBlank(articleTitle)) {
            this.titleTextView.setVisibility(View.VISIBLE);
            if (article.isDeleted()) {
                // Deleted articles get this fixed ARGB color in place of the captured defaults.
                this.titleTextView.setTextColor(0xffffaaaa);
            } else {
                this.titleTextView.setTextColor(this.defaultTitleColors);
            }

            CharSequence decorated = EmojiUtil.decorateEmoji(this.itemView.getContext(), articleTitle);

            this.titleTextView.setText(decorated);
        } else {
            this.titleTextView.setVisibility(View.GONE);
        }

        this.iconImageView.setImageUrl(article.getCreatorIconSmallUrl(), NemoManagers.imageLoader);
        // The nickname view is looked up again on every bind, and its size is reapplied each time,
        // so a changed preference takes effect on rebind.
        TextView nicknameTextView = (TextView) this.itemView.findViewById(R.id.creatorNicknameTextView);
        nicknameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 2);
        nicknameTextView.setText(article.getArticleInfo().getCreatorNickname());

        // The listener is replaced on each bind, so a click always uses the article bound last.
        // The event is logged before the creator's timeline activity starts.
        this.itemView.setOnClickListener(view -> {
            AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.replies_list_article);
            this.itemView.getContext().startActivity(TimelineActivity.createIntent(itemView.getContext(), article.getArticleInfo().getCreatorUid(), IAnalyticsService.InviteFriendFrom.forum_article));
        });
    }

    public Point getPoint() {
        // Both values are 0 until the icon has been measured by a layout pass.
        return new Point(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight());
    }
}
