/*
 * Carries the rejected palPlusId string in a final exception that Jackson writes as the palPlusId
 * property and rebuilds through the @JsonCreator constructor. equals and hashCode both rest on
 * that one field, compared null-safely, and toString quotes its value.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class InvalidPalPlusIdException extends DomainException {
	private static final long serialVersionUID = -996719L;
	
	private final String palPlusId;
	
	@JsonCreator
	public InvalidPalPlusIdException(@JsonProperty("palPlusId")String palPlusId) {
		super();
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
		InvalidPalPlusIdException other = (InvalidPalPlusIdException) obj;
		if (palPlusId == null) {
			if (other.palPlusId != null)
				return false;
		} else if (!palPlusId.equals(other.palPlusId))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "invalid_pal_plus_id";
	}

	@JsonProperty
	public String getPalPlusId() {
		return palPlusId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((palPlusId == null) ? 0 : palPlusId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// The value is wrapped in single quotes: "abc" prints as
		// InvalidPalPlusIdException{palPlusId='abc'}, and a null prints as 'null'.
		return "InvalidPalPlusIdException{" +
				"palPlusId='" + palPlusId + '\'' +
				'}';
	}
}
