/*
 * Wraps one sticker code as a domain error with its own message key. Jackson writes the code
 * through the final getter and rebuilds the error via the JsonCreator constructor. equals,
 * hashCode and toString all derive from that one field.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class StickerCanNotVisibleException extends DomainException  {
	
	private static final long serialVersionUID = 6966408982659303372L;
	private final String stickerCode;
	
	@JsonCreator
	public StickerCanNotVisibleException(@JsonProperty("stickerCode") String stickerCode) {
		this.stickerCode = stickerCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StickerCanNotVisibleException other = (StickerCanNotVisibleException) obj;
		if (stickerCode == null) {
			if (other.stickerCode != null)
				return false;
		} else if (!stickerCode.equals(other.stickerCode))
			return false;
		return true;
	}
	
	@Override
	public String getI18nKey() {
		return "sticker_can_not_visible";
	}
	
	/**
	 * final keeps subclasses from changing the stickerCode value that gets serialized.
	 */
	@JsonProperty
	public final String getStickerCode() {
		return stickerCode;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null code hashes to 31; otherwise the result is 31 plus the code's own hash.
		result = prime * result + ((stickerCode == null) ? 0 : stickerCode.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "StickerCanNotVisibleException [stickerCode=" + stickerCode + "]";
	}
	
}
