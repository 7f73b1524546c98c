/*
 * Stores chat group membership rows (topic, friend id, active flag) in CHAT_GROUP_MEMBERS and
 * keeps an in-memory map from each topic to the ids of its active members.
 * listActiveMemberIdsByTopic answers from that map, filling an entry by query on a miss and
 * handing out copies. Each write path either drops the touched topics' entries, removes a single
 * id from one entry, or, in mergeAllMembers, replaces the entry outright, so the next read matches
 * the table.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupMember;
import com.obtazo.nemo.model.group.ChatGroupDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatGroupMemberDao {
	
	/**
	 * Keyed by group topic; an absent key means the topic is not loaded and forces a query, while
	 * a present list is taken as its current active ids.
	 */
	private final Map<String, List<String>> cachedTopicActiveMemberIds = new ConcurrentHashMap<String, List<String>>();
	
	private final SQLiteDatabase sqLiteDatabase;

	public ChatGroupMemberDao(SQLiteDatabase sqLiteDatabase) {
		this.sqLiteDatabase = sqLiteDatabase;
	}

	public void deleteAllByChatGroup(ChatGroup chatGroup) {
		sqLiteDatabase.delete("CHAT_GROUP_MEMBERS",
				"CGM_CHAT_GROUP_TOPIC = ? ",
				new String[]{chatGroup.getTopic()});
		evictCachedTopicMemberIds(chatGroup.getTopic());
	}
	
	public void deleteByChatGroupAndAccount(ChatGroup chatGroup, String friendId){
		sqLiteDatabase.delete(
				"CHAT_GROUP_MEMBERS",
				"CGM_CHAT_GROUP_TOPIC = ? and "
				+ "CGM_FRIEND_ID = ? ",
				new String[]{chatGroup.getTopic(), friendId});
		// Only this id is taken out of the cached list, so the rest of the topic needs no reload.
		evictCachedTopicMemberId(chatGroup.getTopic(), friendId);
	}
	
	/**
	 * Edits the cached list in place; when the last id goes, the whole entry is dropped so the
	 * next read queries the table instead of returning an empty cached list.
	 */
	public void evictCachedTopicMemberId(String topic, String accountId) {
		if (cachedTopicActiveMemberIds.containsKey(topic)) {
			List<String> accountIds = cachedTopicActiveMemberIds.get(topic);
			accountIds.remove(accountId);
			if (accountIds.isEmpty()) {
				evictCachedTopicMemberIds(topic);
			}else{
				cachedTopicActiveMemberIds.put(topic, accountIds);
			}
		}
	}

	public void evictCachedTopicMemberIds(String topic) {
		cachedTopicActiveMemberIds.remove(topic);
	}
	
	public void insertAll(List<ChatGroupMember> chatGroupMembers) {
		// A set, so each topic touched by the batch is evicted once after all rows are in; members
		// of topics A, A and B give two evictions.
		Set<String> affectTopics = new HashSet<String>();
		for (ChatGroupMember chatGroupMember : chatGroupMembers) {
			ContentValues values = chatGroupMember.createContentValues();
			sqLiteDatabase.insert("CHAT_GROUP_MEMBERS", null, values);
			affectTopics.add(chatGroupMember.getTopic());
		}
		for (String topic : affectTopics) {
			evictCachedTopicMemberIds(topic);
		}
	}

	public List<String> listActiveMemberIdsByTopic(String chatGroupTopic) {
		List<String> found = cachedTopicActiveMemberIds.get(chatGroupTopic);
		final List<String> actives;
		if (found != null) {
			// Both paths return a fresh ArrayList, so callers can change the result without
			// touching the cache; a first call queries, caches [a, b] and returns a separate [a,
			// b].
			actives = new ArrayList<String>(found);
		}else{
			List<String> loaded = listActiveMemberIdsByTopicWithoutCache(chatGroupTopic);
			cachedTopicActiveMemberIds.put(chatGroupTopic, loaded);
			actives = new ArrayList<String>(loaded);
		}
		return actives;
	}

	private List<String> listActiveMemberIdsByTopicWithoutCache(
			String chatGroupTopic) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("CHAT_GROUP_MEMBERS");
		Cursor cursor = sqBuilder.query(
				sqLiteDatabase,
				new String[] { "CGM_FRIEND_ID" },
				"CGM_CHAT_GROUP_TOPIC = ? "
				+ " and "
				+ "CGM_IS_ACTIVE > 0 ",
				new String[] { chatGroupTopic }, null, null, null, null);
		List<String> memberIds = null;
		try {
			// No rows yields an immutable empty list; otherwise a mutable list in cursor order.
			if (cursor.getCount() == 0) {
				memberIds = Collections.emptyList();
			}else{
				memberIds = new ArrayList<String>();
				while(cursor.moveToNext()){
					memberIds.add(cursor.getString(cursor.getColumnIndex("CGM_FRIEND_ID")));
				}
			}
		} finally{
			cursor.close();
		}
		return memberIds;
	}

	void mergeAllMembers(ChatGroupDto groupDto) {
		// Reads active ids straight from the table, not the cache. Each member in the dto is
		// written as active with CONFLICT_REPLACE and struck from this list; ids left over were
		// active but are absent from the dto, so they are marked inactive. With active {a, b, c}
		// and dto {b, d}, b and d are written active and a and c set inactive.
		List<String> existActives = listActiveMemberIdsByTopicWithoutCache(groupDto.getTopic());
		
		for (String memberUid : groupDto.getMemberUids()) {
			sqLiteDatabase.insertWithOnConflict("CHAT_GROUP_MEMBERS", null, ChatGroupMember.createContentValues(groupDto.getTopic(), memberUid, true),
					SQLiteDatabase.CONFLICT_REPLACE);
			existActives.remove(memberUid);
		}
		for (String uid : existActives) {
			updateActive(groupDto.getTopic(), uid, false);
		}
		// Must follow the loop: updateActive evicts the topic, so setting the entry earlier would
		// be undone.
		cachedTopicActiveMemberIds.put(groupDto.getTopic(), groupDto.getMemberUids());
	}

	public List<ChatGroupMember> rawList(int offset, int size){
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("CHAT_GROUP_MEMBERS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase,
				ChatGroupMember.PROJECTION, 
				null,
				null, null, null, null, 
				offset +" , "+ size);
		try {
			return rawMapping(cursor);
		} finally{
			cursor.close();
		}
	}
	
	public List<ChatGroupMember> rawListByFriendId(String id){
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("CHAT_GROUP_MEMBERS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase,
				ChatGroupMember.PROJECTION,
				"CGM_FRIEND_ID = ? ",
				new String[]{id},
				null, null, null,
				null);
		try {
			return rawMapping(cursor);
		} finally{
			cursor.close();
		}
	}
	
	/**
	 * Returns a new mutable list, empty when the cursor has no rows; the caller closes the cursor.
	 */
	private List<ChatGroupMember> rawMapping(Cursor cursor) {
		List<ChatGroupMember> members = null;
		if (cursor.getCount() == 0) {
			members = new ArrayList<ChatGroupMember>();
		} else {
			members = new ArrayList<ChatGroupMember>();
			while (cursor.moveToNext()) {
				members.add(ChatGroupMember.fromCursor(cursor));
			}
		}
		return members;
	}
	
	public void updateActive(String chatGroupTopic, String accountUid,
			boolean active) {
		ContentValues contentValues = ChatGroupMember.createContentValues(chatGroupTopic, accountUid, active);
		int updateCount = sqLiteDatabase.update(
				"CHAT_GROUP_MEMBERS",
				contentValues,
				"CGM_CHAT_GROUP_TOPIC = ? and "
				+ "CGM_FRIEND_ID = ? ",
				new String[] { chatGroupTopic , accountUid});
		// Upsert: when no row matches the topic and id pair, a row with the same values is
		// inserted instead.
		if (updateCount == 0) {
			sqLiteDatabase.insert("CHAT_GROUP_MEMBERS", null, contentValues);
		}
		// Evicted rather than edited because the flag may flip either way.
		evictCachedTopicMemberIds(chatGroupTopic);
	}
	
}
