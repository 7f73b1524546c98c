/*
 * Turns message-update events into status-bar notifications, handling each intent in turn on the
 * IntentService worker thread.
 */
package com.obtazo.nemo.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.chat.model.MessageEvent;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;

public class MessageEventIntentService extends IntentService {

	/**
	 * Copies the incoming intent so its action and extras are kept while only the target class
	 * changes.
	 */
	public static void start(Context context, Intent intentWithMessageEvent) {
		Intent intent = new Intent(intentWithMessageEvent);
		intent.setClass(context, MessageEventIntentService.class);
		context.startService(intent);
	}

	public MessageEventIntentService() {
		super("MessageEventIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only the message-event action with an UPDATE event leads to work; any other intent is
		// ignored.
		if (intent != null && "com.obtazo.nemo.chat.model.MESSAGE_EVENT".equals(intent.getAction())) {
			MessageEvent event = (MessageEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
			if (MessageEvent.UPDATE.equals(event)) {
				IDomainMessage msg = (IDomainMessage) intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE");
				// Paint messages are notified directly; picture messages are notified only when
				// not legacy, after their thumbnail is saved.
				if (msg instanceof PaintMessage) {
					NemoManagers.notifyManager.notifyNewMsgOnStatusBarWithBigPictureStyle(msg);
				} else if (msg instanceof PictureMessage) {
					PictureMessage pictureMessage = (PictureMessage) msg;
					if (!pictureMessage.isLegacy()) {
						NemoManagers.chattingManager.saveThumbnailForBigPictureMessage(this, (PictureMessage) msg);
						NemoManagers.notifyManager.notifyNewMsgOnStatusBarWithBigPictureStyle(msg);
					}
				}
			}
		}
	}

}
