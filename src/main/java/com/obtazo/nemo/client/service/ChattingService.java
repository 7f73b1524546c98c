/*
 * Sends chat messages, receive acks and status updates as frames through NemoRpcService, and
 * fetches and acknowledges offline messages through RpcRestClient. Each outgoing message to a
 * non-robot topic is stored in waitSendAcks under its message id until removeWaitSendAcks drops
 * it. isMessageResendable and isWaitSendAck read that map. Offline sync runs in three steps:
 * getNextSync pulls a batch, convertDomainMessage decodes each entry, and acknowledge posts the
 * batch's checkpoint and sequence ids back. Robot topics never reach the frame channel.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.endpoint.frame.Destination;
import com.obtazo.nemo.endpoint.frame.ReceiveAck;
import com.obtazo.nemo.endpoint.frame.SendLiteText;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.message.OfflineMessageDto;
import com.obtazo.nemo.model.message.OfflineSyncDto;
import com.obtazo.nemo.status.model.ChatStatusMapper;
import com.obtazo.nemo.status.model.IChatStatus;
import com.obtazo.nemo.util.Pref;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChattingService implements IChattingService {
	private static final int TIMEOUT_INTERVAL = 30 * 1000;
	/**
	 * Pending outgoing messages keyed by message id. Only sendMessage adds entries and only
	 * removeWaitSendAcks removes them, so an entry stays here until that call succeeds.
	 */
	private final ConcurrentHashMap<String, DomainMessage> waitSendAcks = new ConcurrentHashMap<String, DomainMessage>();
	private final NemoRpcService nemoRpcService;
	private final MessageProcessor messageProcessor;
	private final BroadcastManager broadcastManager;
	private final Pref pref;
	private final RpcRestClient rpcRestClient;

	public ChattingService(NemoRpcService nemoRpcService, MessageProcessor messageProcessor, BroadcastManager broadcastManager, Pref pref, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.messageProcessor = messageProcessor;
		this.broadcastManager = broadcastManager;
		this.pref = pref;
		this.rpcRestClient = rpcRestClient;
	}

	public boolean isMessageResendable(String messageId) {
		DomainMessage domainMessage = waitSendAcks.get(messageId);
		if (domainMessage == null) return false;
		// A pending message is resendable only up to 30000 ms after its create time. For example,
		// one created 31 s ago gives 31000 > 30000, so the result is false. The entry is not
		// removed here.
		if (System.currentTimeMillis() - domainMessage.getCreateTime().getTime() > TIMEOUT_INTERVAL) return false;
		return true;
	}

	public boolean isWaitSendAck(String messageId) {
		return waitSendAcks.containsKey(messageId);
	}

	@Override
	public OfflineSyncDto getNextSync(final int size) throws AsyncException {
		try {
			return rpcRestClient.execute(new RpcRestClient.RequestConfig<OfflineSyncDto>() {

				@Override
				public Requestable<OfflineSyncDto> config(RequestBuilder builder) {
					return builder //
							.withPath("/offlineMessageService/getNextSync") //
							.withAddParam("size", size) //
							.build(OfflineSyncDto.class);
				}
			});
		} catch (DomainException e) {
			// Domain errors from the REST call reach callers as a SyntaxErrorException built
			// without the caught exception.
			throw new SyntaxErrorException();
		}
	}

	@Override
	public DomainMessage convertDomainMessage(OfflineMessageDto offlineMessageDto) {
		// The DTO's send time is a millisecond value wrapped in a Date. Together with id, topic
		// and sender it gives the processor the context it needs to decode the raw payload.
		MessageInfo messageInfo = new MessageInfo(offlineMessageDto.getMessageId(), offlineMessageDto.getTopic(), new Date(offlineMessageDto.getSendTime()), offlineMessageDto.getSenderUid());
		DomainMessage domainMessage = messageProcessor.decode(offlineMessageDto.getData(), messageInfo);
		return domainMessage;
	}

	@Override
	public void acknowledge(final OfflineSyncDto syncDto) throws AsyncException {
		try {
			// Sequence ids are gathered before the request is built, so the config callback only
			// reads a finished list. An empty batch still posts its checkpoint with an empty list.
			final List<String> seqIds = new ArrayList<String>();
			for (OfflineMessageDto dto : syncDto.getMessages()) {
				seqIds.add(dto.getSequenceId());
			}
			rpcRestClient.execute(new RpcRestClient.RequestConfig<Void>() {

				@Override
				public Requestable<Void> config(RequestBuilder builder) {
					// Posted as a JSON body of the form {"checkPoint": ..., "sequenceIds": [...]}.
					final Map<String, Object> json = new HashMap<String, Object>();
					json.put("checkPoint", syncDto.getCheckPoint());
					json.put("sequenceIds", seqIds);
					return builder.withHttpPost() //
							.withPath("/offlineMessageService/acknowledge") //
							.withJsonBody(json)//
							.build(Void.class);
				}
			});

		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public boolean removeWaitSendAcks(String messageId) {
		// the sendMessage in the queue, so it should not resend
		if (nemoRpcService.isSendTextInSendQueue(messageId)) {
			return false;
		}
		// Returns true only when this call actually removed an entry. An unknown id gives false,
		// and so does an id still queued, which also leaves its entry in the map.
		if (waitSendAcks.remove(messageId) != null) {
			return true;
		}
		return false;
	}

	public void sendMessage(DomainMessage message) {
		// Robot-topic messages are neither framed nor tracked. Only a broadcast carrying the
		// message id is made.
		if (ChatGroup.isRobot(message.getChatGroupTopic())) {
			broadcastManager.broadcastSendFromRobot(message.getMessageId());
		} else {
			// The entry is recorded before the frame is handed to sendFrame, so isWaitSendAck is
			// already true while sending.
			waitSendAcks.put(message.getMessageId(), message);
			nemoRpcService.sendFrame(messageProcessor.toSendText(message));
		}
	}

	public void sendReceiveAck(String receiveTextMsgId) {
		nemoRpcService.sendFrame(new ReceiveAck(receiveTextMsgId));
	}

	public void sendStatus(String topic, IChatStatus chatStatus) {
		if (!ChatGroup.isRobot(topic)) {
			String encode = ChatStatusMapper.getInstance().encode(chatStatus);
			// Each status frame gets a fresh random UUID as its id and is addressed to the topic,
			// with the status encoded by the shared mapper instance.
			nemoRpcService.sendFrame(new SendLiteText(UUID.randomUUID().toString(), new Destination(topic), encode));
		}
	}
}
