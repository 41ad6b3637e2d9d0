package de.evlator.libPayment.googlePlay;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test only: makes the billing stand-in's store report the purchases a test puts in (the stand-in
 * itself answers unpaid). Each is reported for the product type it is put in for.
 */
@Implements(className = "com.android.billingclient.api.EmptyStoreBillingClient", isInAndroidSdk = false)
public class StoreWithPurchasesShadow {
    public static final List<Purchase> subscriptions = new ArrayList<>();

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        final List<Purchase> answer = "subs".equals(params.getProductType()) ? new ArrayList<>(subscriptions) : new ArrayList<Purchase>();
        new Handler(Looper.getMainLooper()).post(() -> listener.onQueryPurchasesResponse(new BillingResult(0, ""), answer));
    }
}
