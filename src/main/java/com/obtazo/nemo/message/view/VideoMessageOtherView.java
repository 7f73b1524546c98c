/*
 * Incoming bubble for a video message that hosts a VideoMessageBigView built for received media
 * and forwards each bound message to it. It also drives an indeterminate spinner that stays
 * visible until the video's thumbnail exists on disk. When the row is recycled, it clears the
 * tile's image.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class VideoMessageOtherView extends AbstractMessageOtherView {

	/**
	 * Video tile created in the constructor with isSentByMe false, so it follows the rules for
	 * received media.
	 */
	private final VideoMessageBigView messageBigView;
	private ProgressBar progressBar;

	public VideoMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne, View.OnLongClickListener onLongClickListener) {
		super(context, R.layout.item_message_picture_big_other, imageLoader, isOneToOne);

		messageBigView = new VideoMessageBigView(getContext(), imageLoader, onLongClickListener, false);
	}

	@Override
	void initBubbleBody(ViewGroup bodyContainer) {
		progressBar = (ProgressBar) findViewById(R.id.downloadImageProgressBar);
			progressBar.setIndeterminate(true);
		// Index 0 places the tile before any views the layout already put in the body container.
		bodyContainer.addView(messageBigView, 0);
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		messageBigView.clearImage();
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		VideoMessage videoMessage = (VideoMessage) message;
		// The tag is what the tile's click handler reads to find which message to download,
		// cancel, or open.
		messageBigView.setTag(videoMessage);
		messageBigView.update(videoMessage);
		
		File thumbFile = videoMessage.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService);
		// The spinner hides once the thumbnail file is present, and this check repeats on every
		// rebind.
		if (Files.exists(thumbFile)) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
