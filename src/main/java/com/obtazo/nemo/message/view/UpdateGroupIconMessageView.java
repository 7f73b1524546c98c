/*
 * Renders the system line announcing that a group member changed the group icon, with that
 * member's nickname in the text and a preview of the new icon. initMessageBody must run before
 * updateMessageBody because it looks up the text and image views that the update fills. The update
 * expects the bound message to be an UpdateGroupIconMessage.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.group.UpdateGroupIcon;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.util.ImageLoader;

public class UpdateGroupIconMessageView extends AbstractMessageView {

	private final ImageLoader imageLoader;
	private ImageView iconImageView;

	private TextView systemText;

	public UpdateGroupIconMessageView(Context context, ImageLoader imageLoader) {
		super(context);
		this.imageLoader = imageLoader;
	}

	@Override
	public void initMessageBody(ViewGroup bodyContainer) {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_update_chat_group_icon, bodyContainer);
		systemText = (TextView) findViewById(R.id.systemMessageTextView);
			// System text is drawn two sp smaller than the user's chosen message font size, so a
			// setting of 16 gives 14 sp.
			systemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 2);
		iconImageView = (ImageView) findViewById(R.id.chatGroupIcon);
	}

	public void showChatGroupIcon(UpdateGroupIconMessage updateGroupIconMessage) {
		// With no icon file name there is nothing to load, so the image view is removed from
		// layout rather than left showing a previous message's icon.
		if (updateGroupIconMessage.getIconFileName() != null) {
			imageLoader.loadImage(iconImageView, new UpdateGroupIcon(updateGroupIconMessage));
			iconImageView.setVisibility(VISIBLE);
		} else {
			iconImageView.setVisibility(GONE);
		}
	}

	@Override
	void updateMessageBody(DomainMessage message) {
		Context context = getContext();
		String key = NemoManagers.friendManager.getNickname(context, message.getSenderId());
		String text = context.getString(R.string.msg_update_chat_group_icon, key);
		systemText.setText(text);
		
		// The cast throws ClassCastException if a different message type is bound to this view.
		showChatGroupIcon((UpdateGroupIconMessage) message);
	}

}
