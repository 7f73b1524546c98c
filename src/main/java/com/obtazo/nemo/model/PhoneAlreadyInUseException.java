/*
 * Reports a phone number as a domain error, together with the uid, username and nickname carried
 * with it. Jackson writes the four values through the annotated getters and rebuilds the object by
 * passing the same four named properties to the JsonCreator constructor. JsonTypeInfo adds a type
 * name. equals and hashCode use all four fields, so two instances match only when every field
 * matches, with null equal only to null.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class PhoneAlreadyInUseException extends DomainException {
	private static final long serialVersionUID = 8605556196009097075L;
	private final String phone;
	private final String uid;
	private final String username;
	private final String nickname;
	
	@JsonCreator
	public PhoneAlreadyInUseException(@JsonProperty("phone") String phone, @JsonProperty("uid") String uid, @JsonProperty("username") String username, @JsonProperty("nickname") String nickname) {
		this.phone = phone;
		this.uid = uid;
		this.username = username;
		this.nickname = nickname;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Fields are compared in alphabetical order, and the first mismatch returns false without
		// checking the rest.
		PhoneAlreadyInUseException other = (PhoneAlreadyInUseException) obj;
		if (nickname == null) {
			if (other.nickname != null)
				return false;
		} else if (!nickname.equals(other.nickname))
			return false;
		if (phone == null) {
			if (other.phone != null)
				return false;
		} else if (!phone.equals(other.phone))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "phone_already_in_use";
	}

	@JsonProperty
	public String getNickname() {
		return nickname;
	}

	@JsonProperty
	public String getPhone() {
		return phone;
	}

	@JsonProperty
	public String getUid() {
		return uid;
	}

	@JsonProperty
	public String getUsername() {
		return username;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With all four fields null, the steps give 31, 961, 29791 and then 923521. Reordering
		// these lines changes the hash values but not which objects are equal.
		result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "PhoneAlreadyInUseException [phone=" + phone + ", uid=" + uid + ", username=" + username + ", nickname=" + nickname + "]";
	}

}
