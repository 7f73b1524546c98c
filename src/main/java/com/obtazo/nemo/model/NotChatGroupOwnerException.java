/*
 * Holds a topic and a uid as a domain error with a fixed message key. The JsonCreator constructor
 * and the JsonProperty getters share the names topic and uid, so Jackson can write the error and
 * rebuild it. JsonTypeInfo records a type name for the reader.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class NotChatGroupOwnerException extends DomainException {
	private static final long serialVersionUID = 1153397392919548934L;
	private final String topic;
	private final String uid;
	
	@JsonCreator
	public NotChatGroupOwnerException(@JsonProperty("topic") String topic, @JsonProperty("uid") String uid) {
		this.topic = topic;
		this.uid = uid;
	}

	@Override
	public String getI18nKey() {
		return "not_chat_group_owner";
	}
	
	@JsonProperty
	public String getTopic() {
		return topic;
	}
	
	@JsonProperty
	public String getUid() {
		return uid;
	}
	
}
