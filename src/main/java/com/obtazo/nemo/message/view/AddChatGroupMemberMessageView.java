/*
 * Notice that a member was added to a chat group. It writes "sender added member" text with an
 * icon. Below the text, a members panel is filled or hidden depending on whether the current user
 * was the one added, the one who added, or neither.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.message.model.AddChatGroupMemberMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import org.apache.commons.lang3.StringUtils;

public class AddChatGroupMemberMessageView extends AbstractSystemMessageView {

    private MembersToAddView membersView;
    private final ImageLoader imageLoader;

    public AddChatGroupMemberMessageView(Context context, ImageLoader imageLoader) {
        // Uses the members layout, which must hold both systemMessageTextView and
        // membersToAddView.
        super(context, R.layout.item_message_system_with_members_to_add);
        this.imageLoader = imageLoader;
    }

    @Override
    public void initMessageBody(ViewGroup root) {
        super.initMessageBody(root);
        // Runs after super.initMessageBody, because the panel only exists once that call has
        // inflated the layout.
        this.membersView = (MembersToAddView) this.findViewById(R.id.membersToAddView);
        this.membersView.setImageLoader(imageLoader);
    }

    @Override
    void updateMessageBody(DomainMessage message) {
        // Overrides the base body update so the panel can be refreshed along with the text.
        updateSystemText(systemText, message);
        AddChatGroupMemberMessage addChatGroupMemberMessage = (AddChatGroupMemberMessage) message;

        String memberUid = addChatGroupMemberMessage.getFriendUid();
        // First case: the current user is the one added, so the panel shows the group found by the
        // message's topic.
        if (StringUtils.equals(memberUid, NemoManagers.pref.getUid())) {
            membersView.update(NemoManagers.chatGroupManager.findChatGroupByTopic(addChatGroupMemberMessage.getChatGroupTopic()));
        } else if (message.isSender(NemoManagers.pref.getUid())) {
            // I added this chat group member
            this.membersView.hide();
        } else {
            // someone else added this member
            Account member = NemoManagers.friendManager.findFriendByFriendId(memberUid);
            // Another user added someone. The panel is hidden if that account is unknown or
            // already a friend, and shown in its invited-user form otherwise.
            if (null == member || member.isFriend()) {
                this.membersView.hide();
            } else {
                this.membersView.updateWithInvitedUser(member);
            }
        }
    }

    @Override
    public void updateSystemText(TextView systemMessageTextView, DomainMessage message) {
        AddChatGroupMemberMessage addChatGroupMemberMessage = (AddChatGroupMemberMessage) message;
        FriendManager friendManager = NemoManagers.friendManager;
        Context context = getContext();
        // The string resource takes two arguments: the sender's nickname first, then the added
        // member's nickname.
        String text = String.format(context.getText(R.string.msg_add_chat_group_member).toString(),
                friendManager.getNickname(context, addChatGroupMemberMessage.getSenderId()),
                friendManager.getNickname(context, addChatGroupMemberMessage.getFriendUid()));
        systemMessageTextView.setText(text);
        systemMessageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add_chat_group_member, 0, 0, 0);
        // Padding between the icon and the text, converted by NemoUIs.toPixel.
        systemMessageTextView.setCompoundDrawablePadding(NemoUIs.toPixel(context, 2));
    }
}
