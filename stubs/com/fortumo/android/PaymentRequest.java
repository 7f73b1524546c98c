/* Stand-in for the Fortumo SDK's payment request. */
package com.fortumo.android;

public final class PaymentRequest {
  final String serviceId;
  final String productName;

  PaymentRequest(String serviceId, String productName) {
    this.serviceId = serviceId;
    this.productName = productName;
  }
}
