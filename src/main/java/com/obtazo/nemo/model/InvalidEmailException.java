/*
 * Holds the rejected email string in an exception that serializes it as the email property and is
 * rebuilt from it by the @JsonCreator constructor. The class is final and marked LogAsWarn. equals
 * uses an exact class check and a null-safe comparison of email, which matches what hashCode
 * hashes.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class InvalidEmailException extends DomainException {
	private static final long serialVersionUID = 7156480928318764916L;
	
	private final String email;

	@JsonCreator
	public InvalidEmailException(@JsonProperty("email")String email) {
		super();
		this.email = email;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InvalidEmailException other = (InvalidEmailException) obj;
		// Case matters here: String.equals treats "A@x" and "a@x" as different.
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "invalid_email";
	}

	@JsonProperty
	public String getEmail() {
		return email;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "InvalidEmailException [email=" + email + "]";
	}
}
