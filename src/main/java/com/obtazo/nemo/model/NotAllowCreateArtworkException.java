/*
 * Carries a uid in an exception that Jackson writes and rebuilds through the uid property and that
 * reports the key artwork_not_allow_create. equals, hashCode and toString use only uid. equals
 * demands the exact same class, so a subclass instance never equals a base instance.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class NotAllowCreateArtworkException extends DomainException {
	private static final long serialVersionUID = -2499531313227460959L;

	private final String uid;

	@JsonCreator
	public NotAllowCreateArtworkException(@JsonProperty("uid") String uid) {
		super();
		this.uid = uid;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotAllowCreateArtworkException other = (NotAllowCreateArtworkException) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "artwork_not_allow_create";
	}

	@JsonProperty
	public String getUid() {
		return uid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: a null uid gives 31; otherwise the result is 31 + uid.hashCode().
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "NotAllowCreateArtworkException [uid=" + uid + "]";
	}
}
