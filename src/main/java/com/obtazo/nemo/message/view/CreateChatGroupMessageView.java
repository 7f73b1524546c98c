/*
 * Shows the system notice that someone created a chat group and, for everyone except the creator,
 * lists the group's members under it. The constructor keeps the image loader, and initMessageBody
 * passes it to the members view once the base body setup is done. updateMessageBody sets the
 * notice text, then compares the sender with the current user's uid from preferences to hide or
 * fill the member list.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.CreateChatGroupMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

public class CreateChatGroupMessageView extends AbstractSystemMessageView {

	private final ImageLoader imageLoader;
	private MembersToAddView membersView;

	public CreateChatGroupMessageView(final Context context, final ImageLoader imageLoader) {
		super(context, R.layout.item_message_system_with_members_to_add);
		this.imageLoader = imageLoader;
	}

	@Override
	public void initMessageBody(final ViewGroup messageBodyLayout) {
		// The base setup runs before the lookup below, which expects membersToAddView to be
		// present in this view's hierarchy.
		super.initMessageBody(messageBodyLayout);
		membersView = (MembersToAddView) findViewById(R.id.membersToAddView);
		membersView.setImageLoader(imageLoader);
	}

	@Override
	void updateMessageBody(final DomainMessage message) {
		// call updateSystemText
		updateSystemText(systemText, message);

		//only show if this is from other, of course
		String myUid = NemoManagers.pref.getUid();
		// The creator sees only the notice: the member list is hidden when the sender's id matches
		// the stored uid.
		if (message.isSender(myUid)){
			membersView.setVisibility(View.GONE);
		}
		else{
			// The cast is reached only on the recipient branch, and the message must be a
			// CreateChatGroupMessage there.
			CreateChatGroupMessage m = (CreateChatGroupMessage) message;
			membersView.setVisibility(View.VISIBLE);

			String chatGroupTopic = m.getChatGroupTopic();

			// The group is looked up by topic on each bind, so the list shows the manager's state
			// at that moment rather than a copy taken when the message arrived.
			membersView.update(NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic));
		}
	}

	@Override
	public void updateSystemText(TextView systemMessageTextView, DomainMessage message) {
		Context context = getContext();
		String msgFormat = context.getText(R.string.msg_create_chat_group).toString();
		String nickname = NemoManagers.friendManager.getNickname(context, message.getSenderId());
		// The localized format receives the sender's nickname, looked up through the friend
		// manager from the sender id.
		systemMessageTextView.setText(String.format(msgFormat, nickname));
		// The create-group icon goes on the left of the text, with 2 dp of padding converted to
		// pixels.
		systemMessageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_create_chat_group, 0, 0, 0);
		systemMessageTextView.setCompoundDrawablePadding(NemoUIs.toPixel(context, 2));
	}

}
