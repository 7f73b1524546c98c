/*
 * Builds the system line for a group rename by filling a localized format string with the renaming
 * member's nickname and the new group name. The bound message must be an UpdateGroupNameMessage.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.UpdateGroupNameMessage;

public class UpdateGroupNameMessageView extends AbstractSystemMessageView {

	public UpdateGroupNameMessageView(Context context) {
		super(context);
	}

	@Override
	public void updateSystemText(TextView systemText, DomainMessage message) {
		UpdateGroupNameMessage updateGroupNameMessage = (UpdateGroupNameMessage) message;
		Context context = getContext();
		String format = context.getText(R.string.msg_update_chat_group_name).toString();
		String key = NemoManagers.friendManager.getNickname(context, message.getSenderId());
		// Arguments fill the format in order, with the nickname first and then the new name.
		String text = String.format(format, key, updateGroupNameMessage.getName());
		systemText.setText(text);
	}

}
