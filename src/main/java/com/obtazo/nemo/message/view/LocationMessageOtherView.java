/*
 * Bubble for a location message from another user. It places a LocationMessageBigView, marked as
 * not sent by me, into the bubble body. It shows an indeterminate progress bar while the map file
 * is not yet on disk. progressBar is assigned only in initBubbleBody, which updateBubbleBody
 * relies on. onRecycle clears the map image before the bubble is reused.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class LocationMessageOtherView extends AbstractMessageOtherView {

	private final LocationMessageBigView messageBigView;
	private ProgressBar progressBar;

	public LocationMessageOtherView(Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener, boolean isOneToOne) {
		super(context, R.layout.item_message_picture_big_other, imageLoader, isOneToOne);
		messageBigView = new LocationMessageBigView(context, imageLoader, onLongClickListener, false);
	}

	@Override
	void initBubbleBody(ViewGroup bubbleBodyFiller) {
		progressBar = (ProgressBar) findViewById(R.id.downloadImageProgressBar);
		progressBar.setIndeterminate(true);
		// Index 0 puts the map ahead of any child already in the filler.
		bubbleBodyFiller.addView(messageBigView, 0);
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		messageBigView.clearImage();
	}

	@Override
    void updateBubbleBody(DomainMessage msg) {
		LocationMessage locationMsg = (LocationMessage) msg;
		
		// Repeats the file check in LocationMessageBigView.update, so the bar is hidden exactly
		// when the big view loads the real map instead of the placeholder.
		File mapFile = locationMsg.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
		if (Files.exists(mapFile)) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE); 
		}
		messageBigView.update(locationMsg);
    }
}
