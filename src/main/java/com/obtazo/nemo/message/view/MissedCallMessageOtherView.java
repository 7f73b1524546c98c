/*
 * Bubble for a missed-call message from another user. initBubbleBody inflates the missed-call
 * layout into the bubble and sizes its text to the font preference. It also prepares a dial button
 * and a missed-call icon span, each once. updateBubbleBody prefixes the message text with one
 * placeholder character, covers it with the icon span, and tags the dial button with the message.
 * The button's click handler then dispatches that message through ChattingActivity.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.MissedCallMessage;
import com.obtazo.nemo.util.ImageLoader;

public class MissedCallMessageOtherView extends AbstractMessageOtherView {

	private ImageSpan iconSpan;
	private View dialBtn;
	private TextView contentTextView;

	public MissedCallMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
		super(context, R.layout.item_message_bubble_other, imageLoader, isOneToOne);
	}

	@Override
	void initBubbleBody(ViewGroup bubbleBodyFiller) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_missed_call_other, bubbleBodyFiller);
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		dialBtn = findViewById(R.id.dialBtn);
		dialBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the message from the button tag, so a click dispatches whatever
				// updateBubbleBody set last.
				DomainMessage message = (DomainMessage) dialBtn.getTag();
				ChattingActivity.dispatchMediaMessageIntent(context, message);
			}
		});
		// One span is built per view and reused on every update, aligned to the text baseline.
		iconSpan = new ImageSpan(getContext(), R.drawable.missed_call, ImageSpan.ALIGN_BASELINE);
	}

	@Override
	void updateBubbleBody(DomainMessage msg) {
		MissedCallMessage message = (MissedCallMessage) msg;
		// The leading character and a space give the span a one-character range, 0 to 1, to draw
		// the icon over; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over text inserted at its
		// edges.
		SpannableString content = new SpannableString("\u2706 " + message.getContent(getContext()));
		content.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTextView.setText(content);
		dialBtn.setTag(msg);
	}

}
