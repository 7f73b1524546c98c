/*
 * A field-less exception with the key error_open_api, the same key
 * InvalidOpenApiAppSignatureException reports. equals accepts any instance of this type or a
 * subclass, and the constant hashCode keeps equal objects hashing alike.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class InvalidOpenApiAppKeyException extends DomainException {
	private static final long serialVersionUID = 3572245536067481878L;

	@JsonCreator
	public InvalidOpenApiAppKeyException() {
		super();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		return obj instanceof InvalidOpenApiAppKeyException;
	}

	@Override
	public String getI18nKey() {
		return "error_open_api";
	}

	@Override
	public int hashCode() {
		return -9433123;
	}

	@Override
	public String toString() {
		return "InvalidOpenApiAppKeyException []";
	}
}
