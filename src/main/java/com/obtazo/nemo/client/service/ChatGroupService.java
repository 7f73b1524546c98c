/*
 * Implements IChatGroupService over two transports. Most operations go through
 * NemoRpcService.sendFrameWithResult, passing a dotted remote method name, a positional Object[]
 * of arguments and a mapper singleton. The two list operations instead use RpcRestClient.execute
 * with a REST path. Both transports return the mapped value directly rather than a future. Each
 * method turns a DomainException into a new SyntaxErrorException. The exceptions are changeOwner
 * and removeMemberByOwner, which rethrow NotChatGroupOwnerException unchanged so it reaches
 * callers as its own declared type. AsyncException is never caught here.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.BooleanMapper;
import com.obtazo.nemo.client.mapper.ChatGroupDtoListMapper;
import com.obtazo.nemo.client.mapper.ChatGroupDtoMapper;
import com.obtazo.nemo.client.mapper.VoidMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.NotChatGroupOwnerException;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.List;

public class ChatGroupService implements IChatGroupService {

	private final NemoRpcService nemoRpcService;
	private final RpcRestClient rpcRestClient;

	public ChatGroupService(NemoRpcService nemoRpcService, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.rpcRestClient = rpcRestClient;
	}
	
	@Override
	public boolean addMember(ChatGroup chatGroup, Account friend, String myUid) throws AsyncException {
		try {
			// Only the group's topic and the friend's id are sent, in that order after the call
			// name. A null chatGroup or friend fails with NullPointerException before any frame is
			// sent.
			return nemoRpcService.sendFrameWithResult("chatGroupService.addMemberByMember", new Object[] {chatGroup.getTopic(), friend.getId(), myUid}, BooleanMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public boolean changeOwner(String topic, String newOwnerUid, String myUid) throws AsyncException, NotChatGroupOwnerException {
		try {
			return nemoRpcService.sendFrameWithResult("chatGroupService.changeOwner", new Object[] {topic, newOwnerUid, myUid}, BooleanMapper.INSTANCE);
		} catch (DomainException e) {
			// This check must run before the generic conversion below. Without it, an ownership
			// failure would reach the caller as a SyntaxErrorException and lose its type.
			if (e instanceof NotChatGroupOwnerException) {
				throw (NotChatGroupOwnerException)e;
			}
			throw new SyntaxErrorException();
		}

	}

	@Override
	public ChatGroupDto createChatGroup(String creatorUid, String name, List<String> memberUids) throws AsyncException {
		try {
			// The member uid list is passed as one element of the argument array, not spread into
			// separate arguments.
			return nemoRpcService.sendFrameWithResult("chatGroupService.createChatGroup", new Object[] {creatorUid, name, memberUids}, ChatGroupDtoMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public List<ChatGroupDto> findOrCreateOneToOneGroups(final List<String> friendUids) throws AsyncException {
		
		try {
			
			// The friend uid list is passed as a single memberUids parameter. Unlike the board
			// voting calls, no HTTP verb is set on the builder, so the request uses whatever the
			// builder applies when none is chosen.
			return rpcRestClient.execute(new RpcRestClient.RequestConfig<List<ChatGroupDto>>(){
				@Override
				public Requestable<List<ChatGroupDto>> config(RequestBuilder builder) {
					return builder
							.withPath("/chatGroupService/findOrCreateOneToOneGroups")
							.withAddParam("memberUids", friendUids)
							.build(ChatGroupDtoListMapper.INSTANCE);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException(); 
		}
	}

	@Override
	public ChatGroupDto getChatGroup(String topic) throws AsyncException {
		try {
			return nemoRpcService.sendFrameWithResult("chatGroupService.getGroup", new Object[] {topic}, ChatGroupDtoMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public List<ChatGroupDto> listMultiChatGroups() throws AsyncException {
		try {
			// Takes no arguments: the request carries only its path, and ChatGroupDtoListMapper
			// turns the answer into the list.
			return rpcRestClient.execute(new RpcRestClient.RequestConfig<List<ChatGroupDto>>(){
				@Override
				public Requestable<List<ChatGroupDto>> config(RequestBuilder builder) {
					return builder
							.withPath("/chatGroupService/listMultiChatGroups")
							.build(ChatGroupDtoListMapper.INSTANCE);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public boolean removeMember(String topic, String myUid) throws AsyncException {
		try {
			// Sends only the topic and myUid. The owner variant below takes the member to remove
			// as a separate argument.
			return nemoRpcService.sendFrameWithResult("chatGroupService.removeMember", new Object[] {topic, myUid}, BooleanMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public boolean removeMemberByOwner(String topic, String removeMemberUid, String myUid) throws AsyncException, NotChatGroupOwnerException {
		try {
			return nemoRpcService.sendFrameWithResult("chatGroupService.removeMemberByOwner", new Object[] {topic, removeMemberUid, myUid}, BooleanMapper.INSTANCE);
		} catch (DomainException e) {
			// Same ownership passthrough as in changeOwner, for the same reason.
			if (e instanceof NotChatGroupOwnerException) {
				throw (NotChatGroupOwnerException)e;
			}
			throw new SyntaxErrorException();
		}
	}

	@Override
	public void updateChatGroupName(String topic, String name, String myUid) throws AsyncException {
		try {
			// VoidMapper is used and the returned value is discarded, so this method reports
			// failure only through exceptions. The remote name is updateNameByMember.
			nemoRpcService.sendFrameWithResult("chatGroupService.updateNameByMember", new Object[] {topic, name, myUid}, VoidMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}


}
