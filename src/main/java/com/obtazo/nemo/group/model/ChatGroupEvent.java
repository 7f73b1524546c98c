/*
 * Names the kinds of change a chat group can undergo and defines the Intent contract for passing
 * them. ACTION_NAME marks the intent, and the key constants name the extras that the static
 * getters read back.
 */
package com.obtazo.nemo.group.model;

import android.content.Intent;

import com.obtazo.nemo.message.model.UpdateGroupIconMessage;

import org.apache.commons.lang3.StringUtils;

public enum ChatGroupEvent {
	CREATE,
	UPDATE,
	DELETE,
	TITLE_CHANGE,
	ICON_CHANGE,
	HISTORY_ICON_CHANGE,
	NEW_MESSAGE,
	MEMBER_ADD,
	HISTORY_CLEAR,
	REMOVED_BY_OWNER,
	READ_COUNT_CHANGE;
	
	public static final String ACTION_NAME = "com.obtazo.nemo.group.model.CHAT_GROUP_EVENT";
	public static final String KEY_CHAT_GROUP_TOPIC = "com.obtazo.nemo.group.model.KEY_CHAT_GROUP_TOPIC";
	public static final String KEY_UPDATE_ICON_MESSAGE = "com.obtazo.nemo.group.model.KEY_UPDATE_ICON_MESSAGE";
	
	/**
	 * StringUtils.equals is null-safe, so an intent without an action returns false.
	 */
	public static boolean canHandle(Intent intent){
		return StringUtils.equals(intent.getAction(), 
			ChatGroupEvent.ACTION_NAME);
	}
	
	public static String getTopic(Intent intent){
		return intent.getStringExtra(KEY_CHAT_GROUP_TOPIC);
	}
	
	public static UpdateGroupIconMessage getUpdateIconMessage(Intent intent){
		return (UpdateGroupIconMessage) intent.getSerializableExtra(KEY_UPDATE_ICON_MESSAGE);
	}
	
}
