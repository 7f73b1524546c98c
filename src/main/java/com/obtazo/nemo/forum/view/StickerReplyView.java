/*
 * Shows a sticker reply as either a GIF loaded by Glide or a frame animation built from bitmaps,
 * with a progress bar while it loads, and shows an upgrade prompt for sticker versions above the
 * supported maximum. doUpdate records the reply as currentReply, clears the old image when the
 * reply changes, sizes the image view from the sticker's dimensions and picks a renderer. Both
 * renderers load asynchronously and compare the reply they captured with currentReply when the
 * load completes, so a view rebound to another reply does not show stale results. Tapping replays
 * a multi-frame GIF once, or opens the sticker shop for the sticker's code.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.StickerReply;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.util.ExternalIntents;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class StickerReplyView extends ArticleReplyView {

    /**
     * A GIF plays this many loops when bound; a tap replays it with one loop.
     */
    private static final int MAX_GIF_LOOP_COUNT = 2;
    /**
     * Stickers whose version is above this show the upgrade prompt instead of the image.
     */
    private static final int MAX_STICKER_VERSION = 3;

    private final ImageView stickerImageView;
    private final ProgressBar stickerProgressBar;
    private final View stickerReplyUpgradeText;
    /**
     * Reply currently bound; async callbacks compare against it and drop results for an earlier
     * reply.
     */
    private StickerReply currentReply;
    /**
     * Glide target of the last GIF request, kept so that clearImage can cancel and release it.
     */
    private Target<GifDrawable> gifTarget;

    public StickerReplyView(final Context context) {
        super(context, R.layout.item_article_sticker_reply);
        this.stickerImageView = findViewById(R.id.stickerImageView);
        this.stickerProgressBar = findViewById(R.id.stickerProgressBar);
        this.stickerReplyUpgradeText = findViewById(R.id.stickerReplyUpgradeText);

        stickerReplyUpgradeText.setOnClickListener(v -> {
            Intent intent = ExternalIntents.createGooglePlayIntent(getContext(), null);
            getContext().startActivity(intent);
        });

        stickerImageView.setOnClickListener(v -> {
            if (currentReply == null) {
                return;
            }

            // No drawable means nothing has loaded yet, so taps during loading or after a failure
            // do nothing.
            if (stickerImageView.getDrawable() == null) {
                return;
            }

            // Only animated GIFs replay on tap; one-frame GIFs and PNG stickers log the shop entry
            // source and then open the shop.
            if(currentReply.isGif() && !currentReply.isOneFrameGif()) {
                renderGif(currentReply, 1);
            } else {
                AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.reply_sticker);
                context.startActivity(StickerShopActivity.createIntentForStickerCode(context, currentReply.getCode()));
            }
        });

    }

    @Override
    protected void doUpdate(ArticleReply articleReply, View.OnLongClickListener longClickListener) {
        final StickerReply newReply = (StickerReply) articleReply.getArticleReplyBody();

        // Hidden first; a renderer shows it again if it starts a load.
        stickerProgressBar.setVisibility(GONE);
        // On the first bind, currentReply is null and equals returns false, so the view is
        // cleared; binding the same reply again keeps its image, though it is still rendered again
        // below.
        if(!newReply.equals(currentReply)) {
            clearImage();
        }
        this.currentReply = newReply;

        // Checked before any loading, so an unsupported sticker never starts a request.
        if (MAX_STICKER_VERSION < currentReply.getStickerVersion()) {
            clearImage();
            stickerImageView.setVisibility(GONE);
            stickerReplyUpgradeText.setVisibility(VISIBLE);
        } else {
            stickerReplyUpgradeText.setVisibility(GONE);
            stickerImageView.setVisibility(VISIBLE);

            if (currentReply.getPictureUrls().isEmpty()) {
                clearImage();
            } else {
                // Captured so that async callbacks can tell whether this view has moved on to
                // another reply.
                final StickerReply begin = currentReply;
                // The layout params are changed in place from the sticker's own dimensions,
                // converted with NemoUIs.toPixel.
                stickerImageView.getLayoutParams().width = NemoUIs.toPixel(getContext(), begin.getWidth());
                stickerImageView.getLayoutParams().height = NemoUIs.toPixel(getContext(), begin.getHeight());
                if(begin.isGif()) {
                    renderGif(begin, MAX_GIF_LOOP_COUNT);
                } else {
                    renderAnimationPng(begin);
                }
            }

            // The tag hands the reply to the caller's long-click listener.
            stickerImageView.setTag(articleReply);
            stickerImageView.setOnLongClickListener(longClickListener);

        }
    }

    private void renderGif(final StickerReply begin, int maxLoopCount) {
        // The tap handler calls this directly, so the empty check is repeated here.
        if (!begin.getPictureUrls().isEmpty()) {

            stickerProgressBar.setVisibility(VISIBLE);
            GifRequestBuilder<String> requestBuilder = Glide.with(getContext()).load(begin.getPictureUrls().get(0)).asGif();
            requestBuilder.listener(new RequestListener<String, GifDrawable>() {

                @Override
                public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                    stickerProgressBar.setVisibility(GONE);
                    // Returning true marks the failure as handled, so Glide sets no error drawable
                    // and the view keeps what it showed.
                    return true;
                }

                @Override
                public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    stickerProgressBar.setVisibility(GONE);
                    // Returning true when the reply has changed stops Glide from putting this GIF
                    // into the target, so the newer reply's image stays.
                    return !begin.equals(currentReply);
                }
            });
            gifTarget = playGifIntoStickerImageView(requestBuilder, maxLoopCount);
        }
    }

    @SuppressWarnings("unchecked")
    private Target<GifDrawable> playGifIntoStickerImageView(GifRequestBuilder<String> requestBuilder, int maxLoopCount) {
        // Raw type because GlideDrawableImageViewTarget is typed for GlideDrawable rather than
        // GifDrawable, hence the unchecked cast back; maxLoopCount caps how often the GIF repeats.
        Target glideDrawableImageViewTarget = new GlideDrawableImageViewTarget(stickerImageView, maxLoopCount);
        return (Target<GifDrawable>) requestBuilder.into(glideDrawableImageViewTarget);
    }

    private void renderAnimationPng(final StickerReply begin) {

        stickerProgressBar.setVisibility(VISIBLE);
        // Frame bitmaps come from the sticker manager; results for a reply that is no longer
        // current, and load errors, leave the image unchanged.
        NemoManagers.stickerManager.getStickerBitmapsFromReply(begin).consume((bitmaps) -> {

                if (begin.equals(currentReply)) {
                    updateAnimation(bitmaps, currentReply.getFrames());
                }
            }
        ).consumeError(Exception.class, (e) -> {
            // Do nothing
        }).whenComplete(() -> stickerProgressBar.setVisibility(GONE));
    }

    private void updateAnimation(List<Bitmap> stickers, List<Integer> frames) {

        AnimationDrawable returnedAnimation = new AnimationDrawable();
        // Bitmaps are paired by index with durations from getFrames, and the shorter list sets the
        // frame count; for example, 8 bitmaps and 6 durations give 6 frames.
        for (int i = 0; i < stickers.size() && i < frames.size(); i++) {
            returnedAnimation.addFrame(new BitmapDrawable(getResources(), stickers.get(i)), frames.get(i));
        }
        // Not one-shot, so the animation loops until clearImage stops it.
        returnedAnimation.setOneShot(false);
        stickerImageView.setImageDrawable(returnedAnimation);
        returnedAnimation.start();
        // Setting the drawable visible again after 100 ms without a restart resumes the animation
        // from its current frame if a visibility change in the meantime had paused it.
        stickerImageView.postDelayed(() -> {
            returnedAnimation.setVisible(true, false);
        }, 100);
    }

    /**
     * Stops and removes a frame animation, and cancels any GIF request through Glide.clear; any
     * other drawable stays in the view.
     */
    public void clearImage() {
        Drawable drawable = stickerImageView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
            stickerImageView.setImageDrawable(null);
        }
        if(gifTarget != null) {
            Glide.clear(gifTarget);
            gifTarget = null;
        }
    }
}
