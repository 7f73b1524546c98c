/*
 * Wraps one palPlusId string as a domain error whose value survives a Jackson round trip, because
 * the constructor parameter and the getter use the same property name and JsonTypeInfo adds a type
 * name. equals, hashCode and toString all derive from that single field.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class PalPlusIdAlreadyInUseException extends DomainException {

	/**
	 * Fixed serialization version: changing it makes instances serialized under the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -9931234256666L;
	private final String palPlusId;
	
	@JsonCreator
	public PalPlusIdAlreadyInUseException(@JsonProperty("palPlusId") String palPlusId) {
		this.palPlusId = palPlusId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PalPlusIdAlreadyInUseException other = (PalPlusIdAlreadyInUseException) obj;
		if (palPlusId == null) {
			if (other.palPlusId != null)
				return false;
		} else if (!palPlusId.equals(other.palPlusId))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "pal_plus_id_already_in_use";
	}

	@JsonProperty
	public String getPalPlusId() {
		return palPlusId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes to 31*1+0 = 31; otherwise the result is 31 plus the string's hash,
		// wrapping on overflow.
		result = prime * result + ((palPlusId == null) ? 0 : palPlusId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "PalPlusIdAlreadyInUseException{palPlusId='" + palPlusId + "'}";
	}
	
}
