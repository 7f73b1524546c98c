package com.obtazo.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.obtazo.nemo.widget.TouchImageView;

/**
 * A zoomable {@link TouchImageView} that shows the image at a URL, loaded at full size.
 */
public class TouchNetworkImageView extends TouchImageView {
    private ImageContainer imageContainer;

    public TouchNetworkImageView(Context context) {
        super(context);
    }

    public TouchNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels the load of the previous url and starts loading url.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        imageContainer = imageLoader.get(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }
        });
    }
}
