/*
 * A domain error with no fields of its own: it only supplies a fixed message key and a Jackson
 * type name.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PubChannelSubscribeException extends DomainException {
	private static final long serialVersionUID = 6490383553824023333L;

	@Override
	public String getI18nKey() {
		return "pub_channel_subscribe_fail";
	}
	
}
