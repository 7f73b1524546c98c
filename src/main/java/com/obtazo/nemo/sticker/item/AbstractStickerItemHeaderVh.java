/*
 * A RecyclerView view holder for the header of a sticker item page. It inflates the header layout
 * and looks up its views once in the constructor. Each bind with a non-null StickerItemDto then
 * fills the text fields, price, thumbnail, looping sample animation and download button.
 * Subclasses reuse the protected buttons and the stored itemDto to add their own purchase
 * controls. The private update helpers read itemDto, so they only run from bind after it has been
 * stored.
 */
package com.obtazo.nemo.sticker.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.sticker.StickerItemThumbnail;
import com.obtazo.nemo.sticker.StickerShopFragment;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractStickerItemHeaderVh extends RecyclerView.ViewHolder {

    private static final Logger debugLogger = Logger.getInstance(StickerItemActivity.class);

    /**
     * Milliseconds each sample frame is shown, as AnimationDrawable.addFrame expects; for example,
     * four sample bitmaps loop every 2000 ms.
     */
    private static final int SAMPLE_ANIMATION_FRAME_DURATION = 500;

    private final ImageLoader imageLoader;

    /**
     * The item from the last bind call. It is null before the first bind, or after a bind with
     * null, which is why the download click checks it.
     */
    protected StickerItemDto itemDto;

    private TextView stickerItemTitle;
    private TextView stickerItemNote;
    private final TextView stickerItemOwnerText;
    private TextView stickerItemSummary;
    protected TextView stickerItemPrice;
    private ImageView stickerItemThumbnail;

    protected Button buyButton;
    protected Button limitedFreeButton;
    protected Button downloadButton;

    protected TextView purchasedTextView;

    private ImageView sampleImage;
    /**
     * Kept in a field so the delayed start runnable reads whichever drawable is current when it
     * runs.
     */
    private AnimationDrawable animationDrawable;

    private View progressBar;

    /**
     * Created on the first non-null bind, from that item and the thumbnail's layout size, and
     * reused by every later bind of this holder.
     */
    private StickerItemThumbnail loadableImage;

    public AbstractStickerItemHeaderVh(ViewGroup parent, final ImageLoader imageLoader) {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed only to resolve layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_item_header, parent, false));
        this.imageLoader = imageLoader;

        progressBar = itemView.findViewById(R.id.sampelImgProgressBar);

        stickerItemTitle = (TextView)itemView.findViewById(R.id.stickerItemTitle);
        stickerItemNote = (TextView)itemView.findViewById(R.id.stickerItemNote);
        stickerItemOwnerText = (TextView)itemView.findViewById(R.id.stickerItemOwnerText);
        stickerItemSummary = (TextView)itemView.findViewById(R.id.stickerItemSummary);
        stickerItemPrice = (TextView)itemView.findViewById(R.id.stickerItemPrice);
        stickerItemThumbnail = (ImageView)itemView.findViewById(R.id.stickerItemThumbnail);

        buyButton = (Button) itemView.findViewById(R.id.stickerItemBuyBtn);
        limitedFreeButton = (Button) itemView.findViewById(R.id.stickerItemLimitedFreeBtn);
        downloadButton = (Button) itemView.findViewById(R.id.stickerItemDownloadBtn);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click can arrive before any bind, so analytics is skipped when itemDto is
                // null; downloadStickerPackage repeats the same guard.
                if (itemDto != null) {
                    AnalyticsServices.getInstance().clickOnStickerItemButton(itemDto.getCode(), "download", "cubie");
                }
                downloadStickerPackage();
            }
        });

        purchasedTextView = (TextView) itemView.findViewById(R.id.stickerItemPurchased);
        // Hidden by default; this class never shows it, and only subclasses decide when it
        // appears.
        purchasedTextView.setVisibility(View.GONE);

        sampleImage = (ImageView) itemView.findViewById(R.id.stickerItemSample);
    }

    private ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The two flags are unused here and exist for subclasses. A null itemDto is stored, but the
     * views keep whatever the previous bind showed.
     */
    public void bind(StickerItemDto itemDto, boolean purchaseRpcStarted, boolean canLimitedTimeOffer) {
        this.itemDto = itemDto;
        if (itemDto != null) {
            stickerItemTitle.setText(itemDto.getTitle());

            // isBlank treats null, empty and whitespace-only text as blank, so the note row
            // collapses in all three cases.
            if (StringUtils.isBlank(itemDto.getShopNote())) {
                stickerItemNote.setVisibility(View.GONE);
            } else {
                stickerItemNote.setVisibility(View.VISIBLE);
                stickerItemNote.setText(itemDto.getShopNote());
            }
            stickerItemSummary.setText(itemDto.getSummary());
            // Owner text is shown only when both title and URL are present; a title "Artist" and
            // URL "u" display as "Artist u".
            if (StringUtils.isBlank(itemDto.getOwnerUrl()) || StringUtils.isBlank(itemDto.getOwnerUrlTitle())) {
                stickerItemOwnerText.setVisibility(View.GONE);
            } else {
                stickerItemOwnerText.setVisibility(View.VISIBLE);
                stickerItemOwnerText.setText(itemDto.getOwnerUrlTitle() + " " + itemDto.getOwnerUrl());
            }
            StickerShopFragment.displayItemPrice(getContext(), itemDto, stickerItemPrice);

            // The thumbnail size comes from the layout params, so it is the size declared in the
            // layout rather than a measured size.
            if (loadableImage == null) {
                loadableImage = new StickerItemThumbnail(itemDto,
                        stickerItemThumbnail.getLayoutParams().width,
                        stickerItemThumbnail.getLayoutParams().height);
            }
            getImageLoader().loadImage(stickerItemThumbnail, loadableImage);

            // These two calls must follow the assignment above, because both dereference itemDto
            // without a null check.
            resetSampleAnimation();
            updatePackageDownloadView();
        }
    }

    private void updatePackageDownloadView() {
        // While a download runs the button stays visible if its visibility rule holds, but it is
        // disabled to block a second request.
        boolean downloading = NemoManagers.stickerManager.isStickerPackageDownloading(itemDto.getCode());
        debugLogger.debug("updateView: " + downloading);
        if (downloading) {
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setEnabled(true);
        }
        // The button is shown for free or owned items that are not yet downloaded, and hidden once
        // the package is on the device.
        if ((itemDto.isCanFree() || itemDto.isOwned()) && !NemoManagers.stickerManager.isStickerPackageDownloaded(itemDto.getCode())) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * The drawable already on the view is reused when its frame count equals the number of sample
     * paths; for example, 3 paths and 3 frames avoid reloading bitmaps. Otherwise new frames are
     * built from bitmaps sized for the screen width. If fewer bitmaps than paths are returned, the
     * counts differ, so the next bind rebuilds the drawable.
     */
    private AnimationDrawable createSampleAnimation() {
        AnimationDrawable ret;
        if ((sampleImage.getDrawable() instanceof AnimationDrawable) &&
                (((AnimationDrawable) sampleImage.getDrawable()).getNumberOfFrames() == itemDto.getSampleImagePaths().size())) {
            ret = (AnimationDrawable) sampleImage.getDrawable();
        } else {
            int width = NemoUIs.getScreenWidth(getContext());
            List<Bitmap> sampleBitmaps = NemoManagers.stickerManager.getStickerItemSampleBitmaps(itemDto, width);
            ret = new AnimationDrawable();
            for (Bitmap bitmap: sampleBitmaps) {
                ret.addFrame(new BitmapDrawable(getResources(), bitmap), SAMPLE_ANIMATION_FRAME_DURATION);
            }
            // Not one-shot, so the samples cycle until the animation is stopped.
            ret.setOneShot(false);

            // The view's minimum size comes from the first frame so it reserves space for the
            // sample; an empty drawable leaves the minimums unchanged.
            if (ret.getNumberOfFrames() > 0) {
                Drawable firstFrame = ret.getFrame(0);
                sampleImage.setMinimumHeight(firstFrame.getMinimumHeight());
                sampleImage.setMinimumWidth(firstFrame.getMinimumWidth());
            }
        }
        return ret;
    }

    /**
     * There are three outcomes: no samples hides both views, samples with no frames yet shows only
     * the progress bar, and loaded frames show the animation.
     */
    private void resetSampleAnimation() {
        animationDrawable = createSampleAnimation();

        sampleImage.setImageDrawable(animationDrawable);
        if (itemDto.getSampleImagePaths().isEmpty()) {
            sampleImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else if (animationDrawable.getNumberOfFrames() == 0) {
            sampleImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            sampleImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The animation is started 100 ms after posting to the view rather than inline. The
            // runnable reads the field when it runs, so a newer reset's drawable is the one
            // started.
            sampleImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationDrawable.start();
                }
            }, 100);
        }
    }

    private Context getContext() {
        return itemView.getContext();
    }

    private Resources getResources() {
        return itemView.getContext().getResources();
    }

    /**
     * Final and package-private, so subclasses and same-package code share one download path that
     * ignores calls with no bound item.
     */
    final void downloadStickerPackage() {
        if (itemDto != null) {
            NemoManagers.stickerDaemon.downloadStickerPackage(this.itemDto);
        }
    }
}
