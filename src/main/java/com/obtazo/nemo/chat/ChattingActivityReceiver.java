/*
 * Routes chat-related broadcasts to a ChattingActivity while that screen is active. A single inner
 * BroadcastReceiver is created and registered on demand, with a filter covering message, chat
 * group, media transfer, friend, voice, extra file, URL file, media mount and status actions. Each
 * incoming intent is offered first to the activity's ready check, then matched branch by branch
 * against its action and decoded from serializable extras into an event enum plus payload.
 * processEvent runs the same dispatch directly, but only between registerActiveReceiver and
 * unregisterActiveAction.
 */
package com.obtazo.nemo.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.model.MediaMessageTransferEvent;
import com.obtazo.nemo.chat.model.MessageEvent;
import com.obtazo.nemo.chat.model.StatusEvent;
import com.obtazo.nemo.chat.model.VoiceMessageEvent;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.group.model.ChatGroupEvent;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.storage.MediaMountEvent;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.urlimage.UrlFileTransferEvent;
import com.obtazo.nemo.util.urlimage.UrlFileType;

public class ChattingActivityReceiver {
	private static final Logger debugLogger = Logger.getInstance(ChattingActivityReceiver.class);
	private final ChattingActivity chattingActivity;
	/**
	 * Non-null exactly while registered through this class, which makes registering twice a no-op
	 * and lets processEvent know whether to dispatch.
	 */
	private ActiveReceiver activeReceiver;

	public ChattingActivityReceiver(ChattingActivity chattingActivity) {
		this.chattingActivity = chattingActivity;
	}

	/**
	 * Intents passed in here get the same handling as broadcasts; with no registered receiver they
	 * are dropped silently.
	 */
	public void processEvent(Context context, Intent intent) {
		if (activeReceiver != null) {
			activeReceiver.onReceive(context, intent);
		}
	}

	public void registerActiveReceiver(Context context) {
		if (activeReceiver == null) {
			activeReceiver = new ActiveReceiver(chattingActivity);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
			intentFilter.addAction("com.obtazo.nemo.group.model.CHAT_GROUP_EVENT");
			intentFilter.addAction("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT");
			intentFilter.addAction("com.obtazo.nemo.friend.model.FRIEND_EVENT");
			intentFilter.addAction("com.obtazo.nemo.chat.model.VOICE_MESSAGE_EVENT");
			intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
			intentFilter.addAction("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
			intentFilter.addAction("com.obtazo.nemo.storage.MediaMountEvent");
			intentFilter.addAction("com.obtazo.nemo.chat.model.STATUS_EVENT");
			// RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out of
			// this receiver; older platforms only take the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(activeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(activeReceiver, intentFilter);
			}
		}
	}

	/**
	 * The null check avoids a second unregisterReceiver call, which Android rejects with an
	 * IllegalArgumentException for a receiver it doesn't hold.
	 */
	public void unregisterActiveAction(Context context) {
		if (activeReceiver != null) {
			context.unregisterReceiver(activeReceiver);
			// Cleared so a later register call builds and registers a fresh receiver.
			activeReceiver = null;
		}
	}

	private static class ActiveReceiver extends BroadcastReceiver {
		private final ChattingActivity chattingActivity;

