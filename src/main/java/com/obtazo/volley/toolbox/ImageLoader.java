package com.obtazo.volley.toolbox;

import com.android.volley.RequestQueue;

/**
 * The app's image loader: Volley's, over the app's request queue and bitmap cache. The network
 * image views of this package load through it.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
