/*
 * Base for message views that show a large image with an optional caption. The constructor
 * inflates the subclass layout named by getLayoutResId. It then looks up the image and text views
 * by fixed ids, so every such layout must contain both. Subclasses supply the caption through
 * getText, call super.update to show or hide it, and load their own image into bigMessageImage.
 * clearImage empties that image and cancels its load before reuse.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

import org.apache.commons.lang3.StringUtils;

public abstract class MessageBigView<T extends DomainMessage> extends RelativeLayout {

	protected final ImageLoader imageLoader;
	protected final boolean isSentByMe;
	protected final ImageView bigMessageImage;
	protected final TextView bigMessageText;
	
	public MessageBigView(Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener, boolean isSentByMe) {
		super(context);
		this.imageLoader = imageLoader;
		this.isSentByMe = isSentByMe;
		// getLayoutResId is called from this constructor before subclass fields are initialized,
		// so implementations must not depend on subclass state.
		View v = LayoutInflater.from(getContext()).inflate(getLayoutResId(), this);
		// The long-click listener goes on the inflated root, which is this view itself since
		// inflate attaches into this.
		v.setOnLongClickListener(onLongClickListener);
		bigMessageImage = (ImageView) findViewById(R.id.bigMessageImage);
		bigMessageText = (TextView) findViewById(R.id.bigMessageText);
		// The caption is 4 sp below the font size preference but never below text_size_1. A
		// preference of 18 gives 14 sp unless text_size_1 is larger.
		bigMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(context.getResources().getInteger(R.integer.text_size_1), NemoManagers.pref.getFontSize() - 4));
	}
	
	protected abstract int getLayoutResId();
	
	public void clearImage() {
		bigMessageImage.setImageDrawable(null);
		// Besides clearing the drawable, the loader is told to cancel any pending request for this
		// image view.
		imageLoader.cancel(bigMessageImage);
	}
	
	protected String getText(T message) {
		return null;
	}
	
	public void update(T message) {
		// Blank text, including the null returned by the default getText, hides and empties the
		// caption; any other text is trimmed before it is shown.
		String text = getText(message);
		if (StringUtils.isBlank(text)) {
			bigMessageText.setVisibility(View.GONE);
			bigMessageText.setText("");
		} else {
			bigMessageText.setVisibility(View.VISIBLE);
			bigMessageText.setText(StringUtils.trim(text));
		}
	}

}
