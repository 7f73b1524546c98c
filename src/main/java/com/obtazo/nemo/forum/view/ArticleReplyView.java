/*
 * Renders one reply in an article's reply list. The constructor inflates a shared frame (avatar,
 * nickname, time, reply button) and then inflates a body layout chosen by the subclass into the
 * frame's content container. update fills the frame and hands the body to the subclass through
 * doUpdate; subclasses can call setMentionSpan to turn @names in their text into spans. The reply
 * listener is read only when the button is clicked, so it can be set before or after update.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.ArticleReplyInfo;
import com.obtazo.nemo.forum.model.article.Mention;
import com.obtazo.nemo.forum.widget.MentionSpan;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.Date;

public abstract class ArticleReplyView extends RelativeLayout {
    private final CircleNetworkImageView creatorIconImageView;
    private final TextView creatorNicknameTextView;
    private final TextView replyCreateTimeTextView;
    private final ImageButton replyImageButton;

    private OnReplyListener onReplyListener;

    /**
     * bodyLayoutId is inflated into contentContainer, not into this view, so the subclass body
     * sits inside the frame from item_article_reply; the frame must be inflated first or
     * contentContainer would not be found.
     */
    public ArticleReplyView(Context context, int bodyLayoutId) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_article_reply, this);
        this.creatorIconImageView = (CircleNetworkImageView) findViewById(R.id.creatorIconImageView);
        this.creatorNicknameTextView = (TextView) findViewById(R.id.creatorNicknameTextView);
        // Nickname text is 2sp smaller than the user's preferred font size, e.g. a preference of
        // 16 gives 14sp.
        creatorNicknameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 2);
        this.replyCreateTimeTextView = (TextView) findViewById(R.id.textReplyCreateTimeTextView);
        this.replyImageButton = (ImageButton) findViewById(R.id.replyBtn);
        ViewGroup contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
        LayoutInflater.from(context).inflate(bodyLayoutId, contentContainer);
    }

    public void setOnReplyListener(OnReplyListener onReplyListener) {
        this.onReplyListener = onReplyListener;
    }

    /**
     * Only direct children are hidden or shown; the view itself stays attached, so a hidden reply
     * keeps its slot but shows nothing.
     */
    private void setVisibilityForChildren(int visiblity){
        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setVisibility(visiblity);
        }
    }
    /**
     * Views may be reused for different replies, so every call resets visibility, texts and click
     * listeners; a deleted or reported reply skips all of that and keeps whatever the previous
     * reply left, just hidden.
     */
    public final void update(final ArticleReply articleReply, OnLongClickListener onLongClickListener) {
        final ArticleReplyInfo articleReplyInfo = articleReply.getArticleReplyInfo();
        if(articleReplyInfo.isDeleted() || articleReply.isReported()){
            setVisibilityForChildren(View.GONE);
        }
        else {
            setVisibilityForChildren(View.VISIBLE);
            creatorNicknameTextView.setText(articleReplyInfo.getCreatorNickname());

            // Time is shown relative to now with a minimum resolution of 0 ms, so very recent
            // replies can read in seconds; FORMAT_ABBREV_ALL gives the short forms.
            CharSequence createTimeText = DateUtils.getRelativeTimeSpanString(
                    articleReplyInfo.getCreateTime().getTime(),
                    new Date().getTime(),
                    0,
                    DateUtils.FORMAT_ABBREV_ALL);
            replyCreateTimeTextView.setText(createTimeText);

            creatorIconImageView.setImageUrl(articleReply.getCreatorIconSmallUrl(), NemoManagers.imageLoader);

            // The subclass fills its body after the frame fields are set and before the listeners
            // below are attached.
            doUpdate(articleReply, onLongClickListener);

            // The lambdas capture this call's articleReplyInfo, so replacing them on each update
            // keeps clicks pointing at the reply now shown.
            creatorIconImageView.setOnClickListener(view -> {
                Context context = getContext();
                AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.replies_list_reply);
                context.startActivity(TimelineActivity.createIntent(context, articleReplyInfo.getCreatorUid(), IAnalyticsService.InviteFriendFrom.forum_article_reply));
            });

            replyImageButton.setOnClickListener(view -> {
                if (onReplyListener != null) {
                    onReplyListener.onReplyTo(articleReplyInfo.getCreatorUid(), articleReplyInfo.getCreatorNickname());
                }
            });
            // Replying to yourself is not offered: the button is hidden when the creator uid is
            // the current user.
            if (NemoManagers.pref.isMe(articleReplyInfo.getCreatorUid()))
                replyImageButton.setVisibility(View.GONE);
            else
                replyImageButton.setVisibility(View.VISIBLE);
        }
    }

    protected void setMentionSpan(Spannable spannable, ArticleReply articleReply) {
        String text = spannable.toString();
        for(Mention m: articleReply.getArticleReplyInfo().getMentions()) {
            int position = text.indexOf("@" + m.getName());
            if(position >= 0) {
                spannable.setSpan(new MentionSpan(m.getUid(), m.getName()), position, position + 1 + m.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Called only for visible replies, after the frame is filled; the long-click listener passed
     * to update is forwarded unchanged.
     */
    protected abstract void doUpdate(ArticleReply articleReply, OnLongClickListener onLongClickListener);

    public interface OnReplyListener {
        void onReplyTo(String creatorUid, String creatorNickname);
    }
}
