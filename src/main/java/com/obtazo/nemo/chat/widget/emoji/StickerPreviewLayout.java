/*
 * Shows an enlarged preview of one sticker. A downloaded GIF plays through Glide in one image
 * view, and any other sticker goes to a bitmap preview view, with a progress bar until the content
 * is ready. preview fills the layout for a sticker and sends taps on the layout and on the GIF
 * view to the caller's listener with the sticker's code. refreshPngImageView redraws the bitmap
 * view for the same sticker, close hides everything and releases the image state, and isPreviewing
 * reads the stored sticker and visibility to tell whether a code is on screen.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.view.StickerBitmapPreviewView;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StickerPreviewLayout extends RelativeLayout {
    private final ImageView gifPreviewImage;
    private final StickerBitmapPreviewView pngPreviewImage;
    private final ProgressBar stickerPreviewProgressBar;
    /**
     * Sticker shown by the last preview call; close sets it to null, which makes isPreviewing
     * false.
     */
    private StickerDto sticker;
    /**
     * Glide target of the running GIF load, kept so that a later preview or close can cancel it.
     */
    private Target<GifDrawable> gifDrawableTarget;

    public StickerPreviewLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_sticker_preview, this);
        this.gifPreviewImage = (ImageView) findViewById(R.id.stickerPreviewImage);
        this.pngPreviewImage = (StickerBitmapPreviewView) findViewById(R.id.bitmapImageView);
        this.stickerPreviewProgressBar = (ProgressBar) findViewById(R.id.stickerPreviewProgressBar);
    }

    public void preview(StickerDto sticker, StickerGrid.OnStickerClickListener stickerClickListener) {
        setVisibility(VISIBLE);
        this.sticker = sticker;
        final List<File> files = NemoManagers.stickerManager.getStickerDownloadedFiles(sticker);
        // Shown on every call and hidden only once content is known to exist or a load ends, so a
        // GIF sticker with no downloaded files keeps the bar spinning.
        stickerPreviewProgressBar.setVisibility(VISIBLE);
        gifPreviewImage.getLayoutParams().width = NemoUIs.toPixel(getContext(), sticker.getWidth());
        gifPreviewImage.getLayoutParams().height = NemoUIs.toPixel(getContext(), sticker.getHeight());
        setOnClickListener(view -> stickerClickListener.onStickerClick(sticker.getCode()));
        gifPreviewImage.setOnClickListener(view -> stickerClickListener.onStickerClick(sticker.getCode()));
        // Cancelling the earlier target first keeps a slow GIF load for the previous sticker from
        // landing in the view after the new sticker is set.
        if (gifDrawableTarget != null) {
            Glide.clear(gifDrawableTarget);
            gifDrawableTarget = null;
        }
        if (sticker.isGif()) {
            // Only the first downloaded file is loaded as the GIF; with no files, the view
            // visibility is left as it was.
            if (!files.isEmpty()) {
                pngPreviewImage.setVisibility(GONE);
                gifPreviewImage.setVisibility(VISIBLE);
                gifDrawableTarget = Glide.with(getContext())
                        .load(files.get(0))
                        .asGif()
                        .listener(new RequestListener<File, GifDrawable>() {
                            @Override
                            public boolean onException(Exception e, File model, Target<GifDrawable> target, boolean isFirstResource) {
                                // Returning true tells Glide the failure is handled, so no error
                                // drawable is set and only the bar is hidden.
                                stickerPreviewProgressBar.setVisibility(GONE);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, File model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                stickerPreviewProgressBar.setVisibility(GONE);
                                // Returning false lets Glide go on to put the drawable into
                                // gifPreviewImage.
                                return false;
                            }
                        })
                        .into(gifPreviewImage);
            }
        } else {
            // For a bitmap sticker the bar hides at once only when files exist; otherwise it stays
            // until refreshPngImageView runs.
            if (!files.isEmpty()) {
                stickerPreviewProgressBar.setVisibility(GONE);
            }
            pngPreviewImage.setVisibility(VISIBLE);
            gifPreviewImage.setVisibility(GONE);
            pngPreviewImage.update(sticker, getContext());
        }
    }

    /**
     * Redraws from the sticker stored by preview; after close that field is null.
     */
    public void refreshPngImageView() {
        pngPreviewImage.update(sticker, getContext());
        stickerPreviewProgressBar.setVisibility(GONE);
    }

    public void close() {
        gifPreviewImage.setOnClickListener(null);
        setVisibility(GONE);
        final Drawable drawable = gifPreviewImage.getDrawable();
        // An AnimationDrawable left in the GIF view is stopped and removed so that it does not
        // keep animating while hidden.
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
            gifPreviewImage.setImageDrawable(null);
        }
        if (gifDrawableTarget != null) {
            Glide.clear(gifDrawableTarget);
        }
        stickerPreviewProgressBar.setVisibility(GONE);
        sticker = null;
        pngPreviewImage.clearImage();
    }

    public boolean isPreviewing(String viewStickerCode) {
        // True only while visible with a sticker set and a non-blank code equal to its code; with
        // sticker "a1" shown, "a1" gives true, while "" or a hidden layout gives false.
        return getVisibility() == VISIBLE
                && sticker != null
                && !StringUtils.isBlank(viewStickerCode)
                && sticker.getCode().equals(viewStickerCode);
    }
}
