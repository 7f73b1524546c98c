/*
 * Turns each friend operation into a remote call over one of three channels held in the
 * constructor-set fields. Named RPC frames go through NemoRpcService, either blocking with
 * sendFrameWithResult or as a future with sendFrameWithFuture. Their arguments are packed by
 * position into an Object array, and a mapper decodes the reply. Message objects are first
 * rendered to text by MessageProcessor and sent with sendTextWithResult. The remaining calls build
 * REST requests on RpcRestClient from a path, parameters and a result mapper or type. The class
 * keeps no state beyond these three collaborators.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.AccountDtoListMapper;
import com.obtazo.nemo.client.mapper.AccountDtoMapper;
import com.obtazo.nemo.client.mapper.RecommendFriendDtoListMapper;
import com.obtazo.nemo.client.mapper.VoidMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.message.model.BecomeOneWayFriendMessage;
import com.obtazo.nemo.message.model.ConfirmFriendMessage;
import com.obtazo.nemo.message.model.InviteFriendMessage;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.model.friend.ExplorePalDto;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class FriendService implements IFriendService {
	/**
	 * Set once in the constructor with no null check, so a missing collaborator fails only when a
	 * method that uses it is called.
	 */
	private final NemoRpcService nemoRpcService;
	private final MessageProcessor messageProcessor;
	private final RpcRestClient rpcRestClient;

	public FriendService(NemoRpcService nemoRpcService, MessageProcessor messageProcessor, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.messageProcessor = messageProcessor;
		this.rpcRestClient = rpcRestClient;
	}

	/**
	 * Blocking call: uid and the whole friendsUids list go as the two positional arguments, and
	 * VoidMapper discards the reply. A DomainException is replaced by a new SyntaxErrorException
	 * with no cause attached, so the server's detail does not reach the caller.
	 */
	@Override
	public void addFriends(String uid, List<String> friendsUids) throws AsyncException {
		try {
			nemoRpcService.sendFrameWithResult("friendService.addFriends", 
					new Object[]{ uid, friendsUids }, VoidMapper.INSTANCE);
		} catch (DomainException de) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Returns a future at once. The state is sent as its constant name(), so renaming a
	 * FriendState constant changes what the server receives. A null previousFriendState throws
	 * NullPointerException here, before anything is sent.
	 */
	@Override
	public IFuture<Void> blockFriend(String myUid, String friendUid, Account.FriendState previousFriendState) {
		return nemoRpcService.sendFrameWithFuture("friendService.blockFriend", 
				new Object[]{ myUid, friendUid, previousFriendState.name() }, VoidMapper.INSTANCE);
	}

	/**
	 * The message is rendered by toSendText and sent as text rather than as a named frame, and the
	 * boolean from sendTextWithResult is returned unchanged.
	 */
	@Override
	public boolean confirmFriendInvitation(ConfirmFriendMessage confirmFriendMessage) throws AsyncException {
		return nemoRpcService.sendTextWithResult(messageProcessor.toSendText(confirmFriendMessage));
	}

	@Override
	public IFuture<Void> deleteFriend(String myUid, String friendUid) {
		return nemoRpcService.sendFrameWithFuture("friendService.deleteFriend", 
				new Object[]{ myUid, friendUid }, VoidMapper.INSTANCE);
	}

	/**
	 * Same DomainException-to-SyntaxErrorException rule as addFriends, with the reply decoded into
	 * an AccountDto.
	 */
	@Override
	public AccountDto findFriendCandidateByUsername(String cubieId) throws AsyncException {
		try {
			return nemoRpcService.sendFrameWithResult("friendService.findFriendCandidateByUsername", 
					new Object[]{ cubieId }, AccountDtoMapper.INSTANCE);
		} catch (DomainException de) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * This method and sendInviteFriendMessage follow the same text path as confirmFriendInvitation
	 * and differ only in the message type.
	 */
	@Override
	public boolean sendBecomeOneWayFriendMessage(BecomeOneWayFriendMessage becomeOneWayFriendMessage) throws AsyncException  {
		return nemoRpcService.sendTextWithResult(messageProcessor.toSendText(becomeOneWayFriendMessage));
	}

	@Override
	public boolean sendInviteFriendMessage(InviteFriendMessage inviteFriendMessage) throws AsyncException  {
		return nemoRpcService.sendTextWithResult(messageProcessor.toSendText(inviteFriendMessage));
	}
	
	/**
	 * This method and setFriendWaitConfirm send the same arguments (myUid, then friendUid) and
	 * differ only in frame name, so mixing up the two calls still compiles.
	 */
	@Override
	public void setFriendWaitAccept(String myUid, String friendUid) throws AsyncException {
		try {
			nemoRpcService.sendFrameWithResult("friendService.setFriendWaitAccept", 
					new Object[]{ myUid, friendUid }, VoidMapper.INSTANCE);
		} catch (DomainException de) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public void setFriendWaitConfirm(String myUid, String friendUid) throws AsyncException {
		try {
			nemoRpcService.sendFrameWithResult("friendService.setFriendWaitConfirm", 
					new Object[]{ myUid, friendUid }, VoidMapper.INSTANCE);
		} catch (DomainException de) {
			throw new SyntaxErrorException();
		}
	}
	
	/**
	 * Counterpart of blockFriend: the state to restore is sent by name(), and a null state fails
	 * before sending.
	 */
	@Override
	public IFuture<Void> unblockFriend(String myUid, String friendUid, Account.FriendState beforeBlockFriendState) {
		return nemoRpcService.sendFrameWithFuture("friendService.unblockFriend", 
				new Object[]{ myUid, friendUid, beforeBlockFriendState.name() }, VoidMapper.INSTANCE);
	}
	
	/**
	 * Future-returning lookup by uid; no exception translation is done here.
	 */
	@Override
	public IFuture<AccountDto> findFriendCandidateByUid(String userId) {
		return nemoRpcService.sendFrameWithFuture("friendService.findFriendCandidateByUid", 
				new Object[]{ userId }, AccountDtoMapper.INSTANCE);
	}

	/**
	 * REST lookup that sends the id as the palPlusId parameter. No HTTP method is set, so the
	 * configurator's default applies, unlike the explicit withHttpPost in
	 * addFilteredRecommendFriend.
	 */
	@Override
	public IFuture<AccountDto> findFriendCandidateByPalPlusId(String palPlusId) {
		return rpcRestClient.executeWithFuture(configurator -> {
			return configurator
					.withPath("/friendService/findFriendCandidateByPalPlusId")
					.withAddParam("palPlusId", palPlusId)
					.build(AccountDtoMapper.INSTANCE);
		});
	}

	/**
	 * One-argument overload: a POST that carries only recommendFriendUid, with Void.class as the
	 * result type. The two-argument overload further down blocks and sends myUid over the frame
	 * channel instead.
	 */
	@Override
	public IFuture<Void> addFilteredRecommendFriend(String recommendFriendUid) {
		return rpcRestClient.executeWithFuture(configurator -> {
			return configurator
					.withPath("/friendService/addFilteredRecommendFriend")
					.withHttpPost()
					.withAddParam("recommendFriendUid", recommendFriendUid)
					.build(Void.class);
		});
	}

	/**
	 * size is passed to the server unchecked, so zero or negative values go as they are.
	 */
	@Override
	public IFuture<List<AccountDto>> listRecommendPals(int size) {
		return rpcRestClient.executeWithFuture(configurator -> {
			return configurator
					.withPath("/friendService/listRecommendPals")
					.withAddParam("size", size)
					.build(AccountDtoListMapper.INSTANCE);
		});
	}

	/**
	 * The anonymous TypeReference subclass keeps the element type ExplorePalDto at runtime, so
	 * Jackson can bind each list entry, which a raw List.class could not.
	 */
	@Deprecated
	@Override
	public IFuture<List<ExplorePalDto>> listExploreRecommendPals(int size) {
		return rpcRestClient.executeWithFuture(configurator -> {
			return configurator
					.withPath("/friendService/listExploreRecommendPals")
					.withAddParam("size", size)
					.build(new TypeReference<List<ExplorePalDto>>(){});
		});
	}

	/**
	 * Blocking call with myUid and size as its arguments, decoded by RecommendFriendDtoListMapper.
	 * A DomainException becomes SyntaxErrorException, as in addFriends.
	 */
	@Override
	public List<RecommendFriendDto> listRecommendFriendsWithMutualFriends(String myUid, int size) throws AsyncException {
		try {
			return nemoRpcService.sendFrameWithResult("friendService.listRecommendFriendsWithMutualFriends",
					new Object[]{ myUid, size }, RecommendFriendDtoListMapper.INSTANCE);
		} catch (DomainException de) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Blocking RPC overload that, unlike the REST one, names myUid explicitly.
	 */
	@Override
	public void addFilteredRecommendFriend(String myUid, String recommendFriendUid) throws AsyncException {
		try {
			nemoRpcService.sendFrameWithResult("friendService.addFilteredRecommendFriend",
					new Object[]{ myUid, recommendFriendUid }, VoidMapper.INSTANCE);
		} catch (DomainException de) {
			throw new SyntaxErrorException();
		}
	}

}
