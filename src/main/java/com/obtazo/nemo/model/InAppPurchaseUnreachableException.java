/*
 * A field-less exception whose instances are interchangeable. equals accepts any instance of this
 * type or a subclass, and hashCode returns one constant so that equal objects hash alike.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class InAppPurchaseUnreachableException extends DomainException {
	private static final long serialVersionUID = 4086749368033303114L;

	@JsonCreator
	public InAppPurchaseUnreachableException() {
		super();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// instanceof is false for null, so no separate null check is needed.
		return obj instanceof InAppPurchaseUnreachableException;
	}

	@Override
	public String getI18nKey() {
		return "purchase_in_app_purchase_unreachable";
	}

	@Override
	public int hashCode() {
		return -1234123;
	}

	@Override
	public String toString() {
		return "InAppPurchaseUnreachableException []";
	}
}
