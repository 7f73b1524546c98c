/*
 * Formats the system line shown when a chat group member is removed. updateSystemText reads the
 * remover and removed-member ids from the message, resolves both to nicknames through
 * friendManager, and fills them into the localized template.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.RemoveChatGroupMemberMessage;

public class RemoveChatGroupMemberMessageView extends AbstractSystemMessageView {

	public RemoveChatGroupMemberMessageView(Context context) {
		super(context);
	}

	@Override
	public void updateSystemText(TextView systemMessageTextView, DomainMessage message) {
		Context context = getContext();
		RemoveChatGroupMemberMessage removeMessage = (RemoveChatGroupMemberMessage) message;
		// The getter name differs from the local variable name, but it returns the id of the
		// member who did the removing.
		String removeUid = removeMessage.getRemoverUid();
		String toBeRemovedUid = removeMessage.getToBeRemovedUid();

		String text = context.getString(R.string.msg_remove_chat_group_member);
		String removerName = NemoManagers.friendManager.getNickname(context, removeUid);
		String toBeRemovedName = NemoManagers.friendManager.getNickname(context, toBeRemovedUid);

		// With plain %s specifiers, the remover fills the first slot and the removed member the
		// second.
		systemMessageTextView.setText(String.format(text, removerName, toBeRemovedName));
	}

}
