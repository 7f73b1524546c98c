/*
 * Renders a received message of a type the bubble cannot otherwise show. It fills the incoming
 * bubble with a fixed notice, sized from the user's font preference, and a tap on the notice opens
 * an external download link through an ACTION_VIEW intent. The body is built once in
 * initBubbleBody and updateBubbleBody leaves it unchanged, so every such message looks the same.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.home.CubieDownloadUrl;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

public class UnknownMessageOtherView extends AbstractMessageOtherView {
	public UnknownMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
		super(context, R.layout.item_message_bubble_other, imageLoader, isOneToOne);
	}

	@Override
	void initBubbleBody(ViewGroup bodyContainer) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_unknown, bodyContainer);
		TextView unknowNotifyTextView = (TextView) findViewById(R.id.unknowNotifyTextView);
			// Size is read from preferences when the body is built and applied in scaled pixels.
			unknowNotifyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
			unknowNotifyTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The link comes from the shared UNKNOWN_MESSAGE entry, so the notice points
					// to the same place for every unknown message.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CubieDownloadUrl.UNKNOWN_MESSAGE.getBitlyUrl()));
					context.startActivity(intent);
				}
			});
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
	}
}
