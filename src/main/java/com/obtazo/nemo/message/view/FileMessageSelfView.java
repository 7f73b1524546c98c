/*
 * Shows a file message sent by the current user as a text bubble holding the original file name.
 * Text setup happens once in initBubbleBody, using the font size from preferences, and
 * updateBubbleBody relies on it for each message. File messages in this view never offer resend.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.FileMessage;

public class FileMessageSelfView extends AbstractMessageSelfView {
	
	private TextView contentTextView;

	public FileMessageSelfView(final Context context) {
		super(context, R.layout.item_message_bubble_self);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_text, bubbleBodyLayout);
		contentTextView = (TextView) findViewById(R.id.textMessageTextView);
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
	}

	@Override
	boolean isResendButtonVisible(final DomainMessage message) {
		// The resend button is hidden for every file message regardless of its state, so
		// onClickResend below is left empty.
		return false;
	}

	@Override
	void onClickResend(final String id) {
		// empty implementation
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		FileMessage fileMessage = (FileMessage)message;
		// The message must be a FileMessage; the bubble shows only its original file name.
		contentTextView.setText(fileMessage.getOriginalFileName());
	}
}
