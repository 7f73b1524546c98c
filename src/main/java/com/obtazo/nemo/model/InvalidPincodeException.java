/*
 * Carries the rejected pincode in a final exception that is written and rebuilt through the
 * pincode JSON property and marked LogAsWarn. It declares no equals or hashCode, so comparison is
 * inherited and cannot look at the private pincode.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class InvalidPincodeException extends DomainException {
	private static final long serialVersionUID = 4715648092831764916L;

	private final String pincode;

	@JsonCreator
	public InvalidPincodeException(@JsonProperty("pincode") String pincode) {
		super();
		this.pincode = pincode;
	}

	@Override
	public String getI18nKey() {
		return "invalid_pincode";
	}

	@JsonProperty
	public String getPincode() {
		return pincode;
	}

}
