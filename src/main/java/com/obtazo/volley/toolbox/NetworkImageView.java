package com.obtazo.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * An ImageView that shows the image at a URL, loaded through {@link ImageLoader} once the view is
 * laid out. The default image shows while loading (or when there is no URL), the error image when
 * loading fails; each has its own scale type, the loaded image keeps the view's own. Subclasses
 * shape the loaded bitmap in {@link #createDrawable(Bitmap)}.
 */
public class NetworkImageView extends ImageView {
    private String url;
    private ImageLoader imageLoader;
    private ImageContainer imageContainer;

    private int defaultImageId;
    private ScaleType defaultScaleType;
    private int errorImageId;
    private ScaleType errorScaleType;
    private final ScaleType imageScaleType;
    private int loadImageHeight;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageScaleType = getScaleType();
    }

    /**
     * Starts loading url, or shows the default image when url is empty. A request for another url
     * still running is cancelled.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.url = url;
        this.imageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImageId, ScaleType scaleType) {
        this.defaultImageId = defaultImageId;
        this.defaultScaleType = scaleType;
    }

    public void setErrorImageResId(int errorImageId, ScaleType scaleType) {
        this.errorImageId = errorImageId;
        this.errorScaleType = scaleType;
    }

    /**
     * Cancels the running request, if any; the image shown stays.
     */
    public void cancelLoading() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
    }

    /**
     * Bitmaps are decoded to at most this height in pixels instead of the view's height; 0 for
     * the view's height.
     */
    protected void setLoadImageHeight(int loadImageHeight) {
        this.loadImageHeight = loadImageHeight;
    }

    /**
     * @return the drawable that shows a loaded bitmap
     */
    protected Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        boolean wrapWidth = layoutParams != null && layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            cancelLoading();
            showDefaultImage();
            return;
        }
        if (imageContainer != null && url.equals(imageContainer.getRequestUrl())) {
            return;
        }
        cancelLoading();
        showDefaultImage();

        int maxWidth = wrapWidth ? 0 : width;
        int maxHeight = loadImageHeight > 0 ? loadImageHeight : wrapHeight ? 0 : height;
        imageContainer = imageLoader.get(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageId != 0) {
                    showImage(errorImageId, errorScaleType);
                }
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // setImageDrawable must not run inside the layout pass that asked for the image
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setScaleType(imageScaleType);
                    setImageDrawable(createDrawable(response.getBitmap()));
                }
            }
        }, maxWidth, maxHeight, imageScaleType);
    }

    private void showDefaultImage() {
        if (defaultImageId != 0) {
            showImage(defaultImageId, defaultScaleType);
        } else {
            setImageDrawable(null);
        }
    }

    private void showImage(int resId, ScaleType scaleType) {
        if (scaleType != null) {
            setScaleType(scaleType);
        }
        setImageResource(resId);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    /**
     * The request is dropped with the image; both come back on the next layout.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageDrawable(null);
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
