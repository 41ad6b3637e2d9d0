/*
 * Wraps the Google Play In-app Billing version 3 service: it binds to the service, keeps a sorted
 * array of purchased SKUs saved as a JSON array in private shared preferences, and turns
 * buy-intent and purchase-result flows into listener callbacks. Purchase listing and buy-intent
 * requests run on a caller-supplied background Looper through BackgroundHandler. Their results are
 * posted back to the main Looper through ForegroundHandler, where the purchased set is updated and
 * listeners fire. Both handlers exist only from a successful onServiceConnected until
 * onServiceDisconnected, so sendToBackground returns false outside that window. Each purchase data
 * string is checked with SHA1withRSA against the constructor's key before its SKU is counted.
 */
package de.evlator.gong.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Context class for payment handling.</p>
 *
 * <p>
 * Uses the Google Play In-app Billing API (version 3).</p>
 *
 * <p>
 * Usage:<ul>
 * <li>create a new <code>PaymentContext</code> instance, passing the app's public key and a <code>Looper</code> to handle background data processing</li>
 * <li>call <code>bind()</code> in an Activity's <code>onCreate(Bundle)</code> method to enable fetching of purchase data</li>
 * <li>register a <code>IPaymentContextListener</code> on the context to receive payment data/error updates</li>
 * <li>call {@link #getBuySubscriptionIntent(String, OnBuyIntentListener)} or {@link #getBuyInAppProductIntent(String, OnBuyIntentListener)}
 * to receive a <code>PendingIntent</code> to be used for purchasing a subscription/in app product; applications should call the given
 * Activity's <code>startIntentSender(...)</code> method</li>
 * <li>implement a <code>void onActivityResult(int, int, Intent)</code> method in the called Activity and forward the data to
 * {@link #handlePurchaseActivityResult(int, Intent, OnPurchaseFinishedListener)} to handle the result</li>
 * <li>call <code>unbind()</code> in an Activity's <code>onDestroy()</code> to remove the binding and unregister the <code>IPaymentContextListener</code></li>
 * </ul>
 * </p>
 */
public final class PaymentContext {

    /**
     * Listener for buy intent events.
     */
    public interface OnBuyIntentListener {

        /**
         * Called after a buy intent has been fetched successfully.
         */
        void onBuyIntentReceived(String sku, PendingIntent pendingIntent);

        /**
         * Called when a buy intent could not be fetched.
         */
        void onBuyIntentFailed(String sku, String message);

    }

    /**
     * Listener for purchasing finished event.
     */
    public interface OnPurchaseFinishedListener {

        /**
         * Called when a purchase has finished successfully.
         */
        void onPurchaseFinished(String developerPayload, String orderId, String purchaseToken);
        
        /**
         * Called when the user has cancelled a purchase.
         */
        void onPurchaseAborted();
        
        /**
         * Called when the current SKU is already owned by the user.
         */
        void onPurchaseAlreadyOwned();
        
        /**
         * Called when a purchase has failed.
         */
        void onPurchaseFailed(String message);
        
    }

    /**
     * Listener for data events.
     */
    public interface IPaymentContextListener {
        
        /**
         * Called when the payment service could not provide us with data about purchases.
         */
        void onFetchingPurchasesFailed(PaymentContext context, String message);

        /**
         * Called when the set of purchases has been updated.
         */
        void onPurchasesUpdated(PaymentContext context);
        
    }

    /**
     * Item type strings passed to the billing service; handleGetPurchases queries subscriptions
     * first (type index 0), then in-app products.
     */
    private static final String ITEM_TYPE_IN_APP_PRODUCT = "inapp";
    private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    /**
     * Only these two response codes get special handling; every other code is turned into text by
     * getResponseDesc.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0; // success
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure: Trying to purchase an item that is already owned

    /**
     * Indexed by billing response code, so getResponseDesc(7) returns "ITEM_ALREADY_OWNED" and any
     * code outside 0..8 falls back to a generic message with the number appended.
     */
    private static final String[] BILLING_RESPONSE_RESULT_MESSAGES = {
        "OK",
        "USER_CANCELED",
        "UNKNOWN",
        "BILLING_UNAVAILABLE",
        "ITEM_UNAVAILABLE",
        "DEVELOPER_ERROR",
        "ERROR",
        "ITEM_ALREADY_OWNED",
        "ITEM_NOT_OWNED"
    };

    /**
     * Version sent with every service call, including both isBillingSupported checks in
     * onServiceConnected.
     */
    private static final int API_VERSION = 3;

    /**
     * Codes 1 and 4 are handled by BackgroundHandler on the caller's Looper; codes 2, 3, 5 and 6
     * carry results to ForegroundHandler on the main Looper.
     */
    private static final int MSG_GET_PURCHASES = 1;
    private static final int MSG_GET_PURCHASES_SUCCESS = 2;
    private static final int MSG_GET_PURCHASES_FAILURE = 3;
    private static final int MSG_GET_BUY_INTENT = 4;
    private static final int MSG_GET_BUY_INTENT_SUCCESS = 5;
    private static final int MSG_GET_BUY_INTENT_FAILURE = 6;

    /**
     * Keys read from the Bundles and Intents returned by the billing service.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Application context taken from the constructor argument; used for preferences, package name,
     * binding and the main Looper.
     */
    private Context aContext;
    /**
     * Decoded once in the constructor and used for every signature check.
     */
    private PublicKey aKey;

    /**
     * One instance for the whole lifetime, so bind and unbind always pass the same connection
     * object.
     */
    private ServiceConnection aServiceConnection;
    private IInAppBillingService aService;
    /**
     * Raised only after in-app billing support is confirmed and both handlers exist; startPurchase
     * and handlePurchaseActivityResult refuse to work while it is false.
     */
    private boolean aServiceIsSetUp;
    /**
     * Set on the main Looper when the first fetch after binding finishes, whether it succeeded or
     * failed; cleared when the last unbind releases the service.
     */
    private boolean aPurchasesPulledOnce;

    private Handler aForegroundHandler;
    private Handler aBackgroundHandler;
    /**
     * Kept so a new BackgroundHandler can be built on this Looper at each connection.
     */
    private Looper aLooper;

    /**
     * Nesting count of bind() calls; the service is bound on the 0 to 1 transition and unbound on
     * the 1 to 0 transition.
     */
    private int aBindingCount;

    /**
     * Sorted ascending with no empty entries, because isPurchased and addPurchased use binary
     * search. Each change replaces the array with a new one instead of writing into it.
     */
    private String[] aPurchased;

    /**
     * Filled from index 0 without gaps; nulls appear only as trailing free slots, which is why the
     * fire methods stop at the first null.
     */
    private IPaymentContextListener[] aPaymentContextListeners;

    /**
     * Set from the subscription isBillingSupported check; getBuySubscriptionIntent and
     * startPurchase refuse subscriptions while it is false.
     */
    private boolean aSubscriptionsSupported;

    /**
     * Create a new PaymentContext instance. 
     *
     * @param pContext see {@code Service.getApplicationContext()}
     * @param pPublicKey X.509 encoded RSA public key
     * @param pLooper background working <code>Looper</code> to handle data processing
     */
    public PaymentContext(Context pContext, byte[] pPublicKey, Looper pLooper) {
        super();

        aServiceConnection = new ServiceConnection(this);
        // Starts empty so loadData has something to compare against. Listeners cannot be
        // registered yet, so any notification from loadData in the constructor reaches nobody.
        aPurchased = Helper.EMPTY_STRING_ARRAY;

        // Any failure while decoding the key, including malformed or null input, is rethrown as
        // IllegalArgumentException, so construction never completes without a usable key.
        try {
            KeyFactory vFactory = KeyFactory.getInstance("RSA");
            aKey = vFactory.generatePublic(new X509EncodedKeySpec(pPublicKey));
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }

        // The key is decoded before this call, so a null pContext only fails here, with a
        // NullPointerException.
        aContext = pContext.getApplicationContext();
        aLooper = pLooper;

        // Restores the last saved purchase list so isPurchased can answer before the service
        // connects.
        loadData();
    }

    /**
     * Reads the JSON array stored under key "data" in the "data" preferences, keeps only non-empty
     * entries, sorts them, and replaces aPurchased if the result differs. For example, ["b", "",
     * "a"] fills two of three slots and is trimmed and sorted to ["a", "b"].
     */
    private void loadData() {
        String sJSON = aContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("data", null);

        String[] sArray;

        if (sJSON != null) {
            try {
                JSONArray sJSONArray = new JSONArray(sJSON);
                sArray = new String[sJSONArray.length()];
                int sValidEntries = 0;

                for (int i = 0; i < sArray.length; i++) {
                    String sEntry = sJSONArray.optString(i);

                    if ((sEntry != null) && (sEntry.length() > 0)) {
                        sArray[sValidEntries++] = sEntry;
                    }
                }

                // With no valid entries the result is a zero-length array either way. Otherwise
                // the buffer is trimmed to the valid count so no null slot reaches Arrays.sort.
                if (sValidEntries == 0) {
                    sArray = Helper.EMPTY_STRING_ARRAY;
                }

                if (sValidEntries != sArray.length) {
                    String[] sResizedArray = new String[sValidEntries];
                    System.arraycopy(sArray, 0, sResizedArray, 0, sValidEntries);
                    sArray = sResizedArray;
                }

                // Sorting is required because isPurchased and addPurchased use binary search.
                Arrays.sort(sArray);
                
            } catch (JSONException e) {
                // Unparsable stored data is removed so the next load does not fail the same way,
                // and the list is treated as empty.
                aContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().remove("data").apply();
                Log.e(this, e);

                sArray = Helper.EMPTY_STRING_ARRAY;
            }
        } else {
            sArray = Helper.EMPTY_STRING_ARRAY;
        }

        // Listeners are notified only when the loaded list actually differs.
        if (!Arrays.equals(aPurchased, sArray)) {
            aPurchased = sArray;
            fireOnPurchasesUpdated();
        }
    }

    /**
     * Mirrors loadData: an empty list removes the key instead of storing an empty JSON array, and
     * apply() writes asynchronously.
     */
    private void saveData() {
        if (aPurchased.length == 0) {
            aContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().remove("data").apply();
        } else {
            JSONArray sJSONArray = new JSONArray(Arrays.asList(aPurchased));
            aContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("data", sJSONArray.toString()).apply();
        }
    }

// SERVICE INTERACTION

    /**
     * Bind to payment service. Must be followed by {@link #unbind()}.
     */
    public synchronized void bind() {
        // Post-increment: only the first outstanding call binds, and nested calls just raise the
        // count.
        if (aBindingCount++ == 0) {
            Intent sIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            sIntent.setPackage("com.android.vending");

            // Checks that the Play Store package offers the billing service before binding. On
            // either failure the count is rolled back so a later bind() tries again, and
            // registered listeners receive a failure message.
            List<ResolveInfo> sList = aContext.getPackageManager().queryIntentServices(sIntent, 0);

            if (sList == null || sList.isEmpty() || (!aContext.bindService(sIntent, aServiceConnection, Context.BIND_AUTO_CREATE))) {
                aBindingCount--;
                fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
            }
        }
    }

    /**
     * Unbind from payment service. Must follow {@link #bind()}.
     */
    public synchronized void unbind() {
        // Extra calls with a zero count are ignored. The call that brings the count to zero
        // unbinds and clears aPurchasesPulledOnce, so the next binding reports its first fetch
        // again.
        if ((aBindingCount > 0) && (--aBindingCount == 0)) {
            aContext.unbindService(aServiceConnection);
            aPurchasesPulledOnce = false;
        }
    }

    /**
     * Called from the connection callback. In-app billing support is required, while subscription
     * support is optional and only recorded. The handlers are created, aServiceIsSetUp is raised
     * and the first purchase fetch is queued only after the required check passes.
     */
    private synchronized void onServiceConnected(IBinder pBinder) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".onServiceConnected(...)");

        aService = IInAppBillingService.Stub.asInterface(pBinder);

        try {
            // A non-zero result means in-app billing is unavailable. Listeners get a failure
            // message, no handlers are created and the context stays not ready.
            if (aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_IN_APP_PRODUCT) != 0) {
                aSubscriptionsSupported = false;
                fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
                return;
            }
            // Subscription support is recorded but not required; in-app purchases still work
            // without it.
            if (aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_SUBSCRIPTION) == 0) {
                aSubscriptionsSupported = true;
            }
        } catch (RemoteException e) {
            Log.e(this, e);
            aSubscriptionsSupported = false;
            fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
            return;
        }

        // Rebuilt at every connection because onServiceDisconnected discards both handlers.
        aForegroundHandler = new ForegroundHandler(this);
        aBackgroundHandler = new BackgroundHandler(this, aLooper);
        aServiceIsSetUp = true;

        // Queues the initial fetch, which runs handleGetPurchases on the background Looper.
        sendToBackground(MSG_GET_PURCHASES, null);
    }

    /**
     * Drops queued messages that have not started on both handlers, then nulls them so
     * sendToForeground and sendToBackground return false until the next connection.
     */
    private synchronized void onServiceDisconnected() {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".onServiceDisconnected(...)");

        if (aForegroundHandler != null) {
            aForegroundHandler.removeCallbacksAndMessages(null);
            aForegroundHandler = null;
        }
        if (aBackgroundHandler != null) {
            aBackgroundHandler.removeCallbacksAndMessages(null);
            aBackgroundHandler = null;
        }

        aService = null;
        aServiceIsSetUp = false;
    }

    /**
     * Check if payment service is available.
     *
     * @return <code>true</code> if the service is available, otherwise <code>false</code>.
     */
    public boolean isReady() {
        return (aService != null) && (aServiceIsSetUp);
    }

    /**
     * Synchronized with the connection callbacks, so the handler cannot be nulled between the
     * check and the send. Returns false and drops the work when no handler exists.
     */
    private synchronized boolean sendToForeground(int what, Object obj) {
        if (aForegroundHandler != null) {
            Message sMessage = Message.obtain();
            sMessage.what = what;
            sMessage.obj = obj;

            return aForegroundHandler.sendMessage(sMessage);
        }

        return false;
    }

    /**
     * Same rules as sendToForeground; callers such as the getBuy...Intent methods pass its result
     * on as their own return value.
     */
    private synchronized boolean sendToBackground(int what, Object obj) {
        if (aBackgroundHandler != null) {
            Message sMessage = Message.obtain();
            sMessage.what = what;
            sMessage.obj = obj;

            return aBackgroundHandler.sendMessage(sMessage);
        }

        return false;
    }

    /**
     * Runs on the background Looper and makes blocking service calls. It pages through
     * subscriptions, then in-app products, following continuation tokens. It verifies each
     * purchase data string and collects the SKUs whose purchaseState is 0. Any remote error,
     * non-OK code, missing list key, bad signature or parse failure ends the fetch with a single
     * failure message, so a partial list never replaces aPurchased.
     */
    private void handleGetPurchases(Message pMsg) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".handleGetPurchases(...)");

        PurchasesData sData = new PurchasesData();
        String[] sArray = Helper.EMPTY_STRING_ARRAY;

        String sPackageName = aContext.getPackageName();

        String sContinuationToken = null;
        int sValidEntries = 0;
        Signature sSignature = null;

        // sType 0 queries subscriptions and 1 queries in-app products. The token is null at the
        // start of each type because the inner loop only exits once it is null.
        for (int sType = 0; sType < 2; sType++) {
            while (true) {
                Bundle sBundle;
                try {
                    sBundle = aService.getPurchases(API_VERSION, sPackageName, (sType == 0) ? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_IN_APP_PRODUCT, sContinuationToken);
                } catch (RemoteException e) {
                    Log.e(this, e);

                    sData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, sData);

                    return;
                }

                // A Bundle without RESPONSE_CODE counts as OK, as getResponseCodeFromBundle
                // decides.
                if (getResponseCodeFromBundle(sBundle) != BILLING_RESPONSE_RESULT_OK) {
                    sData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, sData);

                    return;
                }

                if (!sBundle.containsKey(RESPONSE_INAPP_PURCHASE_ITEM_LIST) ||
                    !sBundle.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
                    !sBundle.containsKey(RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST)) {

                    sData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, sData);

                    return;
                }

                try {
                    ArrayList<String> sItems = sBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
                    ArrayList<String> sDatas = sBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> sSignatures = sBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST);

                    if ((sItems == null) || (sDatas == null) || (sSignatures == null)) {
                        continue;
                    }

                    int sItemCount = sDatas.size();

                    if (sItemCount > 0) {
                        // Grows the buffer to hold the entries collected so far plus this page.
                        // For example, 3 collected and 4 new gives a 7-slot array with the first 3
                        // copied over.
                        int sMinArraySize = sValidEntries + sItemCount;

                        if (sMinArraySize > sArray.length) {
                            String[] sResizedArray = new String[sMinArraySize];
                            if (sValidEntries > 0) System.arraycopy(sArray, 0, sResizedArray, 0, sValidEntries);

                            sArray = sResizedArray;
                        }
                    }

                    sItemCount = sDatas.size();

                    for (int i = 0; i < sItemCount; i++) {
                        String sItem = sItems.get(i);
                        String sData2 = sDatas.get(i);
                        String sSignatureString = sSignatures.get(i);

                        // Created once per fetch and re-initialised with initVerify for each
                        // entry, which resets it for a fresh verification.
                        if (sSignature == null) {
                            sSignature = Signature.getInstance("SHA1withRSA");
                        }

                        sSignature.initVerify(aKey);
                        sSignature.update(sData2.getBytes());
                        // The Base64-decoded signature is checked over the bytes of the purchase
                        // data string; one failing entry fails the whole fetch.
                        if (!sSignature.verify(Base64.decode(sSignatureString, Base64.DEFAULT))) {
                            sData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                            sendToForeground(MSG_GET_PURCHASES_FAILURE, sData);

                            return;
                        } else {
                            JSONObject sJson = new JSONObject(sData2);

                            // Entries with any other purchaseState are verified but not counted.
                            if (JSONUtils.toInt(sJson, "purchaseState") == 0) { // 0: purchased
                                sArray[sValidEntries++] = sItem;
                            }
                        }
                    }

                } catch (Throwable e) {
                    Log.e(this, e);

                    sData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, sData);

                    return;
                }

                // A non-null token requests the next page of the same item type.
                sContinuationToken = sBundle.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);

                if (sContinuationToken == null) {
                    break;
                }
            }
        }

        // Trims the buffer to the counted entries, for example 7 slots with 5 purchased become 5,
        // so Arrays.sort never meets a null slot.
        if (sValidEntries == 0) sArray = Helper.EMPTY_STRING_ARRAY;

        if (sValidEntries != sArray.length) {
            String[] sResizedArray = new String[sValidEntries];
            System.arraycopy(sArray, 0, sResizedArray, 0, sValidEntries);

            sArray = sResizedArray;
        }
        Arrays.sort(sArray);

        sData.outPurchased = sArray;
        // Hands the sorted list to handleGetPurchasesSuccess on the main Looper.
        sendToForeground(MSG_GET_PURCHASES_SUCCESS, sData);
    }

    /**
     * Runs on the main Looper. A changed list is stored and announced. An unchanged list is still
     * announced once after each binding, so listeners learn that the fetch finished even when the
     * saved data was already current.
     */
    private void handleGetPurchasesSuccess(Message pMsg) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".handleGetPurchasesSuccess(...)");

        PurchasesData sData = (PurchasesData) pMsg.obj;

        if (!Arrays.equals(sData.outPurchased, aPurchased)) {
            aPurchased = sData.outPurchased;
            saveData();

            aPurchasesPulledOnce = true;
            fireOnPurchasesUpdated();

        } else if (!aPurchasesPulledOnce) {
            aPurchasesPulledOnce = true;

            fireOnPurchasesUpdated();
        }
    }

    /**
     * A failed fetch still counts as pulled, so hasPurchasesPulledOnce means that a fetch attempt
     * finished, not that it succeeded.
     */
    private void handleGetPurchasesFailure(Message pMsg) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".handleGetPurchasesFailure(...)");

        aPurchasesPulledOnce = true;

        PurchasesData sData = (PurchasesData) pMsg.obj;
        fireOnFetchingPurchasesFailed(sData.outMessage);
    }

