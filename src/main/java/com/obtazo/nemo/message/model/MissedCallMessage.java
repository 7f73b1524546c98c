/*
 * Missed-call notice that holds the call time in epoch milliseconds. Every viewer sees it as
 * MISSED_CALL_OTHER; it requests a push and cannot be copied. Senders create it via
 * createBySender, which calls initial() after the private Jackson creator has run.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.obtazo.nemo.R;

import java.text.DateFormat;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use=Id.NAME)
public class MissedCallMessage extends DomainMessage {

	private static final long serialVersionUID = 4880411483911148359L;
	
	private final long callTime;

	public static MissedCallMessage createBySender(long callTime) {
		MissedCallMessage m = new MissedCallMessage(callTime);
		m.initial();
		return m;
	}

	@JsonCreator
	private MissedCallMessage(@JsonProperty("callTime") long callTime) {
		this.callTime = callTime;
	}

	@Override
	public MessageItemViewType getItemViewType(String uid) {
		return MessageItemViewType.MISSED_CALL_OTHER;
	}

	@JsonProperty
	public long getCallTime() {
		return callTime;
	}

	public String getContent(Context context) {
		// formatSameDayTime shows only the short time if the call was on the same day as the
		// device clock, and only the short date otherwise.
		CharSequence shortDateTime = DateUtils.formatSameDayTime(callTime, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT);
		return String.format(context.getString(R.string.msg_missed_call_with_time), shortDateTime);
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		// All args go to the template; String.format ignores extra args and throws if the template
		// needs more than are given.
		return String.format(context.getString(R.string.msg_missed_call), (Object[]) args);
	}

	@Override
	public boolean requirePush() {
		return true;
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
	public String getBackupMessage(Context context) {
		return context.getString(R.string.export_msg_missed_call);
	}
}
