/*
 * Voice message body with a play thumbnail, the clip length as minutes and seconds, a preparing
 * spinner, and a transfer bar. update stores the bound message as the thumbnail's tag, and a later
 * tap reads that tag to broadcast a play event with the message id, so update must run before any
 * tap. The first tap inside the chat screen may show a one-time tip dialog that plays only after
 * the user presses OK.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.model.VoiceMessageEvent;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.nemo.widget.TransferProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VoiceMessageView extends RelativeLayout {
	/**
	 * A single static SimpleDateFormat is shared by all instances, and that class is not
	 * thread-safe, so formatting belongs on one thread.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
	static {
		// UTC stops the device's time zone offset from shifting the duration, so 95000 ms formats
		// as 01:35; the pattern has no hour field, so an hour or more wraps.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private final TextView voiceTitle;
	private final ImageView thumbnailImageView;
	private final TransferProgressBar transferProgressBar;
	private final ProgressBar preparingProgressBar;

	public VoiceMessageView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_message_voice, this);

		voiceTitle = (TextView) findViewById(R.id.voiceTitleTextView);
		thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
		transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
		preparingProgressBar = (ProgressBar) findViewById(R.id.voicePreparingProgressBar);
	}

	public void onThumbnailClicked(final Context context, File mediaFile) {
		if (NemoManagers.pref.isShowVoiceMessageSettingTips() && NemoUIs.isChattingActivity(context)) {
			int message = R.string.voice_play_tip;
			// The flag is cleared before the dialog appears, so the tip shows at most once even if
			// it is dismissed without OK, which also skips playback.
			NemoManagers.pref.setShowVoiceMessageSettingTips(false);
			CustomAlertDialogBuilder.create(context).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					playIntent(context);
				}
			}).setMessage(context.getString(message)).show();
		} else {
			playIntent(context);
		}

	}

	private void playIntent(Context context) {
		Intent intent = new Intent("com.obtazo.nemo.chat.model.VOICE_MESSAGE_EVENT");
		intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", VoiceMessageEvent.PLAY);
		// The message id comes from the tag that update stored on the thumbnail.
		intent.putExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID", ((VoiceMessage) thumbnailImageView.getTag()).getMessageId());
		context.sendBroadcast(intent);
	}

	void update(VoiceMessage voiceMessage) {
		// The thumbnail is enabled only while the message is preparing and selected while it is
		// playing.
		thumbnailImageView.setEnabled(voiceMessage.isPreparing());
		thumbnailImageView.setSelected(voiceMessage.isPlaying());
		if (voiceMessage.isPreparing()) {
			preparingProgressBar.setVisibility(View.VISIBLE);
		} else {
			preparingProgressBar.setVisibility(View.GONE);
		}

		long duration = voiceMessage.getDuration();
		// The duration is passed to the formatter as milliseconds.
		String time = timeFormat.format(duration);
		voiceTitle.setText(" " + time);

		transferProgressBar.update(voiceMessage);
		thumbnailImageView.setTag(voiceMessage);
		invalidate();
	}
}