// LISTENERS

    /**
     * Register a {@code IPaymentContextListener}.
     *
     * @param pListener listener to register
     * @return <code>true</code> if the listener has been successfully registered, otherwise <code>false</code>.
     * @throws NullPointerException if <code>pListener</code> is <code>null</code>
     */
    public boolean addPaymentContextListener(IPaymentContextListener pListener) {
        if (pListener == null) throw new NullPointerException("listener == null");

        // The array starts with one slot and grows by one when full; a trailing slot freed by
        // removal is reused first.
        if (aPaymentContextListeners == null) {
            aPaymentContextListeners = new IPaymentContextListener[1];
            aPaymentContextListeners[0] = pListener;

            return true;

        } else {
            for (int i = 0; i < aPaymentContextListeners.length; i++) {
                // Compared by identity: the same instance is refused with false, while an equal
                // but distinct object is added. Registered entries are contiguous, so every one is
                // checked before the first free slot is reached.
                if (aPaymentContextListeners[i] == pListener) return false;

                if (aPaymentContextListeners[i] == null) {
                    aPaymentContextListeners[i] = pListener;
                    return true;
                }
            }

            IPaymentContextListener[] sListeners = new IPaymentContextListener[aPaymentContextListeners.length + 1];
            System.arraycopy(aPaymentContextListeners, 0, sListeners, 0, aPaymentContextListeners.length);

            sListeners[aPaymentContextListeners.length] = pListener;
            aPaymentContextListeners = sListeners;

            return true;
        }
    }

    /**
     * Unregister a {@code IPaymentContextListener}.
     *
     * @param pListener listener to unregister
     * @return <code>true</code> if the listener was successfully unregistered, otherwise <code>false</code>.
     * @throws NullPointerException if <code>pListener</code> is <code>null</code>
     */
    public boolean removePaymentContextListener(IPaymentContextListener pListener) {
        if (pListener == null) throw new NullPointerException("listener == null");

        if (aPaymentContextListeners == null) {
            return false;
        }

        // Shifts the entries after the removed one left by one and nulls the last slot, keeping
        // listeners contiguous from index 0. For example, removing B from [A, B, C] gives [A, C,
        // null].
        for (int i = 0; i < aPaymentContextListeners.length; i++) {
            if (aPaymentContextListeners[i] == pListener) {

                int sCopyLength = i + 1;
                if (sCopyLength == aPaymentContextListeners.length) {
                    aPaymentContextListeners[i] = null;
                } else {

                    System.arraycopy(aPaymentContextListeners, sCopyLength, aPaymentContextListeners, i, aPaymentContextListeners.length - i - 1);
                    aPaymentContextListeners[aPaymentContextListeners.length - 1] = null;

                } return true;
            }
        }

        return false;
    }

    /**
     * A null first slot means no listener is registered. Iterating a copy lets a callback add or
     * remove listeners without changing this round. The first null ends the loop because
     * registered entries are contiguous.
     */
    private void fireOnPurchasesUpdated() {
        if (aPaymentContextListeners == null || aPaymentContextListeners[0] == null) {
            return;
        }

        IPaymentContextListener[] sCopy = aPaymentContextListeners.clone();

        for (int i = 0; i < sCopy.length; i++) {
            if (sCopy[i] == null) return;
            sCopy[i].onPurchasesUpdated(this);
        }
    }

    /**
     * Same dispatch rules as fireOnPurchasesUpdated, passing the failure message to each listener.
     */
    private void fireOnFetchingPurchasesFailed(String pMessage) {
        if (aPaymentContextListeners == null || aPaymentContextListeners[0] == null) {
            return;
        }

        IPaymentContextListener[] sCopy = aPaymentContextListeners.clone();

        for (int i = 0; i < sCopy.length; i++) {
            if (sCopy[i] == null) return;
            sCopy[i].onFetchingPurchasesFailed(this, pMessage);
        }
    }

