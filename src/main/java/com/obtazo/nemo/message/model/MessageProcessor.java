/*
 * Thin entry point between wire frames and domain messages that hands all JSON work to
 * JacksonMessageDataMapper. fromReceiveText builds a MessageInfo from the frame's id, topic, send
 * time and sender, then decodes the frame data. toSendText packs the encoded message with its id,
 * destination and push flag.
 */
package com.obtazo.nemo.message.model;

import com.obtazo.nemo.endpoint.frame.ReceiveText;
import com.obtazo.nemo.endpoint.frame.SendText;

import java.util.Date;

public class MessageProcessor {

	private static MessageProcessor INSTANCE;

	public static MessageProcessor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MessageProcessor();
		}
		return INSTANCE;
	}

	private MessageProcessor() {
	}

	public DomainMessage decode(final String message, final MessageInfo messageInfo) {
		return JacksonMessageDataMapper.getInstance().decode(message, messageInfo);
	}

	public String encode(final IDomainMessage domainMessage) {
		return JacksonMessageDataMapper.getInstance().encode(domainMessage);
	}

	public DomainMessage fromReceiveText(final ReceiveText frame) {
		// The frame's send time is taken as epoch milliseconds for the Date.
		MessageInfo messageInfo = new MessageInfo(frame.getMessageId(), frame.getDestination().getTopic(), new Date(frame.getSendTime()), frame.getSenderUid());
		return JacksonMessageDataMapper.getInstance().decode(frame.getData(), messageInfo);
	}

	public SendText toSendText(final IDomainMessage domainMessage) {
		return new SendText(domainMessage.getMessageId(), domainMessage.createDestination(), encode(domainMessage), domainMessage.requirePush());
	}
}
