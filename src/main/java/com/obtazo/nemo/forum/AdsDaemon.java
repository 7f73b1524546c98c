/*
 * Loads at most one native ad per call, from either the Google Mobile Ads AdLoader or the Oyster
 * loader, and returns it as a future of an Optional. Each request method creates a completer,
 * schedules the loader one second later, and returns the completer's future at once. The first
 * callback to fire, an ad or a load failure, completes the future, and the isComplete checks make
 * later callbacks do nothing. Google ads go through getNativeWithoutDrawable, which measures and
 * recycles their image bitmaps before the ad is handed on. The only state is the Context given at
 * construction.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.FeatureLock;
import com.obtazo.nemo.ads.NativeUriOnlyImage;
import com.obtazo.nemo.util.Optional;

import io.elretro.oyster.OysterAd;
import io.elretro.oyster.OysterAdListener;
import io.elretro.oyster.OysterAdLoader;
import io.elretro.oyster.OysterAdOption;
import io.elretro.oyster.OysterException;
import io.elretro.oyster.OysterImageSize;

import java.util.ArrayList;
import java.util.List;

public class AdsDaemon {
    private static final String OYSTER_AD_UNIT_ID = "YOUR_OYSTER_AD_UNIT_ID";

    /**
     * Read once, when the class is initialised, from FeatureLock; every AdLoader built by
     * requestAds uses it as its ad unit.
     */
    private static final String DFP_AD_UNIT_ID = FeatureLock.nativeAdId();
    private final Context context;

    public AdsDaemon(Context context) {
        this.context = context;
    }

    /**
     * If both flags are false, no ad format is registered, so only the failure listener can
     * complete the future. If both are true, whichever ad type arrives first wins. An exception
     * while creating the completer or scheduling the delay returns an already completed empty
     * Optional instead of a pending future.
     */
    public IFuture<Optional<NativeAd>> requestAds(final boolean requestAppInstallAds, final boolean requestContentAds) {
        try {
            final Completer<Optional<NativeAd>> completer = Futures.createCompleter();
            // wait a moment before requesting the ads
            Futures.delayed(1000L).map(ignored -> {
                AdLoader.Builder builder = new AdLoader.Builder(context, DFP_AD_UNIT_ID);
                if (requestAppInstallAds) {
                    builder.forAppInstallAd(ad -> {
                        // The guard makes the first result final, so a later callback from the
                        // other format or from the failure listener leaves the future unchanged.
                        if (!completer.isComplete())
                            completer.complete(Optional.fromNullable(getNativeWithoutDrawable(ad)));
                    });
                }
                if (requestContentAds) {
                    builder.forContentAd(ad -> {
                        if (!completer.isComplete())
                            completer.complete(Optional.fromNullable(getNativeWithoutDrawable(ad)));
                    });
                }
                // A failed load reaches callers as an empty Optional, not as a failed future.
                AdLoader adLoader = builder.withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    if (!completer.isComplete())
                                        completer.complete(Optional.<NativeAd>absent());
                                }
                            })
                            .build();
                adLoader.loadAd(createAdRequest());
                // The mapped value is discarded; callers see only the completer's future.
                return null;
            });
            // This returns before the delay has passed, so callers must wait on the future and not
            // expect a result when the call returns.
            return completer.getFuture();
        } catch (Exception e) {
            return Futures.value(Optional.<NativeAd>absent());
        }
    }

    /**
     * Follows the same flow as requestAds but for content ads only, with no request object and no
     * bitmap stripping; the ad is wrapped exactly as delivered.
     */
    public IFuture<Optional<OysterAd>> requestOysterAds() {
        try {
            final Completer<Optional<OysterAd>> completer = Futures.createCompleter();
            // wait a moment before requesting the ads
            Futures.delayed(1000L).map(ignored -> {
                OysterAdLoader.Builder builder = new OysterAdLoader.Builder(context, OYSTER_AD_UNIT_ID);
                builder.forContentAd(ad -> {
                    if (!completer.isComplete())
                        completer.complete(Optional.fromNullable(ad));
                });
                OysterAdLoader adLoader = builder.withAdListener(new OysterAdListener() {
                            @Override
                            public void onAdFailedToLoad(OysterException e) {
                                if (!completer.isComplete())
                                    completer.complete(Optional.<OysterAd>absent());
                            }
                        })
                        .withAdOysterAdOption(new OysterAdOption.Builder()
                                .setImageSize(OysterImageSize.MIDDLE)
                                .setRenderDrawable(false)
                                .build())
                        .build();
                adLoader.loadAd();
                return null;
            });
            return completer.getFuture();
        } catch (Exception e) {
            return Futures.value(Optional.<OysterAd>absent());
        }
    }

    // Replaces the ad's images with uri-only copies that keep just the bitmap size, and recycles the bitmaps.
    private NativeAd getNativeWithoutDrawable(NativeAd nativeAd) {
        if (nativeAd == null)
            return null;
        // Only content and app-install ads have their image lists rewritten; any other NativeAd
        // subtype is returned untouched.
        List<NativeAd.Image> images = null;
        if (nativeAd instanceof NativeContentAd) {
            images = ((NativeContentAd) nativeAd).getImages();
        } else if (nativeAd instanceof NativeAppInstallAd) {
            images = ((NativeAppInstallAd) nativeAd).getImages();
        } else {
            return nativeAd;
        }
        // A null or empty image list is left as it is.
        if (images != null && images.size() > 0) {
            List<NativeUriOnlyImage> uriOnlyImages = new ArrayList<>();
            for (NativeAd.Image image : images) {
                NativeUriOnlyImage simpleImage = new NativeUriOnlyImage(image.getUri(), image.getScale());
                // Width and height are read before recycle, because a recycled bitmap can no
                // longer be used; images whose drawable is not a BitmapDrawable keep only their
                // uri and scale.
                if (image.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = ((BitmapDrawable) image.getDrawable());
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    simpleImage.setHeight(bitmap.getHeight());
                    simpleImage.setWidth(bitmap.getWidth());
                    bitmap.recycle();
                }
                uriOnlyImages.add(simpleImage);
            }
            // The ad's own list is overwritten in place, so the same ad object is returned holding
            // uri-only entries; for example, an ad with two bitmap images ends up with two sized
            // uri-only images and two recycled bitmaps.
            images.clear();
            images.addAll(uriOnlyImages);
        }
        return nativeAd;
    }

    /**
     * Builds a request with no targeting or extras set.
     */
    private PublisherAdRequest createAdRequest() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        return builder.build();
    }
}
