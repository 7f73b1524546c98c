/*
 * Builds the content of a public-channel message bubble: text with emoji spans, an optional
 * clickable app link, and a separator between them. init inflates the content into a supplied root
 * and caches the three views. update then shows or hides each piece per message. Tapping the link
 * opens its URL through LinkSpan, which also reports the click to analytics; init must precede
 * update.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.message.model.PubChannelMessage;

import org.apache.commons.lang3.StringUtils;

public class PubChannelMessageView {

	private final Context context;
	private TextView textView;
	private TextView linkView;
	private View separator;

	public PubChannelMessageView(Context context) {
		this.context = context;
	}

	public void init(int layoutResId, ViewGroup root) {
		// The content is inflated directly into root, so the following lookups search root.
		LayoutInflater.from(context).inflate(R.layout.item_message_pub_channel, root);
		textView = (TextView) root.findViewById(R.id.textView);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		linkView = (TextView) root.findViewById(R.id.linkView);
		linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		separator = root.findViewById(R.id.separator);
	}

	public void update(PubChannelMessage message) {
		// Records which of text and link are shown; the separator needs both.
		boolean[] parts = { false, false };

		if (StringUtils.isBlank(message.getText())) {
			textView.setVisibility(View.GONE);
		} else {
			parts[0] = true;
			textView.setVisibility(View.VISIBLE);
			Spannable spannable = new SpannableString(message.getText());
			// Emoji spans are applied before setText, so the TextView receives already-decorated
			// text.
			EmojiUtil.setEmojiSpan(context, spannable);
			textView.setText(spannable);
		}

		if (message.hasAppLink()) {
			parts[1] = true;
			linkView.setVisibility(View.VISIBLE);
			LinkSpan googlePlayLinkSpan = new LinkSpan(message.getLinkUrl());
			SpannableString spannableString = new SpannableString(message.getLinkText());
			// One span covers the whole label, so every character of the link text is tappable.
			spannableString.setSpan(googlePlayLinkSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			linkView.setText(spannableString);
			// LinkMovementMethod routes touches on the span to LinkSpan.onClick; without it, the
			// span does not respond.
			linkView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			linkView.setVisibility(View.GONE);
		}

		// The separator appears only when both parts show; for example, a text-only message hides
		// it.
		separator.setVisibility(parts[0] && parts[1] ? View.VISIBLE : View.GONE);
	}

	/**
	 * Static, so it holds only the URL and no reference to the enclosing view.
	 */
	static class LinkSpan extends ClickableSpan {
		private final String linkUrl;

		public LinkSpan(String linkUrl) {
			this.linkUrl = linkUrl;
		}

		@Override
		public void onClick(View widget) {
			Intent executeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
			// NEW_TASK allows starting from the widget's context even if it is not an activity;
			// SINGLE_TOP reuses the target if it is already on top.
			executeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			widget.getContext().startActivity(executeIntent);
			// Reported after startActivity, so if that call throws, no click is recorded.
			AnalyticsServices.getInstance().clickOnPubChanneMessage(linkUrl);
		}

	}
}
