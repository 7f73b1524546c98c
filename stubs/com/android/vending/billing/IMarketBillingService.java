/*
 * Stand-in for Google Play's in-app billing v2 service (AIDL IMarketBillingService; a billing
 * service): every request answers RESULT_BILLING_UNAVAILABLE with no request id, so nothing is
 * ever bought. A bound binder's own local interface (a test's) is used as it is; any
 * other binder, or none, gets the unpaid answers.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
  int RESULT_BILLING_UNAVAILABLE = 3;

  Bundle sendBillingRequest(Bundle request) throws RemoteException;

  abstract class Stub extends Binder implements IMarketBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

    public static IMarketBillingService asInterface(IBinder binder) {
      IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IMarketBillingService) {
        return (IMarketBillingService) local;
      }
      return new Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
          Bundle response = new Bundle();
          response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
          return response;
        }
      };
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