// INTENTS FOR BUYING

    /**
     * Fetches a {@code PendingIntent} for buying a subscription identified by a given SKU on a
     * {@link PaymentContext.OnBuyIntentListener}.
     *
     * @param pSKU SKU of a subscription
     * @param pListener {@code OnBuyIntentListener} receiving the {@code PendingIntent}
     * @return <code>true</code> if the request was successfully initiated, otherwise <code>false</code>
     */
    public boolean getBuySubscriptionIntent(String pSKU, OnBuyIntentListener pListener) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".getBuySubscriptionIntent(" + pSKU + ", ...)");
        
        // Returns false without calling the listener when subscriptions are unsupported, or when
        // no background handler exists because the service is not connected.
        if(aSubscriptionsSupported) {
            BuyIntentData sData = new BuyIntentData();
            sData.inSku = pSKU;
            sData.inType = ITEM_TYPE_SUBSCRIPTION;
            sData.inListener = pListener;
    
            return sendToBackground(MSG_GET_BUY_INTENT, sData);
        }
        return false;
    }

    /**
     * Fetches a {@code PendingIntent} for buying an in app product identified
     * by a given SKU on a {@link PaymentContext.OnBuyIntentListener}.
     *
     * @param pSKU SKU of an in app product
     * @param pListener {@code OnBuyIntentListener} receiving the {@code PendingIntent}
     * @return <code>true</code> if the request was successfully initiated, otherwise <code>false</code>
     */
    public boolean getBuyInAppProductIntent(String pSKU, OnBuyIntentListener pListener) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".getBuyInAppProductIntent(" + pSKU + ", ...)");

        // No support check here; only the connection state decides, through sendToBackground.
        BuyIntentData sData = new BuyIntentData();
        sData.inSku = pSKU;
        sData.inType = ITEM_TYPE_IN_APP_PRODUCT;
        sData.inListener = pListener;

        return sendToBackground(MSG_GET_BUY_INTENT, sData);
    }

    /**
     * Runs on the background Looper. It requests a buy intent with no developer payload and posts
     * either the PendingIntent or a failure message back to the main Looper. There, the listener
     * stored in the same BuyIntentData is called.
     */
    private void handleBuyIntent(Message pMsg) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".handleBuyIntent(...)");

        BuyIntentData sData = (BuyIntentData) pMsg.obj;
        Bundle sBundle;
        
        try {
            sBundle = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), sData.inSku, sData.inType, null);
        } catch (RemoteException e) {
            Log.e(this, e);

            sData.outMessage = "Fehler beim Abrufen der Produktinformationen";
            sendToForeground(MSG_GET_BUY_INTENT_FAILURE, sData);

            return;
        }

        if (getResponseCodeFromBundle(sBundle) != BILLING_RESPONSE_RESULT_OK) {
            sData.outMessage = "Fehler beim Abrufen der Produktinformationen";
            sendToForeground(MSG_GET_BUY_INTENT_FAILURE, sData);

            return;
        }

        sData.outIntent = (PendingIntent) sBundle.getParcelable(RESPONSE_BUY_INTENT);
        sendToForeground(MSG_GET_BUY_INTENT_SUCCESS, sData);
    }

    /**
     * Runs on the main Looper; with a null listener the result is simply dropped.
     */
    private void handleBuyIntentSuccess(Message pMsg) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".handleBuyIntentSuccess(...)");

        BuyIntentData sData = (BuyIntentData) pMsg.obj;
        if (sData.inListener != null) sData.inListener.onBuyIntentReceived(sData.inSku, sData.outIntent);
    }

    /**
     * Runs on the main Looper and passes the SKU and failure message to the request's listener, if
     * one was given.
     */
    private void handleBuyIntentFailure(Message pMsg) {
        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".handleBuyIntentFailure(...)");

        BuyIntentData sData = (BuyIntentData) pMsg.obj;
        if (sData.inListener != null) sData.inListener.onBuyIntentFailed(sData.inSku, sData.outMessage);
    }

