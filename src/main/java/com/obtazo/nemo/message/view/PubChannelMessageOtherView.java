/*
 * Shows a received public-channel message in the other-side bubble by delegating to
 * PubChannelMessageView. initBubbleBody inflates its content into the root, and updateBubbleBody
 * casts and forwards each message, so only PubChannelMessage instances may be bound.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PubChannelMessage;
import com.obtazo.nemo.util.ImageLoader;

public class PubChannelMessageOtherView extends AbstractMessageOtherView {

	private final PubChannelMessageView pubChannelMessageView;
	
	public PubChannelMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
		super(context, R.layout.item_message_open_api_other, imageLoader, isOneToOne);
		// One helper per bubble, reused for every message bound to it.
		pubChannelMessageView = new PubChannelMessageView(context);
	}

	@Override
	void initBubbleBody(ViewGroup root) {
		// init must run before update because it caches the views that update writes to.
		pubChannelMessageView.init(R.layout.item_message_text, root);
	}

	@Override
	void updateBubbleBody(DomainMessage domainMessage) {
		PubChannelMessage message = (PubChannelMessage) domainMessage;
		pubChannelMessageView.update(message);
	}
}
