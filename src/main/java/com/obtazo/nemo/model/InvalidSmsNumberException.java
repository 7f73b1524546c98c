/*
 * Carries an SMS number string as received, under the JSON property rawPhoneNumber, in a final
 * exception marked LogAsWarn and keyed invalid_sms_number. It shares its field and JSON property
 * name with InvalidPhoneNumberException, so only the "@type" name decides which class a decoded
 * document becomes.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class InvalidSmsNumberException extends DomainException {
	private static final long serialVersionUID = 4793186361718586868L;
	
	private final String rawPhoneNumber;

	@JsonCreator
	public InvalidSmsNumberException(@JsonProperty("rawPhoneNumber")String rawPhoneNumber) {
		super();
		this.rawPhoneNumber = rawPhoneNumber;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check keeps an InvalidPhoneNumberException holding the same number from
		// comparing equal.
		if (getClass() != obj.getClass())
			return false;
		InvalidSmsNumberException other = (InvalidSmsNumberException) obj;
		if (rawPhoneNumber == null) {
			if (other.rawPhoneNumber != null)
				return false;
		} else if (!rawPhoneNumber.equals(other.rawPhoneNumber))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "invalid_sms_number";
	}

	@JsonProperty
	public String getRawPhoneNumber() {
		return rawPhoneNumber;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: a null number hashes to 31*1 + 0 = 31.
		result = prime * result + ((rawPhoneNumber == null) ? 0 : rawPhoneNumber.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "InvalidSmsNumberException [rawPhoneNumber=" + rawPhoneNumber + "]";
	}
}
