/*
 * Message that logs a finished call by its duration. The duration is serialized as it is and shown
 * rounded down to whole minutes. The same localized sentence serves as the displayed content and
 * the backup text. Notifications get a fixed placeholder string, and this message requires no
 * push.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class CallLogMessage extends DomainMessage {

	private static final long serialVersionUID = -2263334255781128723L;

	public static CallLogMessage createBySender(long duration) {
		CallLogMessage msg = new CallLogMessage(duration);
		msg.initial();
		return msg;
	}
	
	private final long duration;
	
	@JsonCreator
	private CallLogMessage(@JsonProperty("duration") long duration) {
		this.duration = duration;
	}
	
	@Override
	public String getBackupMessage(Context context) {
		return getContent(context);
	}
	
	public String getContent(Context context) {
		int min = getDurationInMinutes();
		return String.format(context.getText(R.string.msg_call_log).toString(), String.valueOf(min));
	}

	@JsonProperty
	private long getDuration() {
		return duration;
	}
	
	@JsonIgnore
	public int getDurationInMinutes() {
		// duration is treated as milliseconds, divided down to whole minutes and raised to at
		// least 1. For example, 150000 gives 2, while 30000, 0 or a negative value gives 1.
		return Math.max(1, (int) (duration / 1000 / 60));
	}
	
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isSender(senderUid) ? MessageItemViewType.CALL_LOG_SELF : MessageItemViewType.CALL_LOG_OTHER;
	}

	@Override
	public String getNotificationMsg(Context context, String... params) {
		return "---";
	}
	
	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean requirePush() {
		return false;
	}
	
	@Override
	public String toString() {
		return "CallLogMessage [duration=" + duration + "]";
	}

}
