/*
 * Fills a NativeContentAdView row from a NativeContentAd. onBind first registers each asset view
 * (headline, image, call to action, logo) with the ad view, then writes the ad's text, first image
 * and logo into them, and attaches the ad last. The layout root must itself be a
 * NativeContentAdView, and any exception during binding hides the adsTemplate view rather than
 * crashing the list.
 */
package com.obtazo.nemo.ads;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.view.GlideNetworkImageView;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class NativeContentAdViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    public NativeContentAdViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
    }

    public void onBind (NativeContentAd nativeContentAd){
        try {
            // Shown again on each bind because an earlier failed bind on this recycled holder may
            // have hidden it.
            itemView.findViewById(R.id.adsTemplate).setVisibility(View.VISIBLE);
            NativeContentAdView adView = (NativeContentAdView) itemView;
            adView.setHeadlineView(adView.findViewById(R.id.adsTitleTextView));
            GlideNetworkImageView gifNetworkImageView = (GlideNetworkImageView) adView.findViewById(R.id.adsPictureImageView);
            adView.setImageView(gifNetworkImageView);
            View callToAction = adView.findViewById(R.id.adsCallToActionButton);
            adView.setCallToActionView(callToAction);
            ImageView logoImageView = (ImageView) adView.findViewById(R.id.adsLogoImageView);
            // The logo is a square one seventh of the screen width; on a 1080-pixel-wide screen
            // 1080 / 7 ≈ 154.3, truncated to 154 pixels per side.
            logoImageView.getLayoutParams().height = (int) (NemoUIs.getScreenWidth(context) / 7.f);
            logoImageView.getLayoutParams().width = (int) (NemoUIs.getScreenWidth(context) / 7.f);
            adView.setLogoView(logoImageView);

            ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
            ((Button)adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

            List<NativeAd.Image> images = nativeContentAd.getImages();
            if (images != null && images.size() > 0) {
                // Only the first image is shown, and it must be a NativeUriOnlyImage; any other
                // Image type throws here and the catch hides the ad.
                NativeUriOnlyImage image = (NativeUriOnlyImage) images.get(0);
                gifNetworkImageView.setGifImageUrl(image.getUri(), image.getWidth(), image.getHeight());
            }

            NativeAd.Image logoImage = nativeContentAd.getLogo();
            if (logoImage != null) {
                logoImageView.setVisibility(View.VISIBLE);
                // The logo drawable must be a BitmapDrawable so its bitmap can be passed to
                // ImageUtils.createCircleDrawable; otherwise the cast throws and the ad is hidden.
                logoImageView.setImageDrawable(ImageUtils.createCircleDrawable(context, ((BitmapDrawable) logoImage.getDrawable()).getBitmap()));
            }else{
                logoImageView.setVisibility(View.GONE);
            }

            // Attached only after every asset view is registered and filled.
            adView.setNativeAd(nativeContentAd);
        }catch (Exception e){
            itemView.findViewById(R.id.adsTemplate).setVisibility(View.GONE);
        }
    }
}
