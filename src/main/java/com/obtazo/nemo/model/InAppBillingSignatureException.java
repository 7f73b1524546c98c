/*
 * Carries a map from purchase id to product id as an exception that round-trips through JSON under
 * the property productIdsByPurchaseId. Equality and hashing rest on that map alone through
 * Map.equals and Map.hashCode. Two exceptions therefore match when their maps hold the same
 * entries, whatever the map implementation or iteration order.
 */
package com.obtazo.nemo.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class InAppBillingSignatureException extends DomainException {
	private static final long serialVersionUID = 3160751559521309658L;

	private final Map<String, String> productIdsByPurchaseId;

	@JsonCreator
	public InAppBillingSignatureException(@JsonProperty("productIdsByPurchaseId") Map<String, String> productIdsByPurchaseId) {
		super();
		// The map reference is stored as given, so later changes made through it show in the
		// getter, equals and hashCode.
		this.productIdsByPurchaseId = productIdsByPurchaseId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InAppBillingSignatureException other = (InAppBillingSignatureException) obj;
		if (productIdsByPurchaseId == null) {
			if (other.productIdsByPurchaseId != null)
				return false;
		} else if (!productIdsByPurchaseId.equals(other.productIdsByPurchaseId))
			return false;
		return true;
	}

	@Override
	public String getI18nKey() {
		return "pruchase_in_app_billing_signature";
	}

	@JsonProperty
	public Map<String, String> getProductIdsByPurchaseId() {
		return productIdsByPurchaseId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null map hashes as 31*1 + 0 = 31.
		result = prime * result + ((productIdsByPurchaseId == null) ? 0 : productIdsByPurchaseId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "InAppBillingSignatureException [productIdsByPurchaseId=" + productIdsByPurchaseId + "]";
	}
}
