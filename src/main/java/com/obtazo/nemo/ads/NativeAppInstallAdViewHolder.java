/*
 * Binds one app-install ad into an item whose root is a NativeAppInstallAdView. It registers the
 * headline, picture, call-to-action and icon views with the ad view, fills them from the ad, and
 * finally attaches the ad with setNativeAd. Any exception along the way hides the adsTemplate view
 * rather than show a partial ad. A later successful bind makes it visible again, which matters
 * because holders are reused.
 */
package com.obtazo.nemo.ads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.view.GlideNetworkImageView;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class NativeAppInstallAdViewHolder extends RecyclerView.ViewHolder {

    private final Context context;

    public NativeAppInstallAdViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
    }

    public void onBind(NativeAppInstallAd nativeAppInstallAd) {
        try {
            NativeAppInstallAdView adView = (NativeAppInstallAdView) itemView;
            adView.setHeadlineView(adView.findViewById(R.id.adsTitleTextView));
            GlideNetworkImageView gifNetworkImageView = (GlideNetworkImageView) adView.findViewById(R.id.adsPictureImageView);
            adView.setImageView(gifNetworkImageView);
            View callToAction = adView.findViewById(R.id.adsCallToActionButton);
            adView.setCallToActionView(callToAction);

            ImageView logoImageView = (ImageView) adView.findViewById(R.id.adsLogoImageView);
            // The icon is a square one seventh of the screen width, e.g. 1080 px wide gives 154 px
            // per side.
            logoImageView.getLayoutParams().height = (int) (NemoUIs.getScreenWidth(context) / 7f);
            logoImageView.getLayoutParams().width = (int) (NemoUIs.getScreenWidth(context) / 7f);
            adView.setIconView(logoImageView);

            ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());

            Button button = (Button) adView.getCallToActionView();
            button.setText(nativeAppInstallAd.getCallToAction());

            List<NativeAd.Image> images = nativeAppInstallAd.getImages();
            // Only the first image is shown, and it must be a NativeUriOnlyImage or the cast fails
            // into the hiding path. With no images the picture view is not touched.
            if (images != null && images.size() > 0) {
                NativeUriOnlyImage nativeUriOnlyImage = (NativeUriOnlyImage) images.get(0);
                gifNetworkImageView.setGifImageUrl(nativeUriOnlyImage.getUri(), nativeUriOnlyImage.getWidth(), nativeUriOnlyImage.getHeight());
            }

            NativeAd.Image logoImage = nativeAppInstallAd.getIcon();
            if (logoImage != null) {
                // The icon must be backed by a BitmapDrawable; a missing icon falls back to the
                // app's own icon, and both are cropped to a circle.
                logoImageView.setImageDrawable(ImageUtils.createCircleDrawable(context, ((BitmapDrawable) logoImage.getDrawable()).getBitmap()));
            } else {
                logoImageView.setImageDrawable(ImageUtils.createCircleDrawable(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)));
            }

            // Shown explicitly because a reused holder may have been hidden by an earlier failed
            // bind.
            itemView.findViewById(R.id.adsTemplate).setVisibility(View.VISIBLE);

            // Done last, after every asset view is registered and filled.
            adView.setNativeAd(nativeAppInstallAd);
        } catch (Exception e) {
            itemView.findViewById(R.id.adsTemplate).setVisibility(View.GONE);
        }
    }
}
