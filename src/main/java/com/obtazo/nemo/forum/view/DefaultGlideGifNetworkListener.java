/*
 * A do-nothing implementation of the GIF listener, so callers can pass a listener without writing
 * every callback themselves.
 */
package com.obtazo.nemo.forum.view;

import android.net.Uri;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;

public class DefaultGlideGifNetworkListener implements GlideGifNetworkImageView.GlideGifNetworkListener {
    @Override
    public boolean onGifResourceReady(
        GifDrawable resource,
        Uri model,
        Target<GifDrawable> target,
        boolean isFromMemoryCache,
        boolean isFirstResource) {
        // Returning false lets the view's request listener also return false, so Glide still puts
        // the drawable into the view.
        return false;
    }

    @Override
    public void onGifStop(final GifDrawable resource) {

    }

    @Override
    public void onGifStart(final GifDrawable resource) {

    }
}
