/*
 * Holds a replier uid and an artwork id as a domain error with its own message key. Jackson writes
 * both fields through the annotated getters and rebuilds the object via the JsonCreator
 * constructor under the same names. JsonTypeInfo adds a type name. equals and hashCode agree
 * because both look at exactly these two fields.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ReplyTooFastException extends DomainException {

	/**
	 * Fixed serialization version: changing it breaks reading instances that were serialized under
	 * the old value.
	 */
	private static final long serialVersionUID = -2499531313227460959L;
	private final String replierUid;
	private final String artworkId;
	
	@JsonCreator
	public ReplyTooFastException(@JsonProperty("replierUid") String replierUid, @JsonProperty("artworkId") String artworkId) {
		this.replierUid = replierUid;
		this.artworkId = artworkId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReplyTooFastException other = (ReplyTooFastException) obj;
		if (artworkId == null) {
			if (other.artworkId != null)
				return false;
		} else if (!artworkId.equals(other.artworkId))
			return false;
		if (replierUid == null) {
			if (other.replierUid != null)
				return false;
		} else if (!replierUid.equals(other.replierUid))
			return false;
		return true;
	}

	@JsonProperty
	public String getArtworkId() {
		return artworkId;
	}

	@Override
	public String getI18nKey() {
		return "artwork_reply_too_fast";
	}

	@JsonProperty
	public String getReplierUid() {
		return replierUid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// artworkId is folded in before replierUid. With artworkId "a" (hash 97) and replierUid
		// null, the result is 31*(31*1+97)+0 = 3968.
		result = prime * result + ((artworkId == null) ? 0 : artworkId.hashCode());
		result = prime * result + ((replierUid == null) ? 0 : replierUid.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "ReplyTooFastException [replierUid=" + replierUid + ", artworkId=" + artworkId + "]";
	}

}
