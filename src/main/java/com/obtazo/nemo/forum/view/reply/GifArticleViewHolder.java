/*
 * Plays a GIF article inline inside a list row. bind resets the row to a static preview image with
 * a play button. A tap on the preview or on the GIF view toggles the GIF view; when no GIF is
 * loaded yet, it notifies the play listener, spins the play button and starts loading the first
 * picture URL. Loading reports back through onGifResourceReady, which starts playback and hides
 * the preview. onGifStop and onGifStart keep the play button in step with playback. stopGif and
 * startGif let outside code, such as the list, control playback.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.article.GifArticle;
import com.obtazo.nemo.forum.view.GifArticleControl;
import com.obtazo.nemo.forum.view.GlideGifNetworkImageView;
import com.obtazo.nemo.forum.view.OnGifArticlePlayListener;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.List;

class GifArticleViewHolder extends RecyclerView.ViewHolder implements GifArticleControl, GlideGifNetworkImageView.GlideGifNetworkListener {

    private final GlideGifNetworkImageView gifImageView;
    private final GlideGifNetworkImageView previewImageView;
    private final ImageView playButton;

    private final Context context;

    private GifArticle gifArticle;

    private OnGifArticlePlayListener onGifArticlePlayListener;

    public GifArticleViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        gifImageView = (GlideGifNetworkImageView) itemView.findViewById(R.id.gifImageView);
        previewImageView = (GlideGifNetworkImageView) itemView.findViewById(R.id.previewImageView);
        playButton = (ImageView) itemView.findViewById(R.id.playButton);

        // Taps on the preview are routed to the GIF view, so there is one place that handles them.
        previewImageView.setOnClickListener(v -> gifImageView.performClick());

        gifImageView.setOnClickListener(v -> {
            final GlideGifNetworkImageView.GifDrawableStatus gifDrawableStatus = gifImageView.toggleGifAction();
            // A null status means no GIF drawable has been loaded yet. The listener is used
            // without a null check here, so bind must have run before the first tap.
            if (gifDrawableStatus == null) {
                onGifArticlePlayListener.onGifPlay(itemView, getAdapterPosition());

                showLoadingAnimation();
                List<String> pictureUrls = gifArticle.getPictureUrls();
                if (pictureUrls.size() > 0) {
                    gifImageView.setGifImageUrl(Uri.parse(pictureUrls.get(0)), gifArticle.getWidth(), gifArticle.getHeight(), this);
                }
            } else if (gifDrawableStatus == GlideGifNetworkImageView.GifDrawableStatus.RUNNING) {

                onGifArticlePlayListener.onGifPlay(itemView, getAdapterPosition());

            } else if (gifDrawableStatus == GlideGifNetworkImageView.GifDrawableStatus.STOP) {

            }
        });
    }

    public void bind(GifArticle gifArticle, OnGifArticlePlayListener onGifArticlePlayListener) {
        this.gifArticle = gifArticle;
        this.onGifArticlePlayListener = onGifArticlePlayListener;

        // A recycled holder may still have the preview and button hidden from a previous article's
        // playback, so they are shown again here.
        previewImageView.setVisibility(View.VISIBLE);
        previewImageView.revertHeight();
        gifImageView.revertHeight();

        playButton.setVisibility(View.VISIBLE);

        List<ThumbnailUrl> thumbnailUrls = this.gifArticle.resolveThumbnailUrls();

        if (thumbnailUrls.size() > 0) {
            // Uses the small2 size of the first thumbnail. With no thumbnails a null URL is
            // passed, and the view still receives the article's dimensions.
            previewImageView.setPictureUrl(Uri.parse(thumbnailUrls.get(0).getSmall2()), gifArticle.getWidth(), gifArticle.getHeight());
        } else {
            previewImageView.setPictureUrl(null, gifArticle.getWidth(), gifArticle.getHeight());
        }
    }

    @Override
    public void stopGif() {
        gifImageView.stopGif();

        // Also clears the spinning play button in case the GIF was still loading when playback was
        // stopped.
        stopLoadingAnimation();
    }

    @Override
    public void startGif() {
        if (onGifArticlePlayListener != null) {
            onGifArticlePlayListener.onGifPlay(itemView, getLayoutPosition());
        }
        gifImageView.restartGif();
    }

    private boolean showLoadingAnimation() {
        // An animation already attached means loading is in progress, so repeated taps do not
        // restart the spin.
        if (playButton.getAnimation() != null) {
            return false;
        } else {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.gif_loading_process);
            playButton.startAnimation(animation);
            return true;
        }
    }

    private void stopLoadingAnimation() {
        playButton.clearAnimation();
    }

    @Override
    public boolean onGifResourceReady(GifDrawable resource, Uri model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
        gifImageView.setImageDrawable(resource);
        resource.start();

        // Once the GIF is playing, the preview and play button are hidden and the spinner is
        // cleared, leaving only the animated image visible.
        previewImageView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        stopLoadingAnimation();
        return true;
    }

    @Override
    public void onGifStop(GifDrawable resource) {
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGifStart(GifDrawable resource) {
        playButton.setVisibility(View.GONE);
    }
}
