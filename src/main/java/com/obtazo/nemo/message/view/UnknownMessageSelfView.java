/*
 * Shows the sender's own copy of a message type the app cannot display, as a fixed notice in the
 * outgoing bubble that opens a download link through an ACTION_VIEW intent when tapped. The body
 * ignores message content, the resend button is always hidden, and the resend handler does
 * nothing.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.client.home.CubieDownloadUrl;
import com.obtazo.nemo.message.model.DomainMessage;

public class UnknownMessageSelfView extends AbstractMessageSelfView {
	public UnknownMessageSelfView(Context context) {
		super(context, R.layout.item_message_bubble_self);
	}

	@Override
	void initBubbleBody(ViewGroup bodyContainer) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_unknown, bodyContainer);
		// Unlike the incoming variant, this notice keeps the layout's text size instead of the
		// font preference.
		TextView unknowNotifyTextView = (TextView) findViewById(R.id.unknowNotifyTextView);
			unknowNotifyTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CubieDownloadUrl.UNKNOWN_MESSAGE.getBitlyUrl()));
					context.startActivity(intent);
				}
			});
	}

	@Override
	void updateBubbleBody(DomainMessage message) {
	}

	@Override
	boolean isResendButtonVisible(DomainMessage domainMessage) {
		return false;
	}

	@Override
	void onClickResend(String messageId) {
		//Nothing to do here.
	}

}
