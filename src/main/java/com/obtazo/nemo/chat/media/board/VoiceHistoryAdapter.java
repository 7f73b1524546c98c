/*
 * Builds the list rows for voice messages in a media history board, reusing recycled rows through
 * a ViewHolder stored as the row's tag. getMediaView inflates the row layout only when no view is
 * passed in to reuse. On a new row it can attach a click listener that reads the message id stored
 * on the row and hands it to onMediaClicked, which asks the activity to play that message. Each
 * call then fills the duration and creation time from the message fetched by index.
 */
package com.obtazo.nemo.chat.media.board;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.util.StringLean;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VoiceHistoryAdapter extends AbstractMediaHistoryAdapter<VoiceMessage> {
	
	final SimpleDateFormat dateTimeFormat =  new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Shared by all instances and set to UTC, so a duration in milliseconds formatted as a date
	 * reads as elapsed minutes and seconds with no local offset; for example 75000 ms gives
	 * "01:15".
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public VoiceHistoryAdapter(MediaShareBoardActivity activity, ImageLoader imageLoader) {
		super(activity, 1, imageLoader);
	}

	@Override
	public Class<VoiceMessage> getMessageType() {
		return VoiceMessage.class;
	}

	@Override
	protected View getMediaView(int messageIndex, View convertView, ViewGroup parent, boolean enable) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_media_history_voice,
					parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.linearLayout = convertView.findViewById(R.id.shareMediaLinearLayout);
			viewHolder.voiceDurationTextView = (TextView) convertView
					.findViewById(R.id.voiceDurationTextView);
			viewHolder.voiceTitle = (TextView) convertView
					.findViewById(R.id.shareMediaTitleTextView);
			
			// The listener is attached only when the row is first inflated, so a recycled row
			// keeps whatever listener it was created with.
			if(enable) {
				viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the message id set further down; a blank tag means the row
						// has no message yet, and the click is ignored.
						String uid = (String) v.getTag();
						if (!StringLean.isBlank(uid)) {
							onMediaClicked(uid);
						}
					}
				});
			}
			
			convertView.setTag(viewHolder);
		} else {
			// A recycled row already carries its holder, so the findViewById lookups are skipped.
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		VoiceMessage voiceMessage = getMediaMessage(messageIndex, 0);
		if (voiceMessage == null) {
			viewHolder.voiceTitle.setText("");
		} else {
			long duration = voiceMessage.getDuration();
			// The leading space separates the duration from whatever sits before it in the row.
			viewHolder.voiceDurationTextView.setText(" "+timeFormat.format(duration));
			viewHolder.voiceTitle.setText(dateTimeFormat.format(voiceMessage.getCreateTime()));
			// Storing the id on the clickable layout lets the single listener serve whichever
			// message the row currently shows.
			viewHolder.linearLayout.setTag(voiceMessage.getMessageId());
		}
		return convertView;
	}

	protected void onMediaClicked(String msgUid) {
		activity.playVoiceMessage(msgUid);
	}
	
	private static class ViewHolder {
		View linearLayout;
		TextView voiceDurationTextView;
		TextView voiceTitle;
	}

	
}
