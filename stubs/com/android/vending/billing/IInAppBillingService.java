/*
 * Stand-in for Google Play's in-app billing v3 service (AIDL IInAppBillingService; a billing
 * service): billing is unavailable, no purchase is owned and none can be bought. A bound binder's
 * own local interface (a test's) is used as it is; any other binder, or none, gets these unpaid
 * answers.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
  int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public static IInAppBillingService asInterface(IBinder binder) {
      IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IInAppBillingService) {
        return (IInAppBillingService) local;
      }
      return new Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
          return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
          return unavailable();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
          return unavailable();
        }
      };
    }

    private static Bundle unavailable() {
      Bundle response = new Bundle();
      response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
      return response;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
