/* Stand-in for the Fortumo SDK's request builder. */
package com.fortumo.android;

public class PaymentRequestBuilder {
  private String serviceId;
  private String productName;

  /**
   * This stub drops the in-app secret, consumable flag, display string and icon.
   */
  public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
    this.serviceId = serviceId;
    return this;
  }

  public PaymentRequestBuilder setProductName(String productName) {
    this.productName = productName;
    return this;
  }

  public PaymentRequestBuilder setConsumable(boolean consumable) {
    return this;
  }

  public PaymentRequestBuilder setDisplayString(String displayString) {
    return this;
  }

  public PaymentRequestBuilder setIcon(int iconResId) {
    return this;
  }

  public PaymentRequest build() {
    return new PaymentRequest(serviceId, productName);
  }
}
