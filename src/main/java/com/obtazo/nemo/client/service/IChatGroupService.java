/*
 * Declares chat group calls: fetching and listing groups, finding or creating one-to-one groups,
 * changing members, renaming and handing over ownership.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.NotChatGroupOwnerException;
import com.obtazo.nemo.model.group.ChatGroupDto;

import java.util.List;

public interface IChatGroupService {
	
	public ChatGroupDto getChatGroup(String chatGroupId) throws AsyncException;
	
	public List<ChatGroupDto> listMultiChatGroups() throws AsyncException;

	public List<ChatGroupDto> findOrCreateOneToOneGroups(List<String> uids) throws AsyncException;

	public ChatGroupDto createChatGroup(String name, String creatorUid, List<String> memberUids) throws AsyncException;

	/**
	 * Takes model objects rather than the string ids the other methods use.
	 */
	public boolean addMember(ChatGroup chatGroup, Account newMember, String currentUid) throws AsyncException;

	public boolean removeMember(String chatGroupId, String currentUid) throws AsyncException;

	/**
	 * This method and changeOwner are the only ones declaring NotChatGroupOwnerException, which
	 * callers must handle besides AsyncException.
	 */
	public boolean removeMemberByOwner(String chatGroupId, String currentUid, String removedUid) 
			throws AsyncException, NotChatGroupOwnerException;

	public void updateChatGroupName(String chatGroupId, String currentUid, String newName) throws AsyncException;

	public boolean changeOwner(String chatGroupId, String currentUid, String newOwnerUid) 
			throws AsyncException, NotChatGroupOwnerException;
	
}
