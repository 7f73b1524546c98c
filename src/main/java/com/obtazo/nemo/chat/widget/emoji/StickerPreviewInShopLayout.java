/*
 * Previews one sticker from a shop package, either as a GIF that Glide loads from the first public
 * URL or as a frame animation built from bitmaps that the sticker manager supplies. preview
 * returns false and changes nothing when the package yields no image URLs. Otherwise it shows the
 * layout with a spinner, which each load path hides when it finishes. close hides the layout and
 * releases the drawables, and isPreviewing reports whether a given sticker is the one currently
 * shown.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class StickerPreviewInShopLayout extends RelativeLayout {
	
	private final ImageView stickerPreviewImage;
	private final ImageView bitmapImageView;
	private final ProgressBar stickerPreviewProgressBar;
	private StickerDto sticker;
	/**
	 * Kept so that close can cancel a pending GIF load and release its resources through
	 * Glide.clear.
	 */
	private Target<GifDrawable> gifDrawableTarget;

	public StickerPreviewInShopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_sticker_preview_shop, this);
		
		stickerPreviewImage = (ImageView)findViewById(R.id.stickerPreviewImage);
		bitmapImageView = (ImageView)findViewById(R.id.bitmapImageView);
		stickerPreviewProgressBar = (ProgressBar)findViewById(R.id.stickerPreviewProgressBar);		
	}
	
	public boolean preview(StickerPackageDto stickerPackage, final StickerDto sticker) {
		List<String> pictureUrls = NemoManagers.stickerManager.resolveStickerImagePublicUrls(stickerPackage, sticker);
		if(pictureUrls.isEmpty()){
			return false;
		}
		
		this.setVisibility(View.VISIBLE);
		this.sticker = sticker;
		stickerPreviewProgressBar.setVisibility(View.VISIBLE);	
		// The GIF view is sized from the sticker's width and height, converted by NemoUIs.toPixel,
		// before any image loads.
		stickerPreviewImage.getLayoutParams().width = NemoUIs.toPixel(this.getContext(), sticker.getWidth());
		stickerPreviewImage.getLayoutParams().height = NemoUIs.toPixel(this.getContext(), sticker.getHeight());
		
		if(sticker.isGif()){
			bitmapImageView.setVisibility(View.GONE);
			stickerPreviewImage.setVisibility(View.VISIBLE);
			gifDrawableTarget = Glide.with(StickerPreviewInShopLayout.this.getContext()).load(pictureUrls.get(0)).asGif().listener(new RequestListener<String, GifDrawable>() {				
				@Override
				public boolean onException(Exception exception, String model, Target<GifDrawable> target, boolean isFirstResource) {
					stickerPreviewProgressBar.setVisibility(View.GONE);
					// Returning true tells Glide the failure is handled, so the target's failure
					// callback is not called; onResourceReady returns false so that Glide sets the
					// GIF on the view as usual.
					return true;
				}
				
				@Override
				public boolean onResourceReady(GifDrawable resource, String model,
						Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					stickerPreviewProgressBar.setVisibility(View.GONE);
					return false;
				}
			}).into(stickerPreviewImage);
		} else {
			stickerPreviewImage.setVisibility(View.GONE);
			bitmapImageView.setVisibility(View.VISIBLE);
			NemoManagers.stickerManager.getStickerBitmapsForShop(stickerPackage, sticker).consume(bitmaps -> {
					AnimationDrawable animationDrawable = new AnimationDrawable();
					// The frame count is the shorter of the bitmap list and the duration list, so
					// extra entries on either side are dropped; for example, 5 bitmaps and 4
					// durations give 4 frames.
					for (int i = 0; i < bitmaps.size() && i < sticker.getFrames().size(); i++){
						animationDrawable.addFrame(new BitmapDrawable(getResources(), bitmaps.get(i)), sticker.getFrames().get(i));
					}				
					// Looping animation that keeps running until close clears the drawable from
					// bitmapImageView.
					animationDrawable.setOneShot(false);
					bitmapImageView.setImageDrawable(animationDrawable);
					animationDrawable.start();
					animationDrawable.setVisible(true, false);
				}).consumeError(Exception.class, error -> {
					
				}).whenComplete(() -> {
					// Hides the spinner once the bitmap load ends, whether it produced frames or
					// failed.
					stickerPreviewProgressBar.setVisibility(View.GONE);
				});
		}
		
		return true;
	}
	
	public void close(){
		stickerPreviewImage.setOnClickListener(null);
		this.setVisibility(View.GONE);
		
		Drawable drawable = stickerPreviewImage.getDrawable();
		// release the FrameAnimation
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
			animationDrawable.stop();
			stickerPreviewImage.setImageDrawable(null);
		}
		if (gifDrawableTarget != null) {
			Glide.clear(gifDrawableTarget);
		}
		sticker = null;
		bitmapImageView.setImageDrawable(null);
	}	
	
	public boolean isPreviewing(StickerDto sticker){
		// True only when the layout is visible, a sticker is set and the two codes match; a null
		// argument gives false.
		return this.getVisibility() == View.VISIBLE && this.sticker != null && sticker != null ? this.sticker.getCode().equals(sticker.getCode()) : false;
	}
}
