/*
 * Declares the friend operations that FriendService implements, mixing blocking methods that
 * declare AsyncException with ones that return an IFuture. Requests go by uid, by username, by the
 * PalPlus id or by message object, and recommendation listings take a size.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.message.model.BecomeOneWayFriendMessage;
import com.obtazo.nemo.message.model.ConfirmFriendMessage;
import com.obtazo.nemo.message.model.InviteFriendMessage;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.model.friend.ExplorePalDto;

import java.util.List;

public interface IFriendService {
	
	public void addFriends(String myUid, List<String> friendsUids) throws AsyncException;

	/**
	 * blockFriend and unblockFriend both need a FriendState; FriendService sends its name() and
	 * fails on null.
	 */
	public IFuture<Void> blockFriend(String myUid, String friendUid, Account.FriendState previousFriendState);
	
	public boolean confirmFriendInvitation(ConfirmFriendMessage confirmFriendMessage) throws AsyncException;
	
	public IFuture<Void> deleteFriend(String myUid, String friendUid);
	
	public AccountDto findFriendCandidateByUsername(String cubieId) throws AsyncException;

	public boolean sendBecomeOneWayFriendMessage(BecomeOneWayFriendMessage becomeOneWayFriendMessage) throws AsyncException;

	public boolean sendInviteFriendMessage(InviteFriendMessage inviteFriendMessage) throws AsyncException;
	
	public void setFriendWaitAccept(String myUid, String friendUid) throws AsyncException;

	public void setFriendWaitConfirm(String myUid, String friendUid) throws AsyncException;

	public IFuture<Void> unblockFriend(String myUid, String friendUid, Account.FriendState beforeBlockFriendState);

	public IFuture<AccountDto> findFriendCandidateByUid(String userId);

	public IFuture<AccountDto> findFriendCandidateByPalPlusId(String palPlusId);
	
	/**
	 * Overloaded by argument count: the one-argument form returns a future and sends no uid, while
	 * the two-argument form blocks and passes myUid.
	 */
	public IFuture<Void> addFilteredRecommendFriend(String recommendFriendUid);

	public void addFilteredRecommendFriend(String myUid, String recommendFriendUid) throws AsyncException;

	public IFuture<List<AccountDto>> listRecommendPals(int size);

	public IFuture<List<ExplorePalDto>> listExploreRecommendPals(int size);

	public List<RecommendFriendDto> listRecommendFriendsWithMutualFriends(String myUid, int size) throws AsyncException;
	
}
