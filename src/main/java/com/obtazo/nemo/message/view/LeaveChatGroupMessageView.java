/*
 * Shows the system notice that a member left a chat group, as a localized format filled with the
 * sender's nickname. Unlike the create-group notice, it sets no icon and shows no member list, and
 * it uses the base constructor that takes only a context.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;

public class LeaveChatGroupMessageView extends AbstractSystemMessageView {

	public LeaveChatGroupMessageView(final Context context) {
		super(context);
	}

	@Override
	public void updateSystemText(TextView systemMessageTextView,
			DomainMessage message) {
		Context context = getContext();
		String msgFormat = context.getText(R.string.msg_leave_chat_group).toString();
		String nickname = NemoManagers.friendManager.getNickname(context, message.getSenderId());
		// The sender id is resolved to a nickname through the friend manager and passed as the
		// format's argument.
		systemMessageTextView.setText(String.format(msgFormat, nickname));
		
	}

}
