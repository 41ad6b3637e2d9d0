/*
 * Builds a PaymentContext for a yearly (365 days) and a monthly (30 days) subscription and checks
 * the purchase state it derives once the main looper has delivered the billing answers. Without a
 * shadow, billing reports no purchases. Tests marked with @Config install
 * StoreWithPurchasesShadow, which reports the purchases put into its static list, each signed here
 * with an RSA key whose public half goes in as payment data. The list is shared by all tests and
 * is emptied after each one.
 */
package de.evlator.libPayment.googlePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

/** The subscription state PaymentContext derives from what the store reports. */
@RunWith(RobolectricTestRunner.class)
public class PaymentContextTest {
    /**
     * Generated once when the class loads and used by every test as the key the store signs with.
     */
    private static final KeyPair STORE_KEY = newKey();

    @After
    public void clearStore() {
        // The list is static and would otherwise carry purchases into later tests.
        StoreWithPurchasesShadow.subscriptions.clear();
    }

    /**
     * Checked exceptions are wrapped so that the method can initialise a static field.
     */
    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * create() starts the billing connection, and its answers are posted to the main looper.
     * Idling that looper before returning lets the purchase query finish, so callers can assert on
     * the state right away.
     */
    private static PaymentContext connect(byte[] paymentData) {
        PaymentContext context = PaymentContext.buildPaymentContext(RuntimeEnvironment.getApplication(),
                new PaymentSettings.Builder()
                        .setFeatureSubscriptionEnabled(true)
                        .setSubscriptionsInformation(Arrays.asList(
                                new PaymentSettings.Subscription("sub_yearly", 365),
                                new PaymentSettings.Subscription("sub_monthly", 30)))
                        .setPaymentData(paymentData)
                        .build());
        context.create();
        shadowOf(Looper.getMainLooper()).idle();
        return context;
    }

    /**
     * The purchase JSON is signed byte for byte with SHA1withRSA and the signature Base64-encoded
     * without line breaks. Each product gets its own token, such as "token-sub_monthly".
     */
    private static Purchase purchase(String sku, long purchaseTime, KeyPair signer) throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":true,\"autoRenewing\":false}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void storeStandInAnswersUnpaid() {
        // startPurchaseSubscription needs an Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentContext context = connect(STORE_KEY.getPublic().getEncoded());

        assertTrue(context.isReady());
        assertTrue(context.getSubscriptionsPulledOnce());
        assertFalse(context.isPurchased("sub_yearly"));
        assertFalse(context.isPurchased("sub_monthly"));
        assertEquals(0, context.getExpireTime("sub_yearly"));
        assertFalse(context.startPurchaseSubscription(activity, "sub_yearly", null, null));
    }

    @Test
    @Config(instrumentedPackages = "com.android.billingclient.api", shadows = StoreWithPurchasesShadow.class)
    public void signedSubscriptionFromTheStoreCounts() throws Exception {
        // Bought 10 days (864,000,000 ms) ago, so the 30-day monthly term is still running.
        long bought = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
        StoreWithPurchasesShadow.subscriptions.add(purchase("sub_monthly", bought, STORE_KEY));

        PaymentContext context = connect(STORE_KEY.getPublic().getEncoded());

        assertTrue(context.isPurchased("sub_monthly"));
        assertFalse(context.isPurchased("sub_yearly"));
        // Expire time is in seconds: the purchase time in ms plus 30 days (2,592,000,000 ms),
        // divided by 1000. Bought at 1,000,000,000,000 ms, that is 1,002,592,000.
        assertEquals((bought + 30L * 24 * 3600 * 1000) / 1000, context.getExpireTime("sub_monthly"));
    }

    @Test
    @Config(instrumentedPackages = "com.android.billingclient.api", shadows = StoreWithPurchasesShadow.class)
    public void purchaseNotSignedWithTheAppKeyDoesNotCount() throws Exception {
        // Signed with a freshly generated pair, so the signature cannot verify against STORE_KEY's
        // public key.
        StoreWithPurchasesShadow.subscriptions.add(purchase("sub_yearly", System.currentTimeMillis(), newKey()));
        assertFalse(connect(STORE_KEY.getPublic().getEncoded()).isPurchased("sub_yearly"));

        // The app's placeholder payment data is no key: nothing verifies against it.
        StoreWithPurchasesShadow.subscriptions.clear();
        // Signed with STORE_KEY this time, so only the payment data differs from the case that
        // counts.
        StoreWithPurchasesShadow.subscriptions.add(purchase("sub_yearly", System.currentTimeMillis(), STORE_KEY));
        assertFalse(connect(new byte[4]).isPurchased("sub_yearly"));
    }
}
