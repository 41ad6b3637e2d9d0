// Stand-in for Google Play's in-app billing service interface
// (com.android.vending.billing.IInAppBillingService, the AIDL of billing API 3; not served by any
// registry here). Whatever binder it is given, it answers UNPAID: billing is supported, there are
// no purchases, and buying is unavailable (BILLING_UNAVAILABLE), so no purchase can be made.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return RESULT_OK;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", RESULT_OK);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return bundle;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return bundle;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
