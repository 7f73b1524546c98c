/*
 * One chat group's entry in the compact chat view: it owns the inflated row (icon, title, unread
 * badge) and a ChattingAdapter holding that group's messages. Message, transfer, sticker and voice
 * updates are forwarded straight to the adapter, while title, icon and unread count are set on the
 * row views. The chatGroup field is read by the icon and unread-count code and replaced by
 * updateChatGroup, so later lookups use the newest group.
 */
package com.obtazo.nemo.cubiehead;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingAdapter;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

public class ChattingLiteChatGroupItem {
	private TextView unreadCountTextView;
	private ImageView iconImageView;
	private TextView titleView;
	
	private View rootView;
	private ChatGroup chatGroup;
	private ImageLoader imageLoader;
	private ChattingAdapter chattingAdapter;
	
	public ChattingLiteChatGroupItem(final Context context, final ChatGroup chatGroup, final ImageLoader imageLoader) {
		this.chatGroup = chatGroup;
		this.imageLoader = imageLoader;
		// Inflated without a parent, so the caller must attach getView to a container.
		rootView = LayoutInflater.from(context).inflate(R.layout.view_chatting_lite_chat_group, null);
		
		unreadCountTextView = (TextView)rootView.findViewById(R.id.unread);
		
		titleView = (TextView)rootView.findViewById(R.id.chatGroupTitle);
		titleView.setText(chatGroup.getTitle());
		
		iconImageView = (ImageView)rootView.findViewById(R.id.chatGroupIcon);
		updateIcon();
		
		// The click listener does nothing and the long-click listener returns false, leaving a
		// long press unconsumed.
		chattingAdapter = new ChattingAdapter(context, imageLoader, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
	}

	void addMessage(final DomainMessage message) {
		chattingAdapter.addMessage(message);
	}

	void deleteMessage(final DomainMessage msg) {
		chattingAdapter.deleteMessage(msg);
	}

	ChattingAdapter getAdapter() {
		return chattingAdapter;
	}

	ChatGroup getChatGroup() {
		return chatGroup;
	}

	View getView() {
		return rootView;
	}

	public void insertAllMessages(final List<DomainMessage> messages) {
		chattingAdapter.insertAllMessages(messages);
	}

	/**
	 * Deleting and re-adding places the message where a newly added one would go, rather than
	 * leaving it at its old position.
	 */
	void moveMessage(final DomainMessage messageToRetry) {
		chattingAdapter.deleteMessage(messageToRetry);
		chattingAdapter.addMessage(messageToRetry);
	}

	public void notifyDataSetChanged() {
		chattingAdapter.notifyDataSetChanged();
	}

	void replaceMessage(final DomainMessage existingMessage) {
		chattingAdapter.replaceItem(existingMessage);
	}
	
	public void resetIcon() {
		// Removes the image stored under the key updateIcon loads with; both build it from the
		// group and a 40 by 40 size, so changing one size without the other would remove a
		// different entry.
		imageLoader.remove(ChatGroupIconFactory.create(chatGroup, 40, 40));
		updateIcon();
		chattingAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The listener goes on the whole row view, not only the icon.
	 */
	void setOnIconClickListener(final View.OnClickListener listener) {
		rootView.setOnClickListener(listener);
	}

	public void setSelected(final boolean selected) {
		rootView.setSelected(selected);
	}

	public void transferComplete(final RemoteKeyPath remoteKeyPath) {
		chattingAdapter.transferComplete(remoteKeyPath);
	}

	public void transferFailed(final RemoteKeyPath remoteKeyPath) {
		chattingAdapter.transferFailed(remoteKeyPath);
	}

	public void updateChatGroup(final ChatGroup chatGroup) {
		// Only the title is refreshed here; the icon needs resetIcon.
		this.chatGroup = chatGroup;
		titleView.setText(chatGroup.getTitle());
	}
	
	public void updateChatGroupUnreadCount(final long unreadCount) {
		// Zero hides the badge; any other count, e.g. 7, is shown as the text "7".
		if (unreadCount == 0) {
			unreadCountTextView.setVisibility(View.GONE);
		} else {
			unreadCountTextView.setVisibility(View.VISIBLE);
			unreadCountTextView.setText(unreadCount + "");
		}
	}
	
	public void retrieveAndUpdateChatGroupUnreadCount() {
		// The group lookup runs on a background thread and the badge is set in onPostExecute on
		// the UI thread.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(final Void... params) {
				// Reads the chatGroup field when the task runs, so a group replaced by
				// updateChatGroup before then is the one looked up.
				final ChatGroup foundChatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroup.getTopic());
				return foundChatGroup.getUnreadCount();
			}
			
			@Override
			protected void onPostExecute(final Integer unreadCount) {
				CubieHeadService.debugLogger.debug("updateRemainUnreadCount:" + chatGroup.getTitle() + " " + unreadCount);
				
				// The Integer is unboxed and widened to long for the badge.
				updateChatGroupUnreadCount(unreadCount);
			}
		}.execute();
	}

	private void updateIcon() {
		// The 40 by 40 size must match the one used in resetIcon.
		imageLoader.loadImage(iconImageView, ChatGroupIconFactory.create(chatGroup, 40, 40));
	}

	public void updateStickerPackageTransferComplete(final String packageCode) {
		chattingAdapter.updateStickerPackageTransferComplete(packageCode);
	}

	public void updateStickerPackageTransferFail(final String packageCode) {
		chattingAdapter.updateStickerPackageTransferFail(packageCode);
	}

	public void updateStickerTransferComplete(final String stickerCode) {
		chattingAdapter.updateStickerTransferComplete(stickerCode);
	}

	public void updateStickerTransferFail(final String stickerCode) {
		chattingAdapter.updateStickerTransferFail(stickerCode);
	}

	public void updateTransferProgress(final RemoteKeyPath remoteKeyPath, final int percent) {
		chattingAdapter.updateTransferProgress(remoteKeyPath, percent);
	}

	public void updateVoiceMessage(final VoiceMessage voiceMessage, final boolean playing, final boolean preparing) {
		chattingAdapter.updateVoiceMessage(voiceMessage, playing, preparing);
	}
}
