/*
 * Connects app broadcasts to a ChattingLite through two receivers: one for voice playback and
 * connection state, registered by registerForegroundOnlyAction, and one for message, chat group,
 * transfer, status, system-dialog and thumbnail events, registered by registerFulltimeAction. Each
 * receiver field is null while unregistered, so repeated register or unregister calls do nothing
 * extra. Each onReceive checks the intent action, reads its serialized extras and calls the
 * matching ChattingLite method.
 */
package com.obtazo.nemo.cubiehead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.android.service.KeepConnectionAndroidService;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.model.MediaMessageTransferEvent;
import com.obtazo.nemo.chat.model.MessageEvent;
import com.obtazo.nemo.chat.model.VoiceMessageEvent;
import com.obtazo.nemo.group.model.ChatGroupEvent;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.urlimage.UrlFileType;

public class ChattingLiteReceiver {
	private final ChattingLite chattingLite;
	private ForegroundReceiver foregroundReceiver;
	private FulltimeReceiver fulltimeReceiver;

	public ChattingLiteReceiver(final ChattingLite chattingLite) {
		this.chattingLite = chattingLite;
	}

	public void registerForegroundOnlyAction(final Context context) {
		if (foregroundReceiver == null) {
			foregroundReceiver = new ForegroundReceiver(chattingLite);
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obtazo.nemo.chat.model.VOICE_MESSAGE_EVENT");
			intentFilter.addAction("com.obtazo.nemo.android.service.CONNECTION_EVENT");
			
			registerAppReceiver(context, foregroundReceiver, intentFilter);
		}
	}

	public void registerFulltimeAction(final Context context) {
		if (fulltimeReceiver == null) {
			fulltimeReceiver = new FulltimeReceiver(chattingLite);
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obtazo.nemo.chat.model.MESSAGE_EVENT");
			intentFilter.addAction("com.obtazo.nemo.group.model.CHAT_GROUP_EVENT");
			intentFilter.addAction("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT");
			intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
			intentFilter.addAction("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
			// A system broadcast, unlike the app-defined actions around it; FulltimeReceiver hides
			// the compact chat view when it arrives.
			intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			intentFilter.addAction("com.obtazo.nemo.chat.model.STATUS_EVENT");
			
			registerAppReceiver(context, fulltimeReceiver, intentFilter);
		}
	}

	private static void registerAppReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter intentFilter) {
		// Context.RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the two-argument
		// form, which takes no export flag.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	public void unregisterForegroundOnlyAction(final Context context) {
		if (foregroundReceiver != null) {
			// unregisterReceiver must get the same Context the receiver was registered on; Android
			// throws IllegalArgumentException for a receiver it does not know.
			context.unregisterReceiver(foregroundReceiver);
			// Clearing the field lets a later register call create and register a new receiver.
			foregroundReceiver = null;
		}
	}

	public void unregisterFulltimeAction(final Context context) {
		if (fulltimeReceiver != null) {
			context.unregisterReceiver(fulltimeReceiver);
			fulltimeReceiver = null;
		}
	}
	

	/**
	 * Static nested classes keep no reference to the outer object; each receiver holds only the
	 * ChattingLite it calls.
	 */
	private static class ForegroundReceiver extends BroadcastReceiver {
		final ChattingLite chattingLite;

		public ForegroundReceiver(final ChattingLite chattingLite) {
			this.chattingLite = chattingLite;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("com.obtazo.nemo.chat.model.VOICE_MESSAGE_EVENT".equals(intent.getAction())) {
				final VoiceMessageEvent event = (VoiceMessageEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				// Only PLAY is acted on; other voice events and a missing event code are ignored.
				if (VoiceMessageEvent.PLAY == event) {
					final String messageId = intent.getStringExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID");
					chattingLite.playVoiceMessage(messageId);
				}
			} else if ("com.obtazo.nemo.android.service.CONNECTION_EVENT".equals(intent.getAction())) {
				final KeepConnectionAndroidService.ConnectionState connectState = (KeepConnectionAndroidService.ConnectionState)intent.getSerializableExtra("com.obtazo.nemo.android.service.KEY_CONNECT_STATE");
				// The state is passed on as read, and is null if the extra is absent.
				chattingLite.updateConnectionState(connectState);
			}
		}
	}

	private static class FulltimeReceiver extends BroadcastReceiver {
		final ChattingLite chattingLite;

