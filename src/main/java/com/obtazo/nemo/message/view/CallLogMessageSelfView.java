/*
 * Renders a call-log message sent by the current user as a text bubble with a leading call icon,
 * built the same way as for received messages. initBubbleBody creates the text view and a reusable
 * icon span, and updateBubbleBody fills them for each message, so it must run after
 * initBubbleBody. Call logs never offer resend.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.CallLogMessage;
import com.obtazo.nemo.message.model.DomainMessage;

public class CallLogMessageSelfView extends AbstractMessageSelfView {
	private TextView contentTextView;
	private ImageSpan iconSpan;

	public CallLogMessageSelfView(final Context context) {
		super(context, R.layout.item_message_bubble_self);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_text, bubbleBodyLayout);
		contentTextView = (TextView) findViewById(R.id.textMessageTextView);
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		iconSpan = new ImageSpan(getContext(), R.drawable.call_log, ImageSpan.ALIGN_BASELINE);
	}

	@Override
	boolean isResendButtonVisible(final DomainMessage message) {
		// The resend button is hidden for every call-log message whatever its state, which is why
		// onClickResend below is left empty.
		return false;
	}

	@Override
	void onClickResend(final String id) {
		// empty implementation
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		CallLogMessage callLogMessage = (CallLogMessage)message;
		String string = "\u2706 " + callLogMessage.getContent(getContext());
		Spannable spannable = new SpannableString(string);
		// Only the placeholder character at index 0 is covered, so the icon draws in its place and
		// the content after the space is unchanged.
		spannable.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTextView.setText(spannable);
	}
}
