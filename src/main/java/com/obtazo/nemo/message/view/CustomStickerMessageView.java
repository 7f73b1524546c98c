/*
 * Displays one custom sticker, either as a static image loaded through the ImageLoader or as a
 * looping animation built from frame files. update first asks the sticker daemon whether the files
 * are ready. While they are not, it shows a progress bar and an empty image, and the next update
 * after they are ready shows the sticker. clearImage is the counterpart for recycling: it stops
 * any animation and cancels a pending load.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.util.List;

public class CustomStickerMessageView extends RelativeLayout {

	private static final int DEFAULT_STICKER_MSG_DP = 128;

	private final TextView customStickerMessageErrorMsg;

	private final ImageView customStickerImageView;

	private final ProgressBar customStickerProgressBar;

	private final ImageLoader imageLoader;

	public CustomStickerMessageView(final Context cxt, final ImageLoader imageLoader) {
		super(cxt);
		this.imageLoader = imageLoader;

		// Inflating with this view as the root attaches the layout's children here, which is what
		// the findViewById calls below depend on.
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_custom_sticker, this);

		customStickerMessageErrorMsg = (TextView) findViewById(R.id.customStickerMessageErrorMsg);
		customStickerMessageErrorMsg.setWidth(NemoUIs.toPixel(cxt, DEFAULT_STICKER_MSG_DP));
		customStickerImageView = (ImageView) findViewById(R.id.customStickerMessageImageView);
		customStickerProgressBar = (ProgressBar) findViewById(R.id.customStickerProgressBar);
	}

	public void clearImage() {
		Drawable drawable = customStickerImageView.getDrawable();
		// Only an animation is stopped and detached; a static bitmap stays until it is replaced,
		// but any pending load is always cancelled.
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animationMsgDrawable = (AnimationDrawable) drawable;
			animationMsgDrawable.stop();
			customStickerImageView.setImageDrawable(null);
		}
		imageLoader.cancel(customStickerImageView);
	}

	public void update(final CustomStickerMessage customStickerMessage, final Context cxt) {
		setTag(customStickerMessage);
		
		// Because of short-circuiting, the animated-files check runs only after the file check
		// passes. Either failing means the sticker is not ready: the cancel stops an earlier load
		// from filling the view later, and the image is cleared while the progress bar shows.
		if (!NemoManagers.customStickerDaemon.checkFileExistsAndDownload(customStickerMessage)
				|| !NemoManagers.customStickerDaemon.checkAndCreateAnimatedFilesFromMessage(customStickerMessage)) {
			customStickerProgressBar.setVisibility(View.VISIBLE);
			imageLoader.cancel(customStickerImageView);
			customStickerImageView.setImageBitmap(null);
		} else {
			List<LocalKeyPath> localKeyPaths = customStickerMessage.getLocalKeyPaths();
			customStickerProgressBar.setVisibility(View.GONE);

			List<LocalKeyPath> animatedKeyPaths = customStickerMessage.getAnimatedKeyPaths();

			// With no animated frames the sticker is static, and its first local path is required;
			// get(0) fails if that list is empty.
			if (animatedKeyPaths.isEmpty()) {
				File file = localKeyPaths.get(0).toFile(NemoManagers.nemoFileService);
				// reduce width 50%
				imageLoader.loadImage(customStickerImageView, new CustomStickerImage(cxt, file, customStickerMessage.getWidth() / 2));
			} else {
				// The effect size is halved in dp before conversion; for example, an effect width
				// of 300 becomes 150 dp. The minimum size reserves room because frames are decoded
				// directly, not through the loader.
				int widthInDp = customStickerMessage.getEffectWidth() / 2;
				int heightInDp = customStickerMessage.getEffectHeight() / 2;
				int widthInPixel = NemoUIs.toPixel(cxt, widthInDp);
				int heightInPixel = NemoUIs.toPixel(cxt, heightInDp);

				customStickerImageView.setMinimumWidth(widthInPixel);
				customStickerImageView.setMinimumHeight(heightInPixel);
				
				final AnimationDrawable animationMsgDrawable = new AnimationDrawable();
				// Each frame file becomes a BitmapDrawable shown for 500 ms, and setOneShot(false)
				// makes the sequence loop.
				for (LocalKeyPath localKeyPath : animatedKeyPaths) {
					File frameFile = localKeyPath.toFile(NemoManagers.nemoFileService);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), frameFile.getAbsolutePath());
					animationMsgDrawable.addFrame(drawable, 500);
				}

				animationMsgDrawable.setOneShot(false);
				customStickerImageView.setImageDrawable(animationMsgDrawable);
				animationMsgDrawable.start();
				// After 100 ms the drawable is marked visible with restart set to false, so the
				// animation is not asked to jump back to its first frame.
				customStickerImageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						animationMsgDrawable.setVisible(true, false);			
					}}, 100);
			}
		}
	}

}