		public ActiveReceiver(ChattingActivity chattingActivity) {
			this.chattingActivity = chattingActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the activity reports it took the intent (returns true), none of the branches
			// below run for it.
			if (chattingActivity.enqueueIfNotReady(intent)) {
				return;
			}

			if ("com.obtazo.nemo.chat.model.MESSAGE_EVENT".equals(intent.getAction())) {
				MessageEvent event = (MessageEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				// DELETE and SECRET_UPDATE act without a message lookup; all other message events
				// need the message found by id in the chatting manager.
				if (MessageEvent.DELETE == event) {
					DomainMessage message = (DomainMessage) intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE");
					chattingActivity.deleteMessage(message);
				} else if (MessageEvent.SECRET_UPDATE == event) {
					chattingActivity.scheduleSecretMessageTimer();
				} else {
					String messageId = intent.getStringExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID");
					DomainMessage theMessage = NemoManagers.chattingManager.findMessage(messageId);
					// A message id the manager can't resolve makes the event do nothing.
					if (theMessage == null) {
						// ignore for the operations
					} else if (chattingActivity.isSameChatGroup(theMessage.getChatGroupTopic()) == false) {
						// For a message in another chat group, only an ADD that doesn't come from
						// a sub-account raises the unread count: ADD with the flag false adds one,
						// while UPDATE, RESEND or a sub-account ADD change nothing.
						boolean fromSubAccount = intent.getBooleanExtra("com.obtazo.nemo.chat.model.KEY_FROM_SUB_ACCOUNT", false);
						if (MessageEvent.ADD.equals(event) && fromSubAccount == false) {
							chattingActivity.increaseRemainUnreadCount();
						}
					} else {
						// Event values without a case here fall out of the switch with no effect.
						switch (event) {
						case ADD:
							DomainMessage addedMessage = (DomainMessage) intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE");
							// Falls back to the manager's copy when the intent carries no
							// serialized message.
							if (addedMessage == null) {
								addedMessage = theMessage;
							}
							chattingActivity.addMessage(addedMessage);
							break;
						case UPDATE:
							chattingActivity.updateMessage(theMessage);
							break;
						case RESEND:
							chattingActivity.moveMessage(theMessage);
						}
					}
				}
			} else if (ChatGroupEvent.canHandle(intent)) {
				ChatGroupEvent event = (ChatGroupEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				switch (event) {
				case HISTORY_CLEAR:
					chattingActivity.clearHistory();
					break;
				case HISTORY_ICON_CHANGE:
					UpdateGroupIconMessage updateGroupIconMessage = ChatGroupEvent.getUpdateIconMessage(intent);
					chattingActivity.updateHistoryIcon(updateGroupIconMessage);
					break;
				case READ_COUNT_CHANGE:
					chattingActivity.updateRemainUnreadCount();
					break;
				case REMOVED_BY_OWNER:
					// Being removed by the owner closes the chat screen.
					chattingActivity.finish();
				}
			} else if ("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT".equals(intent.getAction())) {
				RemoteKeyPath remoteKeyPath = (RemoteKeyPath) intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_REMOTE_KEYPATH");
				MediaMessageTransferEvent event = (MediaMessageTransferEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				// Transfers are keyed by remote key path, so the activity must find the matching
				// message from that path.
				switch (event) {
				case COMPLETE:
					chattingActivity.transferComplete(remoteKeyPath);
					break;
				case FAIL:
					chattingActivity.transferFailed(remoteKeyPath);
					break;
				case PROGRESS:
					// A missing progress extra reads as 0.
					int progress = intent.getIntExtra("com.obtazo.nemo.chat.model.KEY_PROGRESS", 0);
					chattingActivity.updateTransferProgress(remoteKeyPath, progress);
					break;
				}
			} else if ("com.obtazo.nemo.friend.model.FRIEND_EVENT".equals(intent.getAction())) {
				FriendEvent event = (FriendEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				String uid = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
				// Events about a uid that is neither a robot account nor a member of this chat are
				// ignored; a robot uid passes even when it isn't a member.
				if (Account.isRobot(uid) == false && chattingActivity.isMember(uid) == false) {
					return;
				}
				// Both handled friend events refresh the list; an icon update first reloads that
				// user's icon.
				if (FriendEvent.ACCOUNT_ICON_UPDATE == event) {
					chattingActivity.updateUserIcon(uid);
					chattingActivity.notifyDataSetChanged();
				} else if (FriendEvent.UPDATE == event) {
					chattingActivity.notifyDataSetChanged();
				}

			} else if ("com.obtazo.nemo.chat.model.VOICE_MESSAGE_EVENT".equals(intent.getAction())) {
				VoiceMessageEvent event = (VoiceMessageEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				if (VoiceMessageEvent.PLAY == event) {
					String messageId = intent.getStringExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID");
					chattingActivity.playVoiceMessage(messageId);
				}
			} else if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(intent.getAction())) {
				ExtraFileTransferEvent event = (ExtraFileTransferEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				String extraFileType = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				// The emoji widget sees every extra file event before the type check; the cast
				// expects the widget manager to hold an EmojiWidget under EMOJI.
				EmojiWidget emojiWidget = (EmojiWidget) this.chattingActivity.getWidgetManager().get(ChattingWidget.Widget.EMOJI);
				emojiWidget.handleExtraFileTransferEvent(intent);
				// The type extra is compared case-insensitively with enum names, so a type
				// matching none of the three reaches only the emoji widget.
				if (ExtraFileType.STICKER_PACKAGE.name().equalsIgnoreCase(extraFileType)) {
					chattingActivity.handlerStickerPackageTransferEvent(intent, event);
				} else if (ExtraFileType.STICKER.name().equalsIgnoreCase(extraFileType)) {
					chattingActivity.handlerStickerTransferEvent(intent, event);
				} else if (ExtraFileType.CUSTOM_STICKER_THUMBNAIL.name().equalsIgnoreCase(extraFileType)) {
					chattingActivity.handlerCustomStickerThumbnailReadyEvent(intent, event);
				}
			} else if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.YOUTUBE_THUMBNAIL,
					UrlFileType.OPEN_API_APP_MSG_IMAGE, UrlFileType.OPEN_API_APP_MSG_BUTTON)) {
				UrlFileTransferEvent event = (UrlFileTransferEvent) intent
						.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				chattingActivity.notifyDataSetChanged();
			} else if ("com.obtazo.nemo.storage.MediaMountEvent".equals(intent.getAction())) {
				MediaMountEvent event = (MediaMountEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				// The mount event value is logged but not used; the activity refreshes its
				// mount-state text either way.
				chattingActivity.updateMediaMountStateTextView();
			} else if ("com.obtazo.nemo.chat.model.STATUS_EVENT".equals(intent.getAction())) {
				StatusEvent event = (StatusEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				debugLogger.debug(event.getClass().getSimpleName() + "." + event.toString());
				// The status payload is handed on as decoded, without checks here.
				ReceivedStatus status = (ReceivedStatus) intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_STATUS");
				chattingActivity.onReceivedStatus(status);
			}
		}
	}
}
