/*
 * Renders a forum reply that carries a picture and an optional caption. The constructor inflates
 * the picture-reply layout, applies the user's preferred font size to the caption, and gives the
 * image a progress placeholder. doUpdate then fills those views from the reply body: it hides the
 * caption when it is blank, loads the medium size of the first thumbnail, and opens the
 * original-size image in a viewer when the picture is tapped.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.ForumImageViewerActivity;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.PictureReply;
import com.obtazo.volley.toolbox.NetworkImageView;

import org.apache.commons.lang3.StringUtils;

public class PictureReplyView extends ArticleReplyView {

    private final NetworkImageView pictureReplyImageView;
    private final TextView replyContentTextView;

    public PictureReplyView(Context context) {
        super(context, R.layout.item_article_picture_reply);

        replyContentTextView = findViewById(R.id.textReplyContentTextView);
        replyContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
        pictureReplyImageView = findViewById(R.id.pictureReplyImageView);
        // The indeterminate progress drawable is shown, centered, until the network image arrives.
        pictureReplyImageView.setDefaultImageResId(R.drawable.progress_bar_indeterminate_m, ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void doUpdate(ArticleReply articleReply, View.OnLongClickListener longClickListener) {
        // The cast requires the reply body to be a PictureReply; any other body type throws
        // ClassCastException.
        final PictureReply reply = (PictureReply) articleReply.getArticleReplyBody();

        // isBlank treats null, empty and whitespace-only content alike, so all three hide the
        // caption instead of showing an empty line.
        if (StringUtils.isBlank(reply.getContent())) {
            replyContentTextView.setVisibility(GONE);
        } else {
            Spannable spannableContent = new SpannableString(reply.getContent());
            replyContentTextView.setVisibility(VISIBLE);
            // Both span passes modify the same Spannable before setText, so the TextView receives
            // the fully styled text.
            EmojiUtil.setEmojiSpan(getContext(), spannableContent);
            setMentionSpan(spannableContent, articleReply);
            replyContentTextView.setText(spannableContent);
        }
        // The thumbnail list must hold at least one entry; only the first is shown, and the tap
        // opens its original size.
        pictureReplyImageView.setImageUrl(reply.resolveThumbnailUrls().get(0).resolveMedium(), NemoManagers.imageLoader);
        pictureReplyImageView.setOnClickListener(v -> {
            getContext().startActivity(new ForumImageViewerActivity
                    .CreateIntent(getContext(), reply.resolveThumbnailUrls().get(0).getOriginal()));
        });
        // The tag carries the reply to the caller's long-click listener, which receives this image
        // view when pressed.
        pictureReplyImageView.setTag(articleReply);
        pictureReplyImageView.setOnLongClickListener(longClickListener);

    }
}