		public FulltimeReceiver(final ChattingLite chattingLite) {
			this.chattingLite = chattingLite;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Checked first; the action branches below are tried in order and at most one runs.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
				CubieHeadService.debugLogger.debug("onReceive:MessageEvent." + intent.getAction());
				
				CubieHeadService.hideChattingLite(context);

			} else if ("com.obtazo.nemo.chat.model.MESSAGE_EVENT".equals(intent.getAction())) {
				// The event code uses the same extra key for every action; its enum class depends
				// on the action.
				final MessageEvent event = (MessageEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				CubieHeadService.debugLogger.debug("onReceive:MessageEvent." + event);
				
				if (MessageEvent.DELETE == event) {
					// DELETE takes the message from the intent itself instead of looking it up by
					// id as the other events do.
					final DomainMessage message = (DomainMessage)intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE");
					chattingLite.deleteMessage(message);
					
				} else if (MessageEvent.SECRET_UPDATE == event) {
					// SECRET_UPDATE carries no message; it only reschedules the secret message
					// timer.
					chattingLite.scheduleSecretMessageTimer();
					
				} else {
					final String messageId = intent.getStringExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID");
					// If no stored message has that id, the event is dropped for ADD, UPDATE and
					// RESEND alike.
					final DomainMessage existingMessage = NemoManagers.chattingManager.findMessage(messageId);
					if (existingMessage != null) {
						// Events other than ADD, UPDATE and RESEND reach the default case and are
						// ignored.
						switch (event) {
						case ADD:
							final DomainMessage messageArg = (DomainMessage)intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE");
							// Prefers the message carried in the intent and falls back to the
							// stored copy.
							chattingLite.addMessage(messageArg != null ? messageArg : existingMessage);
							break;
							
						case UPDATE:
							chattingLite.updateMessage(existingMessage);
							break;
							
						case RESEND:
							// A resent message is moved rather than updated in place.
							chattingLite.moveMessage(existingMessage);
							break;
						default:
							break;
						}
					}
				}
			} else if ("com.obtazo.nemo.group.model.CHAT_GROUP_EVENT".equals(intent.getAction())) {
				final String chatGroupTopic = intent.getStringExtra("com.obtazo.nemo.group.model.KEY_CHAT_GROUP_TOPIC");
				final ChatGroupEvent event = (ChatGroupEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				CubieHeadService.debugLogger.debug("onReceive:ChatGroupEvent." + event);
				
				switch (event) {
				case TITLE_CHANGE:
					chattingLite.resetChatGroupTitle(chatGroupTopic);
					break;
				case ICON_CHANGE:
					chattingLite.resetChatGroupIcon(chatGroupTopic);
					break;
				// Clearing history and deleting the group both remove the group from the compact
				// view.
				case HISTORY_CLEAR:
				case DELETE:
					chattingLite.deleteChatGroup(chatGroupTopic);
					break;
				case READ_COUNT_CHANGE:
					chattingLite.reloadUnreadCount(chatGroupTopic);
					break;
				default:
					break;
				}
			} else if ("com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT".equals(intent.getAction())) {
				final RemoteKeyPath remoteKeyPath = (RemoteKeyPath)intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_REMOTE_KEYPATH");
				final MediaMessageTransferEvent event = (MediaMessageTransferEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");

				switch (event) {
				case PROGRESS:
					// A missing progress extra counts as 0 percent.
					final int percent = intent.getIntExtra("com.obtazo.nemo.chat.model.KEY_PROGRESS", 0);
					chattingLite.updateTransferProgress(remoteKeyPath, percent);
					break;
					
				case COMPLETE:
					chattingLite.updateTransferAsComplete(remoteKeyPath);
					break;
					
				case FAIL:
					// A failed transfer is reported as pending, not as a distinct failed state.
					chattingLite.updateTransferAsPending(remoteKeyPath);
					break;
				default:
					break;
				}
			} else if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(intent.getAction())) {
				final ExtraFileTransferEvent event = (ExtraFileTransferEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				final String extraFileType = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE");
				CubieHeadService.debugLogger.debug("onReceive:ExtraFileTransferEvent." + event);
				
				// The type string is compared to enum names ignoring case, e.g. "sticker" matches
				// STICKER; an unknown or null type is ignored.
				if (ExtraFileType.STICKER_PACKAGE.name().equalsIgnoreCase(extraFileType)) {
					// The whole intent is passed on, so each handler reads its own extras.
					chattingLite.handlerStickerPackageTransferEvent(intent, event);
				} else if (ExtraFileType.STICKER.name().equalsIgnoreCase(extraFileType)) {
					chattingLite.handlerStickerTransferEvent(intent, event);
				} else if (ExtraFileType.STICKER_THUMBNAIL.name().equalsIgnoreCase(extraFileType)) { 
					chattingLite.handlerStickerThumbnailTransferEvent(intent, event);
				} else if (ExtraFileType.STICKER_CATEGORY_ICON.name().equalsIgnoreCase(extraFileType)) {
					chattingLite.handlerStickerCategoryIconTransferEvent(intent, event);
				}
			} else if ("com.obtazo.nemo.chat.model.STATUS_EVENT".equals(intent.getAction())) {
				final ReceivedStatus status = (ReceivedStatus)intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_STATUS");
				chattingLite.onReceivedStatus(status);
			} else if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.YOUTUBE_THUMBNAIL)) {
				chattingLite.notifyDataSetChanged();
			}
		}
	}
}
