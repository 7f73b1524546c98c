/*
 * Renders one sticker chat message, switching between an error label, a progress spinner, a GIF
 * loaded through Glide, and a looping AnimationDrawable built from frame bitmaps. update() is the
 * entry point: it stores the message as the view's tag and then displays it straight from its
 * transfer state, from a locally found sticker, or after an asynchronous server lookup. display()
 * branches on the transfer state and starts a download when the sticker's files or bitmaps are not
 * there yet. The tag is shared state: async callbacks and the GIF listener compare against it, so
 * a view rebound to another message does not show a stale sticker. A click replays a multi-frame
 * GIF once or opens the sticker shop.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.GifTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.StickerCanNotVisibleException;
import com.obtazo.nemo.model.StickerNotFoundException;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.sticker.model.VisibleSticker;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.io.File;
import java.util.List;

public class StickerMessageView extends RelativeLayout {
	
    /**
     * Side length in dp for the error label width and for the image box when no sticker DTO is
     * passed to display(); NemoUIs.toPixel converts it to pixels.
     */
    private final static int DEFAULT_STICKER_MSG_DP = 128;
    /**
     * Loop count for the automatic GIF play in display(); a click replays with a count of 1
     * instead.
     */
    private static final int MAX_GIF_LOOP_COUNT = 2;
    private final TextView stickerMessageErrorMsg;
    private final ImageView stickerImageView;
    private final ProgressBar stickerProgressBar;
    /**
     * Sticker last passed to display(), read by the click handler. It is null after update()
     * displays a NOT_FOUND, NOT_VISIBLE or TRANSFERING message, because update() passes null in
     * those states.
     */
    private StickerDto stickerDto;
    /**
     * Handle of the current Glide GIF request. clearImage() clears it, and so does update() when
     * the message code changes, so an earlier request stops drawing into the shared image view.
     */
    private Target<GifDrawable> gifTarget;

    public StickerMessageView(final Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.item_message_sticker, this);
        stickerMessageErrorMsg = (TextView)findViewById(R.id.stickerMessageErrorMsg);
        stickerMessageErrorMsg.setWidth(NemoUIs.toPixel(context, DEFAULT_STICKER_MSG_DP));
        stickerImageView = (ImageView)findViewById(R.id.stickerMessageImageView);
        stickerProgressBar = (ProgressBar)findViewById(R.id.stickerProgressBar);

        // Clicks do nothing until a drawable is set on the image view. Then a multi-frame GIF is
        // replayed once from the downloaded files, and anything else logs an analytics event and
        // opens the shop at this message's sticker code.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerMessage message = (StickerMessage) getTag();
                if (message != null && stickerImageView.getDrawable() != null) {
                    if (stickerDto != null && stickerDto.isGif() && !stickerDto.isOneFrameGif()) {
                        renderGif(message, NemoManagers.stickerManager.getStickerDownloadedFiles(stickerDto), 1);
                    } else {
                        AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.chat_sticker);
                        context.startActivity(StickerShopActivity.createIntentForStickerCode(context, message.getCode()));
                    }
                }
            }
        });
    }

    /**
     * The first branch stops and removes only a frame animation. A GIF is released by clearing its
     * Glide target instead.
     */
    public void clearImage() {
        Drawable drawable = stickerImageView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
            stickerImageView.setImageDrawable(null);
        }

        if (gifTarget != null) {
            Glide.clear(gifTarget);
            gifTarget = null;
        }
    }

    /**
     * Sizes the image box from the DTO's width and height in dp (for example 96x96 dp at density 2
     * gives 192x192 px), or from the 128 dp default when the DTO is null. The transfer state then
     * decides what is shown.
     */
    private void display(Context context, StickerMessage message, StickerDto stickerDto) {

        this.stickerDto = stickerDto;
        stickerImageView.setVisibility(View.VISIBLE);
        if(stickerDto == null){
            stickerImageView.getLayoutParams().width = NemoUIs.toPixel(context,DEFAULT_STICKER_MSG_DP);
            stickerImageView.getLayoutParams().height = NemoUIs.toPixel(context,DEFAULT_STICKER_MSG_DP);
        }else{
            stickerImageView.getLayoutParams().width = NemoUIs.toPixel(context,stickerDto.getWidth());
            stickerImageView.getLayoutParams().height = NemoUIs.toPixel(context,stickerDto.getHeight());
        }
        switch (message.getTransferState()) {
            case NOT_FOUND:
                stickerMessageErrorMsg.setVisibility(View.VISIBLE);
                stickerMessageErrorMsg.setBackgroundResource(R.drawable.sticker_permission_require_upgrade);
                stickerMessageErrorMsg.setText(R.string.sticker_require_upgrade);
                stickerImageView.setVisibility(View.INVISIBLE);
                stickerProgressBar.setVisibility(View.GONE);
                break;
            case NOT_VISIBLE:
                stickerMessageErrorMsg.setVisibility(View.VISIBLE);
                stickerMessageErrorMsg.setBackgroundResource(R.drawable.sticker_permission_not_visible);
                stickerMessageErrorMsg.setText(R.string.sticker_can_not_visible);
                stickerImageView.setVisibility(View.INVISIBLE);
                stickerProgressBar.setVisibility(View.GONE);
                break;
            case TRANSFERING:
                stickerMessageErrorMsg.setVisibility(View.GONE);
                stickerProgressBar.setVisibility(View.VISIBLE);
                stickerImageView.setVisibility(View.INVISIBLE);
                break;
            // Every other state, for example a ready sticker, calls stickerDto.isGif() here, so
            // this path needs a non-null DTO.
            default:
                stickerMessageErrorMsg.setVisibility(View.GONE);
                stickerProgressBar.setVisibility(View.GONE);
                if (stickerDto.isGif()) {
                    List<File> files = NemoManagers.stickerManager.getStickerDownloadedFiles(stickerDto);
                    // An empty list means nothing has been downloaded yet, so doDownloadSticker()
                    // shows the spinner and starts a download instead of rendering.
                    if (files.isEmpty()) {
                        doDownloadSticker(message, stickerDto);
                    } else {
                        renderGif(message, files, MAX_GIF_LOOP_COUNT);
                    }
                } else {
                    // Bitmaps are requested for the screen's density. An empty result also
                    // triggers a download.
                    float density = context.getResources().getDisplayMetrics().density;
                    List<Bitmap> stickers = NemoManagers.stickerManager.getStickerBitmaps(stickerDto, density);
                    if (stickers.isEmpty()) {
                        doDownloadSticker(message, stickerDto);
                    } else {
                        renderAnimationPng(stickerDto, stickers);
                    }
                }
                break;
        }
    }

    /**
     * Only the first file is loaded, and an empty list does nothing. The spinner stays visible
     * until Glide reports success or failure.
     */
    private void renderGif(final StickerMessage beginMessage, List<File> files, int loopCount) {
        if (!files.isEmpty()) {
            stickerProgressBar.setVisibility(View.VISIBLE);
            GifTypeRequest<File> gifRequest = Glide.with(getContext())
                    .load(files.get(0))
                    .asGif();
            gifRequest.listener(new RequestListener<File, GifDrawable>() {
                @Override
                public boolean onException(Exception e, File model, Target<GifDrawable> target, boolean isFirstResource) {
                    stickerProgressBar.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public boolean onResourceReady(GifDrawable resource, File model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    stickerProgressBar.setVisibility(View.GONE);
                    // Returning true stops Glide from setting the drawable on the target. This
                    // happens when the view's current tag has a different code than the message
                    // this request began for, so a view rebound in the meantime keeps its new
                    // content.
                    StickerMessage currentMessage = (StickerMessage) getTag();
                    return !beginMessage.getCode().equals(currentMessage.getCode());
                }
            });
            gifTarget = playGifIntoStickerImageView(gifRequest, loopCount);
        }
    }

    /**
     * GlideDrawableImageViewTarget plays the GIF into stickerImageView at most loopCount times.
     * The raw Target is cast so that the returned handle can be kept in gifTarget.
     */
    private Target<GifDrawable> playGifIntoStickerImageView(GifRequestBuilder<File> gifRequest, int loopCount) {
        Target glideDrawableImageViewTarget = new GlideDrawableImageViewTarget(stickerImageView, loopCount);
        return ((Target<GifDrawable>)gifRequest.into(glideDrawableImageViewTarget));
    }

    /**
     * Each bitmap is paired with the frame duration at the same index, in milliseconds. The
     * shorter list limits the frame count, so 5 bitmaps with 3 durations give 3 frames. The
     * animation loops without end.
     */
    private void renderAnimationPng(StickerDto stickerDto, List<Bitmap> stickers) {
        List<Integer> frames = stickerDto.getFrames();
        final AnimationDrawable animationDrawable = new AnimationDrawable();
        for (int i = 0; i < stickers.size() && i <frames.size(); i++) {
            animationDrawable.addFrame(new BitmapDrawable(getResources(), stickers.get(i)), frames.get(i));
        }
        animationDrawable.setOneShot(false);
        stickerImageView.setImageDrawable(animationDrawable);
        animationDrawable.start();
        // After 100 ms the drawable is made visible again with restart set to false, which keeps
        // the current frame instead of jumping back to frame 0.
        stickerImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationDrawable.setVisible(true, false);
            }
        }, 100);
    }

    /**
     * Marks the message as transferring and asks the sticker manager to download. This view does
     * not redraw by itself when the download ends.
     */
    private void doDownloadSticker(StickerMessage message, StickerDto stickerDto){
        stickerProgressBar.setVisibility(View.VISIBLE);
        stickerImageView.setVisibility(View.INVISIBLE);
        message.updateTransferAsTransfering(1);
        NemoManagers.stickerManager.downloadSticker(stickerDto);
    }

    public void update(final StickerMessage stickerMessage, final Context context,final OnLongClickListener onLongClickListener) {

        // True when the view had no message or had one with a different code. With the same code,
        // a running GIF request is kept.
        boolean stickerMessageUpdated;
        StickerMessage lastStickerMessage = (StickerMessage) getTag();
        if (lastStickerMessage == null) {
            stickerMessageUpdated = true;
        } else if (!lastStickerMessage.getCode().equals(stickerMessage.getCode())) {
            stickerMessageUpdated = true;
        } else {
            stickerMessageUpdated = false;
        }

        if (stickerMessageUpdated && gifTarget != null) {
            Glide.clear(gifTarget);
            gifTarget = null;
        }

        // The tag is set before any display or async work, so every later getTag() check compares
        // against this message.
        setTag(stickerMessage);
        setOnLongClickListener(onLongClickListener);

        // In these three states display() uses the DTO only for sizing, so passing null gives the
        // 128 dp default box.
        if(stickerMessage.getTransferState().equals(StickerMessage.StickerTransferState.NOT_FOUND) ||
                stickerMessage.getTransferState().equals(StickerMessage.StickerTransferState.NOT_VISIBLE) ||
                stickerMessage.getTransferState().equals(StickerMessage.StickerTransferState.TRANSFERING)) {
            display(context, stickerMessage, null);
        }else {
            final String stickerCode = stickerMessage.getCode();
            VisibleSticker stickerResult = NemoManagers.stickerManager.findVisibleSticker(stickerCode,false);
            // When the lookup finds the sticker but returns no DTO, the message is marked not
            // visible before it is displayed.
            if (stickerResult.isFound()) {
                if (stickerResult.getStickerDto() == null) {
                    stickerMessage.updateTransferAsNotVisible();
                }
                display(context, stickerMessage, stickerResult.getStickerDto());
            } else {
                // When the sticker is unknown locally, it is fetched on a background task using
                // the user's uid. onPreExecute shows the spinner first by marking the message as
                // transferring.
                new RpcAsyncTask<Void, Void, StickerDto>(getContext()) {
                    @Override
                    protected StickerDto doInBackground(Void... params) throws AsyncException, DomainException {
                        return NemoManagers.stickerManager.loadVisibleStickerFromServer(context,NemoManagers.pref.getUid(),stickerCode);
                    }

                    @Override
                    protected void onPreExecute() {
                        stickerMessage.updateTransferAsTransfering(1);
                        display(context, stickerMessage, null);
                    }

                    @Override
                    protected void postExecuteFail(DomainException e) {
                        if (e instanceof StickerCanNotVisibleException) {
                            stickerMessage.updateTransferAsNotVisible();
                            // The message's state is always updated, but the view redraws only if
                            // its tag is still this same object. A different object with the same
                            // code does not pass this identity check.
                            if (getTag() == stickerMessage) {
                                display(context, stickerMessage, null);
                            }
                        } else if (e instanceof StickerNotFoundException) {
                            stickerMessage.updateTransferAsNotFound();
                            if (getTag() == stickerMessage) {
                                display(context, stickerMessage, null);
                            }
                        }
                    }

                    @Override
                    protected void postExecuteSuccess(StickerDto result) {
                        stickerMessage.updateTransferAsReady();
                        if (getTag() == stickerMessage) {
                            display(context, stickerMessage, result);
                        }
                    }

                    @Override
                    protected void postExecute() {
                    }

                }.execute();
            }

        }
    }
}
