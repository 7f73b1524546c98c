/*
 * Routes broadcasts to the sticker item fragment. File transfer events either extend the sample
 * animation or reload the thumbnail when their code matches the item on screen. Sticker events
 * refresh the download button. Each branch first checks that the fragment has an item, so events
 * that arrive before the item loads are dropped.
 */
package com.obtazo.nemo.sticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.util.ImageLoader;

import org.apache.commons.lang3.StringUtils;

public class BaseStickerItemReceiver extends BroadcastReceiver {
	protected BaseStickerItemFragment fragment;
	protected ImageLoader imageLoader;
	
	public BaseStickerItemReceiver(
			BaseStickerItemFragment fragment,
			ImageLoader imageLoader) {
		super();
		this.fragment = fragment;
		this.imageLoader = imageLoader;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(intent.getAction())) {
			ExtraFileTransferEvent eventCode = (ExtraFileTransferEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
			String extraFileType = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE");
			
			// A sample frame is added only on COMPLETE and only with a non-blank key path, giving
			// one frame per completed file.
			if (ExtraFileType.STICKER_ITEM_SAMPLE.name().equals(extraFileType)) {
				if (ExtraFileTransferEvent.COMPLETE.equals(eventCode)) {
					String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
					if (fragment.itemDto != null && fragment.itemDto.getCode().equals(code)) {
						String keyPath = intent
								.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_PATH");
						if (!StringUtils.isBlank(keyPath)) {
							fragment.sampleAnimationAddFrame(keyPath);
						}
					}
				}
			} else if (ExtraFileType.STICKER_ITEM_THUMBNAIL.name().equals(
					extraFileType)) {
				if (fragment.itemDto != null
						&& StringUtils.equals(fragment.itemDto.getCode(),
								intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE"))) {
					if (ExtraFileTransferEvent.COMPLETE.equals(eventCode)) {
                        // A new request replaces the fragment's cached thumbnail request, so the
                        // loader fetches the file whose transfer just completed.
                        fragment.loadableImage = new StickerItemThumbnail(fragment.itemDto, 
                        		fragment.stickerItemThumbnail.getLayoutParams().width, 
                        		fragment.stickerItemThumbnail.getLayoutParams().height);
						imageLoader.loadImage(fragment.stickerItemThumbnail, fragment.loadableImage);
					}
				}
			}
		} else if ("com.obtazo.nemo.sticker.StickerEvent".equals(intent.getAction())) {
			if (fragment.itemDto != null) {
				if (StringUtils.equals(fragment.itemDto.getCode(), intent.getStringExtra("com.obtazo.nemo.sticker.KEY_PACKAGE"))) {
					StickerEvent eventCode = (StickerEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
					// Only downloading-state changes for this package reach updateView; other
					// sticker events are ignored.
					if (StickerEvent.PACKAGE_DOWNLOADING_STATE_CHANGED.equals(eventCode)) {
						fragment.updateView();
					}
				}
			}
		}
	}
}
