/*
 * Helper, not a View, shared by the sent and received secret text bubbles. init inflates the text
 * layout into the parent and finds the text and countdown views through the host bubble. update
 * decrypts the content into a spannable, adds emoji and nickname highlighting, and shows the
 * countdown only for OPENED messages. init must be called before update or setContentVisibility.
 */
package com.obtazo.nemo.message.view;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.SecretTextMessage;

import java.security.GeneralSecurityException;

public class SecretTextMessageView  {
	private final AbstractMessageView abstractMessageView;
	private TextView contentTextView;
	private SecretCountDownView secretCountDownView;

	public SecretTextMessageView(AbstractMessageView abstractMessageView) {
		this.abstractMessageView = abstractMessageView;
	}

	public void init(int contentLayout, ViewGroup parent) {
		// Inflating with the parent attaches the layout to it. Lookups then go through the host,
		// so timerTextView must be reachable from it and must be a SecretCountDownView.
		LayoutInflater.from(abstractMessageView.getContext()).inflate(contentLayout, parent);
		contentTextView = (TextView) abstractMessageView.findViewById(R.id.textMessageTextView);
		secretCountDownView = (SecretCountDownView) abstractMessageView.findViewById(R.id.timerTextView);
		// The font size preference is read once in sp here, so later changes don't reach bubbles
		// that are already set up.
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
		contentTextView.setTextColor(Color.WHITE);
	}

	public void setContentVisibility(int visibility) {
		contentTextView.setVisibility(visibility);
	}

	public void update(SecretTextMessage secretMessage) {
		Spannable spannable = null;
		try {
			spannable = new SpannableString(secretMessage.getDecryptedContent());
		} catch (GeneralSecurityException e) {
			CrittercismService.getInstance().logException(e);
			spannable = new SpannableString(abstractMessageView.context.getResources().getString(R.string.error_decrypt_secret_msg));
		}
		EmojiUtil.setEmojiSpan(abstractMessageView.getContext(), spannable);
		MessageViews.setNicknameHighlight(spannable, secretMessage.getChatGroupTopic(), NemoManagers.friendManager);
		contentTextView.setText(spannable);
		
		// An unopened message hides the countdown, whatever its expiry time.
		if (secretMessage.isState(ISecret.State.OPENED)) {
			secretCountDownView.update(secretMessage.timeToExpireInMilli());
		} else {
			secretCountDownView.hide();
		}
	}
}
