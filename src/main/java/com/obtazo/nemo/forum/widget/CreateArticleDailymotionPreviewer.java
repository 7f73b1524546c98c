/*
 * Shows a thumbnail preview of one attached Dailymotion video in the article editor, with a remove
 * button. setDailymotionPreview stores the video, shows the remove button and loads the thumbnail
 * through NemoManagers.imageLoader. Tapping the thumbnail opens DailymotionActivity for that
 * video's id. The remove button notifies the listener and then clears the stored video, the button
 * and the image. A null dmVideo means that no video is attached.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.DailymotionActivity;
import com.obtazo.nemo.forum.DailymotionVideo;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;

public class CreateArticleDailymotionPreviewer extends FrameLayout {

    private DebugNetworkImageView debugNetworkImageView;
    private ImageButton removeButton;
    private OnRemoveDailymotionListener onRemoveDailymotionListener;
    private DailymotionVideo dmVideo;

    public void setOnRemoveDailymotionListener(OnRemoveDailymotionListener onRemoveDailymotionListener) {
        this.onRemoveDailymotionListener = onRemoveDailymotionListener;
    }

    public CreateArticleDailymotionPreviewer(Context context) {
        this(context, null);
    }

    public CreateArticleDailymotionPreviewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The YouTube previewer layout is reused, and its logo is swapped for the Dailymotion one
        // below.
        LayoutInflater.from(context).inflate(R.layout.widget_create_article_youtube_previewer, this, true);

        debugNetworkImageView = (DebugNetworkImageView) findViewById(R.id.previewImage);
        debugNetworkImageView.setOnClickListener(this::onImageClick);

        removeButton = (ImageButton) findViewById(R.id.removeBtn);
        // The listener runs before the preview is cleared, so getDMVideo still returns the video
        // inside onRemoved.
        removeButton.setOnClickListener(v -> {
            if (onRemoveDailymotionListener != null) {
                onRemoveDailymotionListener.onRemoved();
            }
            removeDailymotionPreview();
        });

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.logo_dailymotion_small));
    }

    public void removeDailymotionPreview() {
        dmVideo = null;
        // INVISIBLE, unlike GONE, keeps the button's space in the layout.
        removeButton.setVisibility(INVISIBLE);

        debugNetworkImageView.clearAndCancel();
    }

    public void setDailymotionPreview(DailymotionVideo dmVideo) {
        this.dmVideo = dmVideo;
        removeButton.setVisibility(VISIBLE);

        // dmVideo must not be null here, because its thumbnail URL is read straight away.
        String thumbnailUrl = dmVideo.getThumbnailUrl();
        debugNetworkImageView.setImageUrl(thumbnailUrl, NemoManagers.imageLoader);
    }

    final void onImageClick(View view) {
        // Taps on an empty preview do nothing.
        if (dmVideo == null) {
            return;
        }
        getContext().startActivity(DailymotionActivity.CreateIntent.of(getContext(), dmVideo.getId()));
    }

    public DailymotionVideo getDMVideo() {
        return dmVideo;
    }

    public interface OnRemoveDailymotionListener {
        void onRemoved();
    }
}
