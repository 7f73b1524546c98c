/*
 * Renders a call-log message from another participant as a text bubble with a call icon in front
 * of the text. initBubbleBody inflates the text layout, applies the preferred font size and builds
 * one icon span. updateBubbleBody then uses that text view and span for each bound message, so
 * initBubbleBody must have run first.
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
import com.obtazo.nemo.util.ImageLoader;

public class CallLogMessageOtherView extends AbstractMessageOtherView {
	private TextView contentTextView;
	private ImageSpan iconSpan;

	public CallLogMessageOtherView(final Context context, final ImageLoader imageLoader, boolean isOneToOne) {
		super(context, R.layout.item_message_bubble_other, imageLoader, isOneToOne);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_text, bubbleBodyLayout);
		contentTextView = (TextView) findViewById(R.id.textMessageTextView);
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		// One ImageSpan is created here and reused for every message this view is bound to,
		// instead of being built again on each update.
		iconSpan = new ImageSpan(getContext(), R.drawable.call_log, ImageSpan.ALIGN_BASELINE);
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		CallLogMessage callLogMessage = (CallLogMessage)message;
		// The first character is only a placeholder, because the icon span below draws over it;
		// the space keeps the icon apart from the content.
		String string = "\u2706 " + callLogMessage.getContent(getContext());
		Spannable spannable = new SpannableString(string);
		// The span covers index 0 to 1, only the placeholder character, so the icon replaces that
		// one character and the rest stays as text.
		spannable.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTextView.setText(spannable);
	}
}
