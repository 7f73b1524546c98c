/*
 * Carries the four identifiers of a rejected Fortumo purchase as an exception that round-trips
 * through JSON. The @JsonCreator constructor rebuilds it from the properties productId,
 * fortumoUserId, fortumoPaymentCode and fortumoProductName, and the matching @JsonProperty getters
 * write them back out. equals, hashCode and toString all use these four fields, so a decoded copy
 * equals the instance that was encoded.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class FortumoInvalidPurchaseException extends DomainException {
	private static final long serialVersionUID = -5844277796064463958L;

	private final String productId;
	private final String fortumoUserId;
	private final String fortumoPaymentCode;
	private final String fortumoProductName;

	/**
	 * Each argument may be null and is stored as given; a JSON document that lacks one of the
	 * properties yields null for that field.
	 */
	@JsonCreator
	public FortumoInvalidPurchaseException(@JsonProperty("productId") String productId, @JsonProperty("fortumoUserId") String fortumoUserId,
			@JsonProperty("fortumoPaymentCode") String fortumoPaymentCode, @JsonProperty("fortumoProductName") String fortumoProductName) {
		super();
		this.productId = productId;
		this.fortumoUserId = fortumoUserId;
		this.fortumoPaymentCode = fortumoPaymentCode;
		this.fortumoProductName = fortumoProductName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FortumoInvalidPurchaseException other = (FortumoInvalidPurchaseException) obj;
		// Every field is compared null-safely: two nulls match, but null against a value does not.
		if (fortumoPaymentCode == null) {
			if (other.fortumoPaymentCode != null)
				return false;
		} else if (!fortumoPaymentCode.equals(other.fortumoPaymentCode))
			return false;
		if (fortumoProductName == null) {
			if (other.fortumoProductName != null)
				return false;
		} else if (!fortumoProductName.equals(other.fortumoProductName))
			return false;
		if (fortumoUserId == null) {
			if (other.fortumoUserId != null)
				return false;
		} else if (!fortumoUserId.equals(other.fortumoUserId))
			return false;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		return true;
	}

	@JsonProperty
	public String getFortumoPaymentCode() {
		return fortumoPaymentCode;
	}

	@JsonProperty
	public String getFortumoProductName() {
		return fortumoProductName;
	}

	@JsonProperty
	public String getFortumoUserId() {
		return fortumoUserId;
	}

	@Override
	@JsonIgnore
	public String getI18nKey() {
		return "fortumo_exception";
	}

	@JsonProperty
	public String getProductId() {
		return productId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are folded in the same order equals checks them, with null counting as 0; for
		// example, all four null gives 31*31*31*31 = 923521.
		result = prime * result + ((fortumoPaymentCode == null) ? 0 : fortumoPaymentCode.hashCode());
		result = prime * result + ((fortumoProductName == null) ? 0 : fortumoProductName.hashCode());
		result = prime * result + ((fortumoUserId == null) ? 0 : fortumoUserId.hashCode());
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "FortumoInvalidPurchaseException [productId=" + productId + ", fortumoUserId=" + fortumoUserId + ", fortumoPaymentCode=" +
				fortumoPaymentCode + ", fortumoProductName=" + fortumoProductName + "]";
	}
}