// PURCHASING

    /**
     * Start the purchasing procedure of a given subscription.
     *
     * @param pActivity calling Activity handling purchasing
     * @param pSKU SKU of the subscription
     * @param pRequestCode <code>requestCode</code> parameter for <code>startIntentSenderForResult(...)</code>
     * @param pListener <code>OnPurchaseFinishedListener</code> to receive callbacks
     * @param pDeveloperPayload additional information to be passed as <code>developerPayload</code> to the related callback
     * @return <code>true</code> if the intent was successfully sent, otherwise <code>onPurchaseFailed</code> has been called
     * on <code>pListener</code> if its not <code>null</code>.
     */
    public boolean startPurchaseSubscription(Activity pActivity, String pSKU, int pRequestCode,
        OnPurchaseFinishedListener pListener, String pDeveloperPayload) {
        return startPurchase(pActivity, pSKU, ITEM_TYPE_SUBSCRIPTION, pRequestCode, pListener, pDeveloperPayload);
    }

    /**
     * Start the purchasing procedure of a given in app product.
     *
     * @see {@link #startPurchaseSubscription(Activity, String, int, OnPurchaseFinishedListener, String)}
     *
     * @param pSKU SKU of the in app product
     */
    public boolean startPurchaseInAppProduct(Activity pActivity, String pSKU, int pRequestCode,
        OnPurchaseFinishedListener pListener, String pDeveloperPayload) {
        return startPurchase(pActivity, pSKU, ITEM_TYPE_IN_APP_PRODUCT, pRequestCode, pListener, pDeveloperPayload);
    }

    /**
     * Unlike the getBuy...Intent methods, this calls getBuyIntent synchronously on the caller's
     * thread and starts the purchase flow from pActivity itself. Every early exit calls
     * onPurchaseFailed or onPurchaseAlreadyOwned on a non-null listener and returns false. True
     * only means the intent was sent; the outcome arrives in the Activity's onActivityResult.
     */
    private boolean startPurchase(Activity pActivity, String pSKU, String pItemType, int pRequestCode,
        OnPurchaseFinishedListener pListener, String pDeveloperPayload) {

        if (!aServiceIsSetUp) {
            if (pListener != null) pListener.onPurchaseFailed("Bezahlservice l\u00e4uft momentan nicht.");
            return false;
        }
        
        if(ITEM_TYPE_SUBSCRIPTION.equals(pItemType) && !aSubscriptionsSupported) {
            if (pListener != null) pListener.onPurchaseFailed("Abonnements sind momentan nicht verf\u00fcgbar");
            return false;
        }

        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".startPurchase(...) - " + pItemType + ": " + pSKU);

        try {
            // The developer payload goes with the request, and handlePurchaseActivityResult later
            // reads it back from the signed purchase data.
            Bundle sIntentData = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), pSKU, pItemType, pDeveloperPayload);

            int sResponseCode = getResponseCodeFromBundle(sIntentData);

            if (sResponseCode != BILLING_RESPONSE_RESULT_OK) {
                if (pListener != null) {
                    // Code 7 gets its own callback so callers can treat an owned item apart from
                    // an error. Other codes become names through getResponseDesc; for example, 4
                    // gives "ITEM_UNAVAILABLE".
                    if (sResponseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        pListener.onPurchaseAlreadyOwned();
                    } else {
                        pListener.onPurchaseFailed(getResponseDesc(sResponseCode));
                    }
                }
                return false;
            }

            PendingIntent sPendingIntent = (PendingIntent) sIntentData.getParcelable(RESPONSE_BUY_INTENT);
            // Sent with an empty fill-in Intent and zero flags. pRequestCode comes back to the
            // Activity's onActivityResult, which is expected to forward the result to
            // handlePurchaseActivityResult.
            pActivity.startIntentSenderForResult(sPendingIntent.getIntentSender(), pRequestCode, new Intent(),
                0, 0, 0);

            return true;

        } catch (RemoteException e) {
            Log.e(this, e);
        } catch (IntentSender.SendIntentException e) {
            Log.e(this, e);
        }

        // Reached only after a RemoteException or SendIntentException.
        if (pListener != null) pListener.onPurchaseFailed("Kaufvorgang konnte nicht gestartet werden");
        return false;
    }

    /**
     * Handling of purchasing of subscriptions and in app products
     * handled by {@link #startPurchaseSubscription(Activity,
     * String, int, OnPurchaseFinishedListener, String)} or
     * {@link #startPurchaseInAppProduct(Activity, String,
     * int, OnPurchaseFinishedListener, String)}.
     *
     * @param pResultCode resultCode from {@code onActivityResult(...)}
     * @param pData data from {@code onActivityResult(...)}
     * @param pListener {@code OnPurchaseFinishedListener} to receive callbacks
     */
    public void handlePurchaseActivityResult(int pResultCode, Intent pData, OnPurchaseFinishedListener pListener) {
        // Decides by two codes: the Activity result code and the billing response code in the
        // extras, where a missing code counts as OK. When both are OK, the purchase data must be
        // signed correctly and have purchaseState 0. The SKU is then added locally, and
        // onPurchaseFinished receives the payload, order id and token. RESULT_OK with a non-OK
        // billing code reports that code's name, RESULT_CANCELED reports an abort, and any other
        // result code gets no callback.
        if (!aServiceIsSetUp) {
            if (pListener != null) pListener.onPurchaseFailed("Bezahlservice l\u00e4uft momentan nicht.");
            return;
        }

        if (pData == null) {
            if (pListener != null) pListener.onPurchaseFailed("Keine Daten erhalten.");
            return;
        }

        int sResponseCode = getResponseCodeFromIntent(pData);
        String sPurchaseData = pData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String sSignature = pData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA_SIGNATURE);


        if ((pResultCode == Activity.RESULT_OK) && (sResponseCode == BILLING_RESPONSE_RESULT_OK)) {
            if ((sPurchaseData == null) || (sSignature == null)) {
                if (pListener != null) pListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                return;
            }

            String sSKU;
            String sPurchaseToken;
            String sOrderId;
            String sDeveloperPayload;

            try {
                Signature sSignatureAlgo = Signature.getInstance("SHA1withRSA");
                sSignatureAlgo.initVerify(aKey);
                sSignatureAlgo.update(sPurchaseData.getBytes());

                // Same SHA1withRSA check over the purchase data string as in handleGetPurchases.
                if (!sSignatureAlgo.verify(Base64.decode(sSignature, Base64.DEFAULT))) {
                    if (pListener != null) pListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                    return;

                } else {
                    JSONObject sJson = new JSONObject(sPurchaseData);

                    if (JSONUtils.toInt(sJson, "purchaseState") == 0) { // 0: purchased
                        // getString throws if productId, orderId or purchaseToken is missing, and
                        // the catch below turns that into a failure. developerPayload is optional
                        // and becomes an empty string when absent.
                        sSKU = sJson.getString("productId");
                        sOrderId = sJson.getString("orderId");
                        sPurchaseToken = sJson.getString("purchaseToken");
                        sDeveloperPayload = sJson.optString("developerPayload");

                    } else {
                        if (pListener != null) pListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                        return;
                    }
                }
            } catch (Throwable e) {
                Log.e(this, e);
                
                if (pListener != null) pListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                return;
            }

            // Updates the local list at once, so isPurchased answers true before the next
            // background fetch.
            addPurchased(sSKU);
            if (pListener != null) pListener.onPurchaseFinished(sDeveloperPayload, sOrderId, sPurchaseToken);

        } else if (pResultCode == Activity.RESULT_OK) {
            if (pListener != null) pListener.onPurchaseFailed(getResponseDesc(sResponseCode));
        } else if (pResultCode == Activity.RESULT_CANCELED) {
            if (pListener != null) pListener.onPurchaseAborted();
        }
    }

