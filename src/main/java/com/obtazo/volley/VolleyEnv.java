package com.obtazo.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.volley.toolbox.ImageLoader;

/**
 * The app-wide Volley queue (with its disk cache), the in-memory bitmap cache and the image loader
 * over both.
 */
public class VolleyEnv {
    private final RequestQueue requestQueue;
    private final LruCache<String, Bitmap> bitmapCache;
    private final ImageLoader imageLoader;

    public VolleyEnv(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // an eighth of the heap, counted in bytes
        bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        imageLoader = new ImageLoader(requestQueue, new ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmapCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmapCache.put(url, bitmap);
            }
        });
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Downloads url at full size through the image loader (and its caches). A null url (a board
     * made without an icon) gives no bitmap.
     */
    public IFuture<Bitmap> imageLoaderDownload(final String url) {
        if (url == null) {
            return Futures.value(null);
        }
        final Completer<Bitmap> completer = Futures.createCompleter();
        // the image loader may only be called on the main thread
        Futures.eventLoop(new Runnable() {
            @Override
            public void run() {
                imageLoader.get(url, new ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        completer.completeError(error);
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            completer.complete(response.getBitmap());
                        }
                    }
                });
            }
        });
        return completer.getFuture();
    }

    /**
     * Empties the disk cache of the queue and the bitmap cache.
     */
    public void evictAll() {
        requestQueue.getCache().clear();
        bitmapCache.evictAll();
    }
}
