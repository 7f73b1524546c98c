/*
 * Carries a purchase id and a product id as a domain error. The JsonCreator constructor takes the
 * same property names that the annotated getters emit, so Jackson can write the error and rebuild
 * it. JsonTypeInfo adds a type name that lets the reader choose this class. equals, hashCode and
 * toString all rest on the two ids.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PurchaseDuplicateException extends DomainException {
	
	private static final long serialVersionUID = -8817119449327272617L;
	private final String purchaseId;
	private final String productId;
	
	@JsonCreator
	public PurchaseDuplicateException(@JsonProperty("purchaseId") String purchaseId, @JsonProperty("productId") String productId) {
		this.purchaseId = purchaseId;
		this.productId = productId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The exact class match above keeps subclasses unequal. productId is checked first, and a
		// null id equals only another null.
		PurchaseDuplicateException other = (PurchaseDuplicateException) obj;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		if (purchaseId == null) {
			if (other.purchaseId != null)
				return false;
		} else if (!purchaseId.equals(other.purchaseId))
			return false;
		return true;
	}
	
	@Override
	public String getI18nKey() {
		return "purchase_duplicate";
	}
	
	@JsonProperty
	public String getProductId() {
		return productId;
	}
	
	@JsonProperty
	public String getPurchaseId() {
		return purchaseId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both ids null, the result is 31*(31*1+0)+0 = 961.
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((purchaseId == null) ? 0 : purchaseId.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "PurchaseDuplicateException [purchaseId=" + purchaseId + ", productId=" + productId + "]";
	}

}
