/*
 * Wraps a response string in an exception that Jackson writes and rebuilds through the response
 * property. The "@type" name from @JsonTypeInfo tells the decoder which class to build. equals,
 * hashCode and toString depend only on that string, which equals compares null-safely.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class InAppPurchaseInvalidReceiptException extends DomainException {
	private static final long serialVersionUID = -510873951720576577L;

	private final String response;

	@JsonCreator
	public InAppPurchaseInvalidReceiptException(@JsonProperty("response") String response) {
		super();
		this.response = response;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InAppPurchaseInvalidReceiptException other = (InAppPurchaseInvalidReceiptException) obj;
		if (response == null) {
			if (other.response != null)
				return false;
		} else if (!response.equals(other.response))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "purchase_in_app_purchase_invalid_receipt";
	}

	@JsonProperty
	public String getResponse() {
		return response;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: a null response gives 31*1 + 0 = 31; otherwise the result is 31 +
		// response.hashCode().
		result = prime * result + ((response == null) ? 0 : response.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "InAppPurchaseInvalidReceiptException [response=" + response + "]";
	}
}
