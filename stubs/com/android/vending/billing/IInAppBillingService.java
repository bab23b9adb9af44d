/*
 * Stand-in for the Play Store's in-app billing v3 service interface
 * (com.android.vending.billing.IInAppBillingService, an AIDL interface). Only the calls the app
 * makes, and a Stub that works for a binder in the same process (no remote transactions).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

/**
 * The billing calls. Answers carry "RESPONSE_CODE" (0 OK, 1 user canceled, 3 billing
 * unavailable, 4 item unavailable, 5 developer error, 6 error, 7 already owned, 8 not owned).
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** Base class of a service implementation: a binder that is its own interface. */
    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a binder from bindService: null for null, and null (with a warning)
         * for a binder that is not a Stub in this process.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            Log.w("IInAppBillingService", "not a local billing binder: " + obj);
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