// HELPER METHODS

    /**
     * Check if an in app product/subscription with a given SKU has been
     * purchased/subscribed already.
     *
     * @param pSKU SKU of an in app product or subscription
     * @return <code>true</code> if the product has been purchased/subscribed
     * already, method returns <code>false</code> if the data is not
     * available or the product has not been purchased/subscribed.
     */
    public boolean isPurchased(String pSKU) {
        // Binary search relies on aPurchased being sorted. Null and empty SKUs are rejected first
        // and are never reported as purchased.
        boolean sIsSubscribed = (pSKU != null) && (pSKU.length() > 0) && (Arrays.binarySearch(aPurchased, pSKU) >= 0);

        if (DebugFlags.PAYMENT_HANDLING) Log.d(this, ".isPurchased(" + pSKU + ") " + sIsSubscribed);
        return sIsSubscribed;
    }

    /**
     * Builds a new array with the SKU appended and re-sorted, then saves it and notifies
     * listeners. A SKU that is null, empty or already present changes nothing. For example, ["a",
     * "c"] plus "b" gives ["a", "b", "c"].
     */
    private void addPurchased(String pSKU) {

        if ((pSKU != null) && (pSKU.length() > 0)) {
            if (Arrays.binarySearch(aPurchased, pSKU) < 0) {
                String[] sPurchased = new String[aPurchased.length + 1];
                System.arraycopy(aPurchased, 0, sPurchased, 0, aPurchased.length);

                sPurchased[aPurchased.length] = pSKU;
                Arrays.sort(sPurchased);

                aPurchased = sPurchased;
                saveData();
                fireOnPurchasesUpdated();
            }
        }
    }

    /**
     * Accepts RESPONSE_CODE as any Number, such as Integer or Long, and treats an absent key as
     * OK; any other type throws RuntimeException.
     */
    private static int getResponseCodeFromBundle(Bundle pBundle) {
        Object sResponseCode = pBundle.get(RESPONSE_CODE);

        if (sResponseCode == null) return BILLING_RESPONSE_RESULT_OK;
        
        if (sResponseCode instanceof Number) return ((Number) sResponseCode).intValue();
        
        throw new RuntimeException("unexpected type for response code (" + sResponseCode.getClass().getName() + ")");
    }

    /**
     * Without the extra the result is OK; otherwise the extras Bundle is read the same way as a
     * service response.
     */
    private static int getResponseCodeFromIntent(Intent pIntent) {

        if (!pIntent.hasExtra(RESPONSE_CODE)) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        return getResponseCodeFromBundle(pIntent.getExtras());
    }

    /**
     * Negative codes also fall back; for example, -1 gives "Unbekannter Fehler (-1)".
     */
    private static String getResponseDesc(int pCode) {

        String[] sCodes = BILLING_RESPONSE_RESULT_MESSAGES;
        if ((pCode >= 0) && (pCode < sCodes.length)) return sCodes[pCode];
        
        return "Unbekannter Fehler (" + pCode + ")";
    }

