package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

/**
 * This dialog cannot be cancelled. It redeems the coupon from the "coupon" extra and returns the
 * server message in EXTRA_COUPON_MESSAGE.
 */
public class CouponProgressActivity extends AbstractDialogActivity implements SessionHandler.RedeemCouponListener {

    /**
     * Extra-Konstante für den String, der an eingehende intents geklebt wird
     */
    public static final String EXTRA_COUPON_MESSAGE = "couponMessage";

    private boolean aRunning;

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        // View bauen
        super.onCreate(aSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_loading);
    }

    @Override
    protected void setMainTheme() {
        if (R.style.Theme == AbstractApplication.getCurrentTheme()) {
            setTheme(R.style.Theme_Dialog);
        } else {
            setTheme(R.style.Theme_light_Dialog);
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // aRunning stops repeated onRefresh calls from starting a second redeem while one is
        // pending. Both callbacks reset it.
        if (!aRunning) {
            aRunning = true;
            final Intent aIntent = getIntent();
            getSessionHandler().redeemCoupon(aIntent.getStringExtra("coupon"), this);
        }
    }

    /**
     * Der Coupon wurde erfolgreich eingelöst
     * @param aResultMessage Nachricht vom Server, kann null werden
     */
    @Override
    public void onRedeemCouponSuccess(final String aResultMessage) {
        aRunning = false;
        final Intent aIntent = getIntent();
        // The start intent is reused as the result, so the "coupon" extra is returned along with
        // the message.
        aIntent.putExtra(EXTRA_COUPON_MESSAGE, aResultMessage);
        setResult(RESULT_OK, aIntent);
        finish();
    }

    /**
     * Der Coupon konnte nicht eingelöst werden
     * @param aError Fehlermeldung vom Server
     */
    @Override
    public void onRedeemCouponFailure(final String aError) {
        aRunning = false;
        // When the network is down, no result is set and the activity stays open. Since aRunning
        // is false, a later onRefresh starts the redeem again.
        if (!isNetworkUp()) {
            NetworkDownActivity.startActivity(this);
        } else {
            final Intent aIntent = getIntent();
            aIntent.putExtra(EXTRA_COUPON_MESSAGE, aError);
            setResult(RESULT_CANCELED, aIntent);
            finish();
        }
    }

    /**
     * Erzeugt den Intent, der den Progress starten soll
     * @param aContext den Context
     * @param aCouponId die Coupon-ID
     */
    public static Intent createIntent(final Context aContext, final String aCouponId) {
        final Intent aIntent = new Intent(aContext, CouponProgressActivity.class);
        aIntent.setPackage(aContext.getPackageName());
        aIntent.putExtra("coupon", aCouponId);
        return aIntent;
    }

}
