/*
 * Outgoing counterpart of the received voice bubble. It builds a VoiceMessageView when the body is
 * initialized and forwards thumbnail taps and message updates to it, so initBubbleBody has to run
 * first.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.VoiceMessage;

import java.io.File;

public class VoiceMessageSelfView extends AbstractMediaMessageSelfView {

	/**
	 * Package-visible and assigned only in initBubbleBody.
	 */
	VoiceMessageView voiceMessageView;
	
	public VoiceMessageSelfView(Context context) {
		super(context);
	}

	@Override
	void initBubbleBody(ViewGroup bodyContainer) {
		voiceMessageView = new VoiceMessageView(getContext());
		bodyContainer.addView(voiceMessageView);
	}

	@Override
	protected void onThumbnailClicked(Context context, AbstractMediaMessage abstractMediaMessage, File mediaFile) {
		voiceMessageView.onThumbnailClicked(context, mediaFile);
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
		VoiceMessage voiceMessage = (VoiceMessage) message;
		voiceMessageView.update(voiceMessage);
	}

}
