/*
 * Shows a location message as a big map image, with its address as the caption handled by
 * MessageBigView. update lets the parent set the caption and tags this view with the message for
 * the click handler. It then loads the map from its local file. While that file is absent, it
 * shows a transparent 640 by 480 placeholder and may start a download.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class LocationMessageBigView extends MessageBigView<LocationMessage> {

	public LocationMessageBigView(final Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener, boolean isSentByMe) {
		super(context, imageLoader, onLongClickListener, isSentByMe);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LocationMessage message = (LocationMessage) v.getTag();
				ChattingActivity.dispatchMediaMessageIntent(context, message);
			}
		});
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.item_message_location_big;
	}
	
	@Override
	protected String getText(LocationMessage message) {
		return message.getAddress();
	}
	
	@Override
	public void update(LocationMessage message) {
		super.update(message);
		// The click handler reads this tag, so it must be set on every update.
		setTag(message);
		File mapFile = message.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
		if (Files.exists(mapFile)) {
			imageLoader.loadImage(bigMessageImage, new PaintImage(getContext(), mapFile, 640, 480));
		} else {
			// A received message always triggers the download. For a message sent by this user,
			// nothing is fetched until its upload is complete.
			if (!isSentByMe || message.isUploadComplete()) {
				NemoManagers.chattingManager.downloadWithoutProgress(message, message.getRemoteKeyPathWithS3EndPoint(), message.getLocalKeyPath());
			}
			imageLoader.loadImage(bigMessageImage, new TransparentDrawable(getContext(), 640, 480));
		}
	}
	
	
	
}
