/*
 * Carries a single sticker code as a domain error, marked with LogAsWarn and a Jackson type name.
 * The JsonCreator constructor and the final JsonProperty getter share the stickerCode name, so the
 * error survives a write and a read.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class StickerNotFoundException extends DomainException {
	private static final long serialVersionUID = -8418158504725592009L;
	private final String stickerCode;
	
	@JsonCreator
	public StickerNotFoundException(@JsonProperty("stickerCode") String stickerCode) {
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
		// Only an object of exactly this class with the same code is equal, or one where both
		// codes are null.
		StickerNotFoundException other = (StickerNotFoundException) obj;
		if (stickerCode == null) {
			if (other.stickerCode != null)
				return false;
		} else if (!stickerCode.equals(other.stickerCode))
			return false;
		return true;
	}
	
	@Override
	public String getI18nKey() {
		return "sticker_not_found";
	}
	
	@JsonProperty
	public final String getStickerCode() {
		return stickerCode;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For the code "x" (hash 120), this gives 31*1+120 = 151.
		result = prime * result + ((stickerCode == null) ? 0 : stickerCode.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "StickerNotFoundException [stickerCode=" + stickerCode + "]";
	}
}
