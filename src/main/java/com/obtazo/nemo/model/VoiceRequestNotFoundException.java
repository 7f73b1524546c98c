/*
 * Carries a raw phone number string as a domain error. Jackson rebuilds it by passing the
 * rawPhoneNumber property to the JsonCreator constructor and writes it back through the matching
 * getter, with JsonTypeInfo adding a type name. The class is final, and equals, hashCode and
 * toString depend only on that one field.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class VoiceRequestNotFoundException extends DomainException {

	private static final long serialVersionUID = -4869009683999046031L;
	private final String rawPhoneNumber;
	
	@JsonCreator
	public VoiceRequestNotFoundException(@JsonProperty("rawPhoneNumber") String rawPhoneNumber) {
		this.rawPhoneNumber = rawPhoneNumber;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VoiceRequestNotFoundException other = (VoiceRequestNotFoundException) obj;
		// A null number equals only another null number. Non-null numbers compare by exact string
		// content, so differently formatted forms of the same number are unequal.
		if (rawPhoneNumber == null) {
			if (other.rawPhoneNumber != null)
				return false;
		} else if (!rawPhoneNumber.equals(other.rawPhoneNumber))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "error_voice_request_not_found";
	}

	@JsonProperty
	public String getRawPhoneNumber() {
		return rawPhoneNumber;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null number hashes to 31; otherwise the result is 31 plus the string's hash, wrapping
		// on overflow.
		result = prime * result + ((rawPhoneNumber == null) ? 0 : rawPhoneNumber.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "VoiceRequestNotFoundException [rawPhoneNumber=" + rawPhoneNumber + "]";
	}

}
