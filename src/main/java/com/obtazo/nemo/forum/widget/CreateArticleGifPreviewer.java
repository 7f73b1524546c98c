/*
 * Previews a GIF that the user picked for an article, with remove and play controls. setGif stores
 * the Uri and reads the image's pixel size from its file path without decoding the pixels. It then
 * hands the Uri and the size to GlideGifNetworkImageView with a listener that shows the play icon
 * while the GIF is stopped and hides it while the GIF plays. The remove button notifies the
 * listener and then calls removeGifPreview, which clears the image, restores its height, hides the
 * controls and drops the Uri.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.forum.view.DefaultGlideGifNetworkListener;
import com.obtazo.nemo.forum.view.GlideGifNetworkImageView;
import com.obtazo.nemo.util.Optional;

public class CreateArticleGifPreviewer extends FrameLayout {
    private GlideGifNetworkImageView imageView;
    private ImageButton removeButton;
    private ImageView playGifButton;
    private OnRemoveGifListener onRemoveGifListener;
    private Uri uri;
    private Target<?> glideDrawableImageViewTarget;

    public void setOnRemoveGifListener(OnRemoveGifListener onRemoveGifListener) {
        this.onRemoveGifListener = onRemoveGifListener;
    }

    public CreateArticleGifPreviewer(Context context) {
        this(context, null);
    }

    public CreateArticleGifPreviewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_create_article_gif_previewer, this, true);

        imageView = (GlideGifNetworkImageView) findViewById(R.id.previewImage);

        removeButton = (ImageButton) findViewById(R.id.removeBtn);
        // The listener runs before the preview is cleared, so getGifUri still returns the Uri
        // during onRemoved.
        removeButton.setOnClickListener(v -> {
            if (onRemoveGifListener != null) {
                onRemoveGifListener.onRemoved();
            }
            removeGifPreview();
        });

        playGifButton = (ImageView) findViewById(R.id.playImageView);
    }

    public void removeGifPreview() {
        imageView.clear();
        // Undoes the height that the view set to fit the GIF's size.
        imageView.revertHeight();

        playGifButton.setVisibility(GONE);
        uri = null;
        removeButton.setVisibility(INVISIBLE);
    }

    public void setGif(Uri uri) {
        this.uri = uri;
        removeButton.setVisibility(VISIBLE);
        playGifButton.setVisibility(VISIBLE);

        // Read only the image bounds to size the preview
        Optional<String> optional = FileTransferManager.getRealPathFromURI(getContext(), uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The path must resolve from the Uri, because the Optional is unwrapped without a check.
        BitmapFactory.decodeFile(optional.get(), options);
        // If BitmapFactory cannot decode the file, it sets these to -1.
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        // The width and height let the view size itself to the GIF before it loads.
        imageView.setGifImageUrl(uri, originalWidth, originalHeight, new DefaultGlideGifNetworkListener() {
            @Override
            public boolean onGifResourceReady(GifDrawable gifDrawable, Uri uri, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The listener puts the drawable on the view itself and returns true to report the
                // resource as handled.
                imageView.setImageDrawable(gifDrawable);
                return true;
            }

            @Override
            public void onGifStop(GifDrawable resource) {
                // The play icon appears whenever playback stops, inviting another tap to play.
                playGifButton.setVisibility(VISIBLE);
            }

            @Override
            public void onGifStart(GifDrawable resource) {
                playGifButton.setVisibility(GONE);
            }
        });
    }

    public Uri getGifUri() {
        return uri;
    }

    public interface OnRemoveGifListener {
        void onRemoved();
    }
}
