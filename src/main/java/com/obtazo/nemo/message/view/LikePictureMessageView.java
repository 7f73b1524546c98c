/*
 * Shows a liked picture inside a chat message. The constructor inflates the layout into this view,
 * picks a mask drawable by sender side, and attaches click and long-click handlers once. update
 * tags this view with the message and asks the shared ImageLoader to fill the inner image. The
 * click handler reads that tag back, so it dispatches the message most recently passed to update.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.LikePictureLoadableImage;

public class LikePictureMessageView extends LinearLayout {

	private final ImageLoader imageLoader;
	private final ImageView likedImageView;
	
	public LikePictureMessageView(final Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener, boolean isSendByMe) {
		super(context);
		this.imageLoader = imageLoader;
        
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_message_like_picture, this);
        ImageView mask = (ImageView) v.findViewById(R.id.likePictureMask);
        if (isSendByMe) {
        	mask.setImageResource(R.drawable.like_mask_self);	
        } else {
        	mask.setImageResource(R.drawable.like_mask_other);
        }
        likedImageView = (ImageView) v.findViewById(R.id.likePictureImageView);
        setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// v is this view itself, because the listener is set on this, so the tag holds the
				// message from the last update call.
				LikePictureMessage message = (LikePictureMessage) v.getTag();
				ChattingActivity.dispatchMediaMessageIntent(context, message);
			}
		});
        setOnLongClickListener(onLongClickListener);
	}

	/**
	 * Removes only the drawable; the message tag set by update stays in place.
	 */
	public void clearImage() {
		likedImageView.setImageDrawable(null);
	}
	
	public void update(LikePictureMessage message) {
		setTag(message);
		imageLoader.loadImage(likedImageView, new LikePictureLoadableImage(message, 68));
	}
}
