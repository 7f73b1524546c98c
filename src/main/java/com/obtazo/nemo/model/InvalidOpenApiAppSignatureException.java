/*
 * A field-less exception reporting the same error_open_api key as InvalidOpenApiAppKeyException,
 * so only the "@type" name in its JSON tells the two apart on decoding. equals accepts any
 * instance of this type or a subclass, and hashCode is one constant.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class InvalidOpenApiAppSignatureException extends DomainException {
	private static final long serialVersionUID = -4971032354335744155L;

	@JsonCreator
	public InvalidOpenApiAppSignatureException() {
		super();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		return obj instanceof InvalidOpenApiAppSignatureException;
	}

	@Override
	public String getI18nKey() {
		return "error_open_api";
	}

	@Override
	public int hashCode() {
		return -1234123;
	}

	@Override
	public String toString() {
		return "InvalidOpenApiAppSignatureException []";
	}
}
