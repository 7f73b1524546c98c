/*
 * Shows a received file message as a plain text bubble holding the original file name.
 * initBubbleBody inflates the shared text layout and applies the font size stored in preferences.
 * updateBubbleBody relies on that text view being set and writes the name for each bound message.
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
import com.obtazo.nemo.util.ImageLoader;

public class FileMessageOtherView extends AbstractMessageOtherView {
	
	private TextView contentTextView;

	public FileMessageOtherView(final Context context, final ImageLoader imageLoader, boolean isOneToOne) {
		super(context, R.layout.item_message_bubble_other, imageLoader, isOneToOne);
	}

	@Override
	void initBubbleBody(final ViewGroup bubbleBodyLayout) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_text, bubbleBodyLayout);
		contentTextView = (TextView) findViewById(R.id.textMessageTextView);
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
	}

	@Override
	void updateBubbleBody(final DomainMessage message) {
		FileMessage fileMessage = (FileMessage)message;
		// Only the original file name is shown, and the message must be a FileMessage or the cast
		// throws.
		contentTextView.setText(fileMessage.getOriginalFileName());
	}
}
