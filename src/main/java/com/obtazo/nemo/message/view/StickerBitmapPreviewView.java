/*
 * Previews a sticker as a looping frame animation inside an inflated layout. Each update stops and
 * clears any running animation, then sizes the image view from the sticker's dp dimensions, or 128
 * dp when there is no sticker. It then asks the sticker manager for bitmaps at the screen density.
 * An empty result asks for a download and leaves the image cleared; otherwise the bitmaps are
 * played as frames with the sticker's durations.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class StickerBitmapPreviewView extends RelativeLayout {
	private static final int MAX_GIF_LOOP_COUNT = 2;
	private final ImageView stickerImageView;
	private static final int DEFAULT_STICKER_MSG_DP = 128;

	/**
	 * Acts only when the current drawable is an AnimationDrawable; any other drawable is left in
	 * place.
	 */
	public void clearImage() {
		Drawable drawable = stickerImageView.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
			animationDrawable.stop();
			stickerImageView.setImageDrawable(null);
		}
	}

	public StickerBitmapPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.view_sticker_bitmap_preview, this);
		stickerImageView = (ImageView) findViewById(R.id.stickerImageView);

	}

	private void display(Context context, final StickerDto sticker) {
		clearImage();
		if (sticker == null) {
			stickerImageView.getLayoutParams().width = NemoUIs.toPixel(context, DEFAULT_STICKER_MSG_DP);
			stickerImageView.getLayoutParams().height = NemoUIs.toPixel(context, DEFAULT_STICKER_MSG_DP);
		} else {
			stickerImageView.getLayoutParams().width = NemoUIs.toPixel(context, sticker.getWidth());
			stickerImageView.getLayoutParams().height = NemoUIs.toPixel(context, sticker.getHeight());
		}
		float density = context.getResources().getDisplayMetrics().density;
		List<Bitmap> bitmaps = NemoManagers.stickerManager.getStickerBitmaps(sticker, density);
		// Nothing here redraws after the download, so the preview stays empty until update is
		// called again.
		if (bitmaps.isEmpty()) {
			doDownloadSticker(sticker);
		} else {
			renderAnimationPng(sticker, bitmaps);
		}
	}

	private void renderAnimationPng(StickerDto sticker, List<Bitmap> bitmaps) {
		List<Integer> durations = sticker.getFrames();
		final AnimationDrawable animationDrawable = new AnimationDrawable();
		// The frame count is the smaller of the bitmap and duration counts; for example, 5 bitmaps
		// and 4 durations give 4 frames.
		for (int i = 0; i < bitmaps.size() && i < durations.size(); i++) {
			animationDrawable.addFrame(new BitmapDrawable(getResources(), bitmaps.get(i)), durations.get(i));
		}
		animationDrawable.setOneShot(false);
		stickerImageView.setImageDrawable(animationDrawable);

		animationDrawable.start();
		// 100 ms after starting, the drawable is marked visible again with restart set to false,
		// so the animation does not start over from its first frame.
		stickerImageView.postDelayed(new Runnable() {

			@Override
			public void run() {
				animationDrawable.setVisible(true, false);
			}
		}, 100);

	}

	private void doDownloadSticker(StickerDto sticker) {
		NemoManagers.stickerManager.downloadSticker(sticker);
	}

	public void update(StickerDto sticker, Context context) {
		display(context, sticker);
	}
}
