/*
 * Holds a replier uid and an artwork id as a domain error. Jackson rebuilds it by passing the two
 * named properties to the JsonCreator constructor and writes them back through the annotated
 * getters under the same names. JsonTypeInfo adds a type name so the reader can pick this class.
 * equals and hashCode both look at exactly these two fields, so instances with the same values
 * compare equal and hash alike.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class NotAllowReplyException extends DomainException {

	private static final long serialVersionUID = -2499531313227460959L;
	private final String replierUid;
	private final String artworkId;
	
	@JsonCreator
	public NotAllowReplyException(@JsonProperty("replierUid") String replierUid, @JsonProperty("artworkId") String artworkId) {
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
		// The getClass check above means a subclass instance never equals this one, and a null
		// field matches only another null.
		NotAllowReplyException other = (NotAllowReplyException) obj;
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
		return "artwork_not_allow_reply";
	}
	
	@JsonProperty
	public String getReplierUid() {
		return replierUid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null, the result is 31*(31*1+0)+0 = 961; the int arithmetic wraps on
		// overflow.
		result = prime * result + ((artworkId == null) ? 0 : artworkId.hashCode());
		result = prime * result + ((replierUid == null) ? 0 : replierUid.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "NotAllowReplyException [replierUid=" + replierUid + ", artworkId=" + artworkId + "]";
	}

}
