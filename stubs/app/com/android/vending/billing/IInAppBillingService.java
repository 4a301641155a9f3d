package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing service interface (billing is not rebuilt here): only
 * the calls the app makes. {@link Stub#asInterface} hands back a service living in this process
 * and nothing for any other binder, so without a store the app stays unpaid.
 */
public interface IInAppBillingService extends IInterface {
  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken)
      throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder b) {
      IInterface local = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
      // In this stub a binder from another process gives null, unlike AIDL-generated asInterface,
      // which wraps it in a proxy.
      return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
