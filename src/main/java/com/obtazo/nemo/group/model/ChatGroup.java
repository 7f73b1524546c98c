/*
 * Models one chat conversation, either a group or a one-to-one chat, and maps it to and from rows
 * of the CHAT_GROUPS table. fromCursor builds an instance from a query row, and
 * createContentValues writes the same columns back. Identity rests on the topic alone, which also
 * keys the icon paths and the robot check. Members live in an in-memory list filled through
 * addMember and are not written by createContentValues. The title, owner and member lookups and
 * the broadcast, empty and full checks read that list, so they reflect only members added so far.
 */
package com.obtazo.nemo.group.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.util.StringLean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatGroup implements Serializable {
	
	static final String ROBOT_TOPIC = "ROBOT";
	
	/**
	 * The comparison ignores case, so "robot" also matches, and a null topic returns false because
	 * equalsIgnoreCase treats null as unequal.
	 */
	public static boolean isRobot(String topic){
		return ROBOT_TOPIC.equalsIgnoreCase(topic);
	}
	
	/**
	 * Stored by constant name in the last-action column, so a stored name that matches no constant
	 * loads back as TEXT.
	 */
	public enum ChatGroupLastActionType {
		TEXT, PAINT, VOICE, SECRET_TEXT, SECRET_PAINT;
	}
	
	public static final String TABLE_NAME = "CHAT_GROUPS";
	
	/**
	 * Topic column; the topic is the group's whole identity in equals and hashCode.
	 */
	public static final String _TOPIC = "CG_TOPIC";
	
	public static final String COLUMN_NAME_NAME = "CG_NAME";
	
	public static final String COLUMN_NAME_CREATOR = "CG_CREATOR";
	
	public static final String COLUMN_NAME_OWNER = "CG_OWNER";
	
	public static final String COLUMN_NAME_CREATE_TIME = "CG_CREATE_TIME";
	
	public static final String COLUMN_NAME_LAST_UPDATE_TIME = "CG_LAST_UPDATE_TIME";
	
	public static final String COLUMN_NAME_CHAT_GROUP_TYPE = "CG_CHAT_GROUP_TYPE";
	
	public static final String COLUMN_NAME_CHAT_GROUP_VISIBLE = "CG_CHAT_GROUP_VISIBLE";
	
	public static final String COLUMN_NAME_CHAT_GROUP_UNREAD_COUNT = "CG_CHAT_GROUP_UNREAD_COUNT";
	
	public static final String COLUMN_NAME_CHAT_GROUP_BACKGROUND = "CG_CHAT_GROUP_BACKGROUND";
	
	public static final String COLUMN_NAME_UNFINISHED_MESSAGE = "CG_UNFINISHED_MESSAGE";
	
	public static final String COLUMN_NAME_CHAT_GROUP_MUTE = "CG_CHAT_GROUP_MUTE";
	
	public static final String COLUMN_NAME_LAST_ACTION = "CG_LAST_ACTION";
	
	public static final String COLUMN_NAME_HAS_RECENT_PICTURE = "CG_HAS_RECENT_PICTURE";
	
	public static final String COLUMN_NAME_REMOVED_BY_OWNER = "CG_REMOVED_BY_OWNER";
	
	/**
	 * Columns to request when querying. fromCursor finds each column by name, so their order is
	 * free, but every column it reads with getColumnIndexOrThrow must be present.
	 */
	public static final String[] PROJECTION = {
		_TOPIC,
		COLUMN_NAME_NAME,
		COLUMN_NAME_CREATOR,
		COLUMN_NAME_OWNER,
		COLUMN_NAME_CREATE_TIME,
		COLUMN_NAME_LAST_UPDATE_TIME,
		COLUMN_NAME_CHAT_GROUP_TYPE,
		COLUMN_NAME_CHAT_GROUP_VISIBLE,
		COLUMN_NAME_CHAT_GROUP_UNREAD_COUNT,
		COLUMN_NAME_CHAT_GROUP_BACKGROUND,
		COLUMN_NAME_CHAT_GROUP_MUTE,
		COLUMN_NAME_UNFINISHED_MESSAGE,
		COLUMN_NAME_LAST_ACTION,
		COLUMN_NAME_REMOVED_BY_OWNER,
		COLUMN_NAME_HAS_RECENT_PICTURE
	};

	/**
	 * Builds a group from the cursor's current row. The owner, removed-by-owner and recent-picture
	 * columns are optional and default to null, false and false when absent. Every other column
	 * must exist, or getColumnIndexOrThrow throws IllegalArgumentException. Members and lastMsg
	 * are not loaded.
	 */
	public static ChatGroup fromCursor(Cursor cursor) {
		String backgroundFileName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_GROUP_BACKGROUND));
		String lastActionTypeString = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LAST_ACTION));
		
		ChatGroupLastActionType lastActionType;
		// A blank stored value and an unknown name both yield TEXT. For example, "VOICE" loads as
		// VOICE, while "AUDIO" makes valueOf throw, and the catch maps it to TEXT.
		try{
			if(StringUtils.isBlank(lastActionTypeString)){
				lastActionType = ChatGroupLastActionType.TEXT;
			} else {
				lastActionType = ChatGroupLastActionType.valueOf(lastActionTypeString);
			}
		} catch(IllegalArgumentException e){
			lastActionType = ChatGroupLastActionType.TEXT;
		}
		
		String ownerUid;
		{
			int columnIndex = cursor.getColumnIndex(COLUMN_NAME_OWNER);
			if(columnIndex == -1){
				ownerUid = null;
			} else {
				ownerUid = cursor.getString(columnIndex);
			}
		}
		
		boolean removedByOwner;
		int columnIndex = cursor.getColumnIndex(COLUMN_NAME_REMOVED_BY_OWNER);
		if(columnIndex == -1){
			removedByOwner = false;
		} else {
			// Any non-zero integer counts as true, which matches how a boolean put into
			// ContentValues is stored.
			int value = cursor.getInt(columnIndex);
			if(value != 0){
				removedByOwner = true;
			} else {
				removedByOwner = false;
			}
		}
		
		// Both times are epoch milliseconds, the form createContentValues writes. The type column
		// must hold the exact name of a ChatGroupType constant, or valueOf throws.
		ChatGroup chatGroup = new ChatGroup(
			cursor.getString(cursor.getColumnIndexOrThrow(_TOPIC)), 
			cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME)),
			cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATOR)),
			ownerUid,
			new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_TIME))), 
			new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_LAST_UPDATE_TIME))), 
			ChatGroupType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_GROUP_TYPE))), 
			cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_GROUP_VISIBLE)) > 0, 
			cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_GROUP_UNREAD_COUNT)),
			cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_UNFINISHED_MESSAGE)),
			lastActionType,
			removedByOwner);
		
		// Mute is applied after construction because the constructor always sets it to false.
		chatGroup.setMute(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_GROUP_MUTE)) > 0);
		
		int hasRecentPictureIndex = cursor.getColumnIndex(COLUMN_NAME_HAS_RECENT_PICTURE);
		// The && short-circuit skips getInt when the column is absent, so a projection lacking it
		// reads as false.
		chatGroup.setHasRecentPicture(hasRecentPictureIndex != -1 && cursor.getInt(hasRecentPictureIndex) > 0);

		// A blank stored name leaves the field null instead of storing an empty string.
		if(!StringLean.isBlank(backgroundFileName)) {
			chatGroup.setBackgroundFileName(backgroundFileName);
		}
		
		return chatGroup;
	}
	
	/**
	 * The local and remote icon paths share this key. For example, topic "abc" fills the single %s
	 * to give a key ending in abc/icon.png.
	 */
	private static String remoteKeyPathOfIconForTopic(String topic){
		return String.format("cubie/chatgroup/%s/icon.png", topic);
	}
	
	public enum ChatGroupType {
		GROUP, ONE_TO_ONE;
	}

	private static final long serialVersionUID = 2916419659108440574L;
	
	/**
	 * Immutable; equals and hashCode use only this field.
	 */
	final String topic;
	String name;
	final String creatorId;
	/**
	 * May be blank, in which case resolveOwnerUid falls back to creatorId.
	 */
	private final String ownerUid;
	String backgroundFileName;
	final Date createTime;
	Date lastUpdateTime;
	final ChatGroupType chatGroupType;
	int unreadCount;
	boolean visible;
	private boolean removedByOwner;
	boolean mute;
	private boolean hasRecentPicture;
	MessageInfo lastMsg;
	private ChatGroupLastActionType lastActionState;
	String unfinishedMessage;
	/**
	 * Filled only through addMember; not written by createContentValues and exposed only as copies
	 * through getMembers.
	 */
	private final List<Account> members;
	
	/**
	 * backgroundFileName, lastMsg and hasRecentPicture stay null or false, and mute starts false.
	 * fromCursor sets mute, hasRecentPicture and backgroundFileName afterwards.
	 */
	public ChatGroup(String topic, String name,
			String creatorId, String ownerUid, Date createTime, Date lastUpdateTime,
			ChatGroupType chatGroupType, boolean visible, int unreadCount, 
			String unfinishedMessage, ChatGroupLastActionType lastActionState, 
			boolean removedByOwner) {
		this.topic = topic;
		this.name = name;
		this.creatorId = creatorId;
		this.ownerUid = ownerUid;
		this.createTime = createTime;
		this.lastUpdateTime = lastUpdateTime;
		this.chatGroupType = chatGroupType;
		this.visible = visible;
		this.unreadCount = unreadCount;
		this.unfinishedMessage = unfinishedMessage;
		this.lastActionState = lastActionState;
		this.removedByOwner = removedByOwner;
		this.mute = false;
		this.members = new ArrayList<Account>();
	}
	
	public void addMember(Account friend){
		this.members.add(friend);
	}
	
	/**
	 * Compares against the resolved owner, so a group without an explicit owner is owned by its
	 * creator. For example, a blank owner, creator "u1" and myUid "u1" give true.
	 */
	public boolean amIOwner(String myUid){
		String ownerUid = resolveOwnerUid();
		boolean amIOwner = ownerUid.equals(myUid);
		return amIOwner;
	}

	public boolean containsMember(String uid){
		Account member = findMember(uid);
		return member != null;
	}
	
	public ContentValues createContentValues(){
		ContentValues values = new ContentValues();
		values.put(_TOPIC, getTopic());
		values.put(COLUMN_NAME_NAME, getName());
		values.put(COLUMN_NAME_CREATOR, getCreatorId());
		// Writes the raw owner rather than resolveOwnerUid. A blank owner therefore stays blank
		// and keeps falling back to the creator after reload.
		values.put(COLUMN_NAME_OWNER, ownerUid);
		// Both dates and the last-action state must be non-null here, since getTime and name are
		// called on them.
		values.put(COLUMN_NAME_CREATE_TIME, getCreateTime().getTime());
		values.put(COLUMN_NAME_LAST_UPDATE_TIME, getLastUpdateTime().getTime());
		values.put(COLUMN_NAME_CHAT_GROUP_TYPE, getChatGroupType().name());
		values.put(COLUMN_NAME_CHAT_GROUP_VISIBLE, visible);
		values.put(COLUMN_NAME_CHAT_GROUP_UNREAD_COUNT, unreadCount);
		values.put(COLUMN_NAME_CHAT_GROUP_BACKGROUND, backgroundFileName);
		values.put(COLUMN_NAME_CHAT_GROUP_MUTE, mute);
		values.put(COLUMN_NAME_UNFINISHED_MESSAGE, getUnfinishedMessage());
		values.put(COLUMN_NAME_LAST_ACTION, getLastActionState().name());
		values.put(COLUMN_NAME_REMOVED_BY_OWNER, removedByOwner);
		values.put(COLUMN_NAME_HAS_RECENT_PICTURE, hasRecentPicture);
		return values;
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ChatGroup))
            return false;
        ChatGroup other = (ChatGroup) obj;
        if (topic == null) {
            if (other.topic != null)
                return false;
        } else if (!topic.equals(other.topic))
            return false;
        return true;
    }

	private Account findCreator() {
		for(Account member: members) {
			if(member.getId().equals(creatorId)) {
				return member;
			}
		}
		return null;
	}	
	
	/**
	 * A linear scan over a copy of the list that returns the first member whose id equals uid, or
	 * null. getId is called on each member, so every member needs a non-null id.
	 */
	public Account findMember(String uid){
		for(Account member: getMembers()){
			if( member.getId().equals(uid) ){
				return member;
			}
		}
		return null;
	}
	
	public String getBackgroundFileName() {
		return backgroundFileName;
	}

	public ChatGroupType getChatGroupType() {
		return chatGroupType;
	}
	
	public Date getCreateTime() {
		return createTime;
	}
	
	public String getCreatorId() {
		return creatorId;
	}
	
	public ChatGroupLastActionType getLastActionState() {
		return lastActionState;
	}

	public MessageInfo getLastMsg() {
		return lastMsg;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	public LocalKeyPath getLocalKeyPathOfIcon(){
		return new ExternalLocalKeyPath(remoteKeyPathOfIconForTopic(topic));
	}

	/**
	 * Returns a new list on each call, so adding to or removing from it leaves the group
	 * unchanged; the Account objects themselves are shared.
	 */
	public List<Account> getMembers() {
		return new ArrayList<Account>(members);
	}

	public String getName() {
		return name;
	}
	
	public RemoteKeyPath getRemoteKeyPathOfIcon(){
		return RemoteKeyPath.createDefaultRegionKeyPath(remoteKeyPathOfIconForTopic(topic));
	}

	/**
	 * A one-to-one chat takes its title from the first member's screen name, or "?" before any
	 * member is added. A group chat uses its stored name.
	 */
	public String getTitle() {
		return ChatGroupType.ONE_TO_ONE == this.chatGroupType ?
				(members.size()==0? "?": members.get(0).getScreenName()) :
				name;
	}

	public String getTopic() {
		return topic;
	}

	public final String getUnfinishedMessage() {
		return unfinishedMessage;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((topic == null) ? 0 : topic.hashCode());
        return result;
    }

	/**
	 * True as soon as any member reports isBroadcaster, and false for an empty member list.
	 */
	public boolean isBroadcastChannel(){
		for(Account a: members){
			if (a.isBroadcaster())
				return true;
		}
		return false;
	}
	
	public boolean isEmpty(){
		return members.size() == 0;
	}

	/**
	 * True once the in-memory list holds 199 or more members.
	 */
	public boolean isFull(){
		return members.size() >= 199;
	}
	
	public boolean hasRecentPicture() {
		return hasRecentPicture;
	}

	public void setHasRecentPicture(boolean hasRecentPicture) {
		this.hasRecentPicture = hasRecentPicture;
	}

	/**
	 * Created within the last three days, as Account.isNewFriend counts a new friend.
	 */
	public boolean isNewFriend() {
		return (System.currentTimeMillis() - createTime.getTime()) < 259200000L;
	}

	public boolean isMute() {
		return mute;
	}
	
	public boolean isOneToOne() {
		return this.chatGroupType == ChatGroupType.ONE_TO_ONE;
	}
	
	public boolean isRemovedByOwner() {
		return removedByOwner;
	}
	
	public boolean isRobot(){
		return isRobot(topic);
	}
	
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Ids in the order members were added.
	 */
	List<String> listMemberUids(){
		List<String> memberUids = new ArrayList<String>();
		for(Account member: this.members){
			memberUids.add(member.getId());
		}
		return memberUids;
	}

	/**
	 * StringUtils.isBlank treats null, empty and whitespace-only strings as blank, so an owner of
	 * "  " resolves to the creator.
	 */
	public String resolveOwnerUid(){
		if(!StringUtils.isBlank(ownerUid)) {
			return ownerUid;
		} else {
			return getCreatorId();
		}
	}
	
	public void setBackgroundFileName(String backgroundFileName) {
		this.backgroundFileName = backgroundFileName;
	}

	public void setLastActionState(ChatGroupLastActionType lastActionState) {
		this.lastActionState = lastActionState;
	}

	public void setLastUpdateTime(Date receiveTime) {
		this.lastUpdateTime = receiveTime;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Package-private, unlike the other setters, so only this package can change the flag.
	 */
	void setRemovedByOwner(boolean removedByOwner) {
		this.removedByOwner = removedByOwner;
	}

	public final void setUnfinishedMessage(String unfinishedMessage) {
		this.unfinishedMessage = unfinishedMessage;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return "ChatGroup [topic=" + topic + ", name=" + name + ", creatorId="
				+ creatorId + ", ownerUid=" + ownerUid
				+ ", backgroundFileName=" + backgroundFileName + ", createTime="
				+ createTime + ", lastUpdateTime=" + lastUpdateTime
				+ ", chatGroupType=" + chatGroupType + ", unreadCount="
				+ unreadCount + ", visible=" + visible + ", removedByOwner="
				+ removedByOwner + ", mute=" + mute + ", lastMsg=" + lastMsg
				+ ", lastActionState=" + lastActionState
				+ ", unfinishedMessage=" + unfinishedMessage + ", members="
				+ members + "]";
	}
	
}
