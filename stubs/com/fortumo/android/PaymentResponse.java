/* Stand-in for the Fortumo SDK's payment response: always "not sent", nothing billed. */
package com.fortumo.android;

public class PaymentResponse {
  public static final int MESSAGE_STATUS_NOT_SENT = 0;

  private final PaymentRequest request;

  PaymentResponse(PaymentRequest request) {
    this.request = request;
  }

  public String getServiceId() {
    return request.serviceId;
  }

  /**
   * Always not-sent here, while Fortumo's response reports the real status, such as billed or
   * pending.
   */
  public int getBillingStatus() {
    return MESSAGE_STATUS_NOT_SENT;
  }

  public String getProductName() {
    return request.productName;
  }

  public String getCreditName() {
    return null;
  }

  public String getCreditAmount() {
    return null;
  }

  public String getPriceCurrency() {
    return null;
  }

  public String getPriceAmount() {
    return null;
  }

  public String getMessageId() {
    return null;
  }

  public String getUserId() {
    return null;
  }

  public String getSku() {
    return null;
  }

  public String getPaymentCode() {
    return null;
  }
}