// CODE FOR IN APP BILLING SERVICE SERVICE CONNECTION

    private static class ServiceConnection implements android.content.ServiceConnection {
        
        /**
         * Owner whose private connect and disconnect methods receive the Android connection
         * callbacks.
         */
        private final PaymentContext aContext;

        private ServiceConnection(PaymentContext pOwner) {
            super();

            aContext = pOwner;
        }

        public void onServiceConnected(ComponentName pComponentName, IBinder pService) {
            aContext.onServiceConnected(pService);
        }

        public void onServiceDisconnected(ComponentName pComponentName) {
            // Clears aService under the owner's lock, the lock that onServiceConnected and both
            // send methods also hold, before the handlers are torn down.
            synchronized(aContext) {
                aContext.aService = null;
                aContext.onServiceDisconnected();
            }
        }
    }


// CODE FOR HANDLING BACKGROUND WORK

    private static class BackgroundHandler extends Handler {

        /**
         * Bound to the caller's Looper, so the blocking service calls in handleGetPurchases and
         * handleBuyIntent run on that Looper's thread.
         */
        private PaymentContext aContext;

        private BackgroundHandler(PaymentContext pOwner, Looper pLooper) {
            super(pLooper);
            aContext = pOwner;
        }

        /**
         * Only the two request codes are handled; any other code is ignored.
         */
        public void handleMessage(Message pMsg) {
            switch (pMsg.what) {
            case MSG_GET_PURCHASES:
                aContext.handleGetPurchases(pMsg);
                break;

            case MSG_GET_BUY_INTENT:
                aContext.handleBuyIntent(pMsg);
                break;
            }
        }
    }

