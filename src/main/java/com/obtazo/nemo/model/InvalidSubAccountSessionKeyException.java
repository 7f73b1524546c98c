/*
 * Carries the rejected session key in a final exception marked LogAsWarn, written and rebuilt
 * through the sessionKey JSON property. It declares no equals or hashCode, so comparison does not
 * consider sessionKey.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class InvalidSubAccountSessionKeyException extends DomainException {
	private static final long serialVersionUID = -4869524637591428576L;
	
	private final String sessionKey;
	
	@JsonCreator
	public InvalidSubAccountSessionKeyException(@JsonProperty("sessionKey")String sessionKey) {
		super();
		this.sessionKey = sessionKey;
	}

	@Override
	public String getI18nKey() {
		return "invalid_sub_account_session_key";
	}

	@JsonProperty
	public String getSessionKey() {
		return sessionKey;
	}
}
