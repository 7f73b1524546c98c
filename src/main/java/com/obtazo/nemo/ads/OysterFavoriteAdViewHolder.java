/*
 * Binds an OysterContentAd into the favorites-board row inflated by OysterFavoriteAdDelegate: it
 * registers headline, picture and advertiser views on the OysterContentAdView root, fills them,
 * loads the picture via NemoManagers.imageLoader and attaches the ad. A failure anywhere hides
 * adsTemplate.
 */
package com.obtazo.nemo.ads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.volley.toolbox.NetworkImageView;

import io.elretro.oyster.OysterContentAd;
import io.elretro.oyster.OysterContentAdView;

public class OysterFavoriteAdViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    public OysterFavoriteAdViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
    }

    public void onBind (OysterContentAd oysterContentAd){
        try {
            // Restores visibility in case a previous failed bind on this holder hid it.
            itemView.findViewById(R.id.adsTemplate).setVisibility(View.VISIBLE);
            OysterContentAdView adView = (OysterContentAdView) itemView;
            adView.setHeadlineView(adView.findViewById(R.id.adsTitleTextView));
            NetworkImageView imageView = (NetworkImageView) adView.findViewById(R.id.adsPictureImageView);
            imageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
            adView.setImageView(imageView);
            adView.setAdvertiserView(adView.findViewById(R.id.adsAdvertiserTextView));

            ((TextView) adView.getHeadlineView()).setText(oysterContentAd.getHeadline());
            ((TextView) adView.getAdvertiserView()).setText(oysterContentAd.getAdvertiser());

            // A null URL is passed rather than skipping the call, so a recycled row does not keep
            // the previous ad's picture and falls back to the default cover.
            if(oysterContentAd.getImage() != null) {
                imageView.setImageUrl(oysterContentAd.getImage().getUrl(), NemoManagers.imageLoader);
            } else {
                imageView.setImageUrl(null, NemoManagers.imageLoader);
            }
            adView.setOysterAd(oysterContentAd);
        }catch (Exception e){
            itemView.findViewById(R.id.adsTemplate).setVisibility(View.GONE);
        }
    }
}
