/*
 * Renders a received picture message as a large image bubble. The constructor builds a
 * PictureMessageBigView. initBubbleBody inserts it into the bubble root and wires a click that
 * opens the downloaded full-size file. updateBubbleBody shows or hides a download spinner,
 * refreshes the image and stores the message as the big view's tag, which is how the click handler
 * finds the tapped message. updateBubbleBody uses the progress bar fetched in initBubbleBody, so
 * initBubbleBody must run first.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class PictureMessageOtherBigView extends AbstractMessageOtherView {

	private final PictureMessageBigView messageBigView;
	private ProgressBar progressBar;
	
	public PictureMessageOtherBigView(Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener, boolean isOneToOne) {
		super(context, R.layout.item_message_picture_big_other, imageLoader, isOneToOne);
		
		// One big view per bubble, reused for every message bound to it; onRecycle clears its
		// image instead of replacing it.
		messageBigView = new PictureMessageBigView(context, imageLoader, onLongClickListener, false);
	}

	@Override
	void initBubbleBody(ViewGroup root) {
		progressBar = (ProgressBar) findViewById(R.id.downloadImageProgressBar);
		// Indeterminate, so the spinner only signals that the full-size file is absent, not how
		// much has arrived.
		progressBar.setIndeterminate(true);
		// Index 0 places the image ahead of the root's existing children in layout and drawing
		// order.
		root.addView(messageBigView, 0);
		messageBigView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag stays null until the first updateBubbleBody, so taps before binding do
				// nothing.
				PictureMessage message = (PictureMessage) v.getTag();
				if(message != null){
					LocalKeyPath assetLocalKeyPath = message.getLocalKeyPath(false);
					File mediaFile = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
					// Taps are ignored until the full-size file is on disk.
					if(Files.exists(mediaFile)){
						ChattingActivity.dispatchMediaMessageIntent(context, message, mediaFile);
					}
				}
			}
		});
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		// Clears the bitmap so a reused bubble does not keep the previous message's picture.
		messageBigView.clearImage();
	}

	@Override
	void updateBubbleBody(DomainMessage domainMessage) {
		PictureMessage message = (PictureMessage)domainMessage;
		File file = message.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
		// The spinner is visible exactly while the file is missing; this method starts no download
		// itself.
		if (Files.exists(file)) {
			progressBar.setVisibility(View.GONE);
		}else{
			progressBar.setVisibility(View.VISIBLE);
		}

		messageBigView.update(message);
		messageBigView.setTag(message);

	}

}
