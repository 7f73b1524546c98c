/*
 * Bubble for a secret picture the user sent. At setup it inflates a body layout into the parent
 * and puts a countdown into the sidebar. Each update draws the thumbnail from the temporary local
 * file, or a spinner over a transparent placeholder while that file is missing or unreadable. It
 * then refreshes the transfer progress, the decrypted caption and the time left before expiry.
 * Tapping the thumbnail does nothing.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.RoundedPhotoThumbnail;
import com.obtazo.nemo.widget.TransferProgressBar;

import java.io.File;
import java.security.GeneralSecurityException;

public class SecretPictureMessageSelfView extends AbstractMediaMessageSelfView {

	private ImageView thumbnailImageView;
	private ProgressBar waitingProgress;
	private TransferProgressBar transferProgressBar;
	private final ImageLoader imageLoader;
	private SecretCountDownView secretCountDownView;

	public SecretPictureMessageSelfView(Context context, ImageLoader imageLoader) {
		super(context, true);
		this.imageLoader = imageLoader;
	}

	/**
	 * Returns the decrypted caption. If decryption throws, the error is logged and a localized
	 * error string is shown instead, so the bubble still renders.
	 */
	private String decryptTextSafely(SecretPictureMessage message) {
		String caption = null;
		try {
			caption = message.getDecryptedText();
		} catch (GeneralSecurityException e) {
			CrittercismService.getInstance().logException(e);
			caption = getResources().getString(R.string.error_decrypt_secret_msg);
		}
		return caption;
	}

	@Override
	void initBubbleBody(ViewGroup parent) {
		// Inflating with a null root attaches nothing, so the view is added to the parent by hand
		// on the next line.
		View attachingView = LayoutInflater.from(getContext()).inflate(R.layout.item_secret_picture_message_bubble_self, null);
		parent.addView(attachingView);
		thumbnailImageView = (ImageView) attachingView.findViewById(R.id.thumbnailImageView);
		waitingProgress = (ProgressBar) attachingView.findViewById(R.id.waitingProgress);
		transferProgressBar = (TransferProgressBar) attachingView.findViewById(R.id.transferProgressBar);
	}

	@Override
	protected void initSidebarBubbleBody(RelativeLayout relativeLayout) {
		secretCountDownView = new SecretCountDownView(getContext());
		relativeLayout.addView(secretCountDownView);
		// Puts the countdown at the bottom of the sidebar.
		relativeLayout.setGravity(Gravity.BOTTOM);
	}
	
	/**
	 * Left empty on purpose: clicking the thumbnail of your own secret picture has no effect.
	 */
	@Override
	protected void onThumbnailClicked(Context context, AbstractMediaMessage message, File mediaFile) {
	}

	/**
	 * Returns true only when the file exists and its decoded width and height are both non-zero.
	 * The longer side stays 192 and the shorter side is scaled with integer division. Example:
	 * 400x300 gives 192x144, 300x600 gives 96x192, and a square stays 192x192.
	 */
	private boolean tryRenderThumbnail(File thumbnailFile) {
		boolean success = false;
		if (Files.exists(thumbnailFile)) {
			// scale the longer side to 192 and keep the aspect ratio
			int displayThumbnailHeight = 192;
			int displayThumbnailWidth = 192;
			Dimension origSize = ImageUtils.decodeDimension(thumbnailFile.getAbsolutePath());
			if (origSize.getWidth() != 0 && origSize.getHeight() != 0) {
				if (origSize.getWidth() > origSize.getHeight()) {
					displayThumbnailHeight = origSize.getHeight() * displayThumbnailWidth / origSize.getWidth();
				} else if (origSize.getWidth() < origSize.getHeight()) {
					displayThumbnailWidth = origSize.getWidth() * displayThumbnailHeight / origSize.getHeight();
				}
				// The spinner is hidden only here, on success; otherwise updateThumbnail shows it.
				waitingProgress.setVisibility(View.GONE);
				imageLoader.loadImage(thumbnailImageView,new RoundedPhotoThumbnail(thumbnailFile, displayThumbnailWidth,
						displayThumbnailHeight));
				success = true;
			}
		}

		return success;
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		SecretPictureMessage secretMessage = (SecretPictureMessage) message;
		updateThumbnail(secretMessage);
		transferProgressBar.update(secretMessage);
		updatePictureMsgTextView(decryptTextSafely(secretMessage), true);
		secretCountDownView.update(secretMessage.timeToExpireInMilli());
	}

	/**
	 * If the thumbnail can't be drawn, a 192x192 transparent drawable at screen density keeps the
	 * image area sized while the spinner shows.
	 */
	private void updateThumbnail(SecretPictureMessage secretMessage) {
		File localThumbnailFile = secretMessage.getTemporaryLocalThumbnailKeyPath().toFile(NemoManagers.nemoFileService);
		boolean success = tryRenderThumbnail(localThumbnailFile);
		if (!success) {
			waitingProgress.setVisibility(View.VISIBLE);
			TransparentDrawable transparentDrawable = new TransparentDrawable(context.getResources().getDisplayMetrics().density, 192,
					192);
			imageLoader.loadImage(thumbnailImageView, transparentDrawable);
		}
	}

}
