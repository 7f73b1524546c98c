/*
 * Renders a picture message's thumbnail, optional caption and transfer progress. The constructor
 * inflates the item layout into this RelativeLayout and takes a caption TextView owned by the
 * enclosing bubble. update sizes and loads the thumbnail, sets the caption, and forwards the
 * message to the transfer progress bar. When the thumbnail file is not on disk, it asks
 * chattingManager to download it and shows a same-sized transparent placeholder with a spinner,
 * until a later update finds the file.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.RoundedPhotoThumbnail;
import com.obtazo.nemo.widget.TransferProgressBar;
import com.obtazo.util.StringLean;

import java.io.File;

public class PictureMessageView extends RelativeLayout {

	private final ImageView thumbnailImageView;
	private final Context context;
	private final TextView pictureMsgTextView;
	private final ImageLoader imageLoader;
	private final ProgressBar waitingProgress;
	private final TransferProgressBar transferProgressBar;

	public PictureMessageView(Context context, ImageLoader imageLoader, TextView pictureMsgTextView) {
		super(context);
		this.context = context;
		this.imageLoader = imageLoader;
		this.pictureMsgTextView = pictureMsgTextView;
		// The caption size follows the font-size preference once, at construction.
		pictureMsgTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());

		LayoutInflater.from(getContext()).inflate(R.layout.item_message_picture, this);
		thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
		waitingProgress = (ProgressBar)findViewById(R.id.waitingProgress);
		transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
	}

	public void update(PictureMessage pictureMessage){
		updateThumbnail(pictureMessage);
		transferProgressBar.update(pictureMessage);
	}
	
	private void updateThumbnail(PictureMessage message) {
		// true selects the thumbnail key; the full-size file uses false.
		File thumbFile = message.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService);
		// The default is a 192 by 192 box when no usable dimensions are known; it also stays
		// square when width equals height.
		int w = 192;
		int h = 192;
		// The second dimension pair takes priority and fits the longer side to 192; for example,
		// 400x300 gives w 192 and h 192*300/400 = 144.
		if (message.getThumbnailWidth2() > 0 && message.getThumbnailHeight2() > 0) {
			if(message.getThumbnailWidth2() > message.getThumbnailHeight2()) {
				w = 192;
				// Integer division truncates; for example, 1000x300 gives 192*300/1000 = 57.
				h = 192 * message.getThumbnailHeight2() / message.getThumbnailWidth2();
			}else if (message.getThumbnailWidth2() < message.getThumbnailHeight2()) {
				h = 192;
				w = 192 * message.getThumbnailWidth2() / message.getThumbnailHeight2();
			}
		} else if (message.getThumbnailWidth() > 0 && message.getThumbnailHeight() > 0) {
			if(message.getThumbnailWidth() > message.getThumbnailHeight()) {
				w = 150;
				h = 150 * message.getThumbnailHeight() / message.getThumbnailWidth();
			}else if (message.getThumbnailWidth() < message.getThumbnailHeight()) {
				h = 150;
				w = 150 * message.getThumbnailWidth() / message.getThumbnailHeight();
			}
		}
		
		// A blank caption hides the TextView and clears its text, so a reused view keeps no
		// earlier caption.
		if(!StringLean.isBlank(message.getText())){
			this.pictureMsgTextView.setText(message.getText());
			this.pictureMsgTextView.setVisibility(View.VISIBLE);
		}else{
			this.pictureMsgTextView.setVisibility(View.GONE);
			this.pictureMsgTextView.setText("");
		}
		
		// Both branches load with the same w and h, so the placeholder and the real thumbnail take
		// up the same area.
		if(Files.exists(thumbFile)){
			waitingProgress.setVisibility(View.GONE);
			imageLoader.loadImage(thumbnailImageView, new RoundedPhotoThumbnail(thumbFile, w, h));
		}else{
			// Uses the remote thumbnail path and the local thumbnail key; this method does not
			// wait for the download to finish.
			NemoManagers.chattingManager.downloadWithoutProgress(message, message.getRemoteKeyPathWithS3EndPoint(true), message.getLocalKeyPath(true));
			waitingProgress.setVisibility(View.VISIBLE);
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			imageLoader.loadImage(thumbnailImageView, new TransparentDrawable(displayMetrics.density, w, h));
		}
		
		// The tag exposes the bound message to code holding the thumbnail view.
		thumbnailImageView.setTag(message);
	}
}