// CODE FOR FORWARDING BACKGROUND WORK TO FOREGROUND THREAD

    private static class ForegroundHandler extends Handler {
        
        private PaymentContext aContext;

        private ForegroundHandler(PaymentContext pOwner) {
            // Bound to the main Looper, so the result handlers and the listener callbacks they
            // trigger run on the main thread.
            super(pOwner.aContext.getMainLooper());
            aContext = pOwner;
        }

        public void handleMessage(Message pMsg) {
            switch (pMsg.what) {
            case MSG_GET_PURCHASES_SUCCESS:
                aContext.handleGetPurchasesSuccess(pMsg);
                break;

            case MSG_GET_PURCHASES_FAILURE:
                aContext.handleGetPurchasesFailure(pMsg);
                break;

            case MSG_GET_BUY_INTENT_SUCCESS:
                aContext.handleBuyIntentSuccess(pMsg);
                break;

            case MSG_GET_BUY_INTENT_FAILURE:
                aContext.handleBuyIntentFailure(pMsg);
                break;
            }
        }
    }

// PICKLABLE DATA

    private static class PurchasesData {
        
        /**
         * Carries one fetch result from background to foreground. Failure paths set only
         * outMessage and the success path sets only outPurchased, matching the message code sent
         * with it.
         */
        String outMessage;
        String[] outPurchased;
    }

    private static class BuyIntentData {
        
        /**
         * The in fields are set by the request methods and the out fields by handleBuyIntent; the
         * same object travels to the background and back.
         */
        String inSku;
        String inType;
        OnBuyIntentListener inListener;
        
        String outMessage;
        PendingIntent outIntent;
    }

	/**
	 * Returns a read-only view of the current array. Later changes replace aPurchased with a new
	 * array, so the view keeps showing the list as it was at the call.
	 */
	public Collection<String> getPurchased() {
		if (aPurchased.length == 0) {
			return Collections.emptyList();
		}

		return Collections.unmodifiableCollection(Arrays.asList(aPurchased));
	}
	
	/**
	 * True once the first fetch since binding has finished, successfully or not; false again after
	 * the last unbind().
	 */
	public boolean hasPurchasesPulledOnce() {
		return aPurchasesPulledOnce;
	}
	
}
