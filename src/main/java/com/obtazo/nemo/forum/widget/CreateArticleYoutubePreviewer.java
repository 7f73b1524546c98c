/*
 * Shows the thumbnail of one YouTube video with a remove button, keeps that video as its state and
 * plays it when the thumbnail is tapped. setYoutubePreview stores the video and loads its HQ
 * thumbnail. removeYoutubePreview clears the video and image and hides the button, and a press on
 * the remove button notifies the owner's listener before that clearing happens.
 */
package com.obtazo.nemo.forum.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;
import com.obtazo.nemo.util.YoutubeUtil;
import com.obtazo.nemo.youtube.YoutubeVideo;

public class CreateArticleYoutubePreviewer extends FrameLayout {

	public static interface OnRemoveYoutubeListener {

		public void onRemoved();
    }

    private YoutubeVideo youtubeVideo;
    private DebugNetworkImageView debugNetworkImageView;
    private ImageButton removeButton;
    private OnRemoveYoutubeListener onRemoveYoutubeListener;


    public void setOnRemoveYoutubeListener(OnRemoveYoutubeListener onRemoveYoutubeListener) {
        this.onRemoveYoutubeListener = onRemoveYoutubeListener;
    }


    public CreateArticleYoutubePreviewer(Context context) {
        this(context, null);
    }

    public CreateArticleYoutubePreviewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_create_article_youtube_previewer, this, true);

        debugNetworkImageView = (DebugNetworkImageView) findViewById(R.id.previewImage);
        debugNetworkImageView.setOnClickListener(CreateArticleYoutubePreviewer.this::onImageClick);

        removeButton = (ImageButton) findViewById(R.id.removeBtn);
        // The listener runs before the clear, so getYoutubeVideo still returns the old video
        // during onRemoved.
        removeButton.setOnClickListener(v -> {
            if (onRemoveYoutubeListener != null) onRemoveYoutubeListener.onRemoved();
            removeYoutubePreview();
        });
    }

    public void removeYoutubePreview() {
        youtubeVideo = null;
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        removeButton.setVisibility(INVISIBLE);
        debugNetworkImageView.clearAndCancel();
    }


    public void setYoutubePreview(YoutubeVideo youtubeVideo) {
        this.youtubeVideo = youtubeVideo;
        removeButton.setVisibility(VISIBLE);
        // youtubeVideo must not be null here, because its thumbnail URL is read right away.
        debugNetworkImageView.setImageUrl(youtubeVideo.getHqThumbnailUrl(), NemoManagers.imageLoader);
    }


    /**
     * @see #debugNetworkImageView
     */
    final void onImageClick(View v) {
    	// Taps on an empty preview do nothing. The view's context is cast to Activity, so this
    	// previewer must be inflated with an Activity context.
    	if (youtubeVideo == null) return;
    	YoutubeUtil.tryPlayYoutubeVideo((Activity) getContext(),youtubeVideo.getId());
    }

    public YoutubeVideo getYoutubeVideo() {
        return youtubeVideo;
    }
}
