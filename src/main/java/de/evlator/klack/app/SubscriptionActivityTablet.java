/*
 * Tablet screen for buying a subscription or redeeming a coupon. onRefresh reads whether a coupon
 * subscription and a payment subscription are active, along with the support flags, and from these
 * shows or hides the purchase block, the coupon entry and the Play Store link. Yearly or monthly
 * purchases and coupon redemption each start a flow under their own request code. Every outcome of
 * those flows ends in doRefresh, so the visibility rules run again against the new subscription
 * state.
 */
package de.evlator.klack.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentContext;
import de.evlator.ui.dialog.InputDialog;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.Locale;

public class SubscriptionActivityTablet extends AbstractKlackActivityTablet {

	/**
	 * Request codes are derived from a base of 5, so SUBSCRIBE is 6, COUPON is 7 and LAST is 7.
	 */
	private static final int REQUEST_CODE_FIRST = 5;
	private static final int REQUEST_CODE_SUBSCRIBE = REQUEST_CODE_FIRST + 1;
	private static final int REQUEST_CODE_COUPON = REQUEST_CODE_FIRST + 2;
	/**
	 * Package-visible upper bound of the request codes this screen uses.
	 */
	static final int REQUEST_CODE_LAST = REQUEST_CODE_COUPON;

	/**
	 * Intent extra key that onHandleCouponResult reads from the coupon activity's result.
	 */
	static final String EXTRA_COUPON_MESSAGE = "couponMessage";

	@Override
	protected void setupLayout() {
		super.setupLayout();

		setMainFrame(R.layout.mainframe_subscription);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The program filter button is hidden when the layout contains one; the null check covers
		// layouts without it.
		View view = findViewById(R.id.btn_program_filter);
		if (null != view) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.subscription;
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		trackCurrentPageView("/Einstellungen/Kaufen");
		oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", "/Einstellungen/Kaufen");

		setPrimaryTitle(R.string.settingsSubscribe);
		setSecondaryTitle(null);

		// Both states are read once, so the purchase, coupon and Play Store blocks below decide
		// from the same snapshot.
		final boolean couponSubscription = hasCouponSubscription();
		final boolean paymentSubscription = hasPaymentSubscription();

		View view = findViewById(R.id.settingsSubscribePromote);
		if (null != view) {
			if (hasPaymentSubscriptionSupport()) {
				view.setVisibility(View.VISIBLE);
				View warning = view.findViewById(R.id.settingsSubscriptionPromoteStateCouponWarning);
				View btn = view.findViewById(R.id.settingsSubscribePromoteButton);
				// With a payment subscription the buy button disappears and the state text
				// switches to "on".
				if (paymentSubscription) {
					btn.setVisibility(View.GONE);
					((TextView) findViewById(R.id.settingsSubscriptionPromoteState)).setText(R.string.settingsSubscriptionPromoteStateOn);
				}
				else {
					btn.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.settingsSubscriptionPromoteState)).setText(R.string.settingsSubscriptionPromoteStateOff);

					// The warning appears only for a coupon without a payment subscription, and
					// only if the layout has the warning view.
					if (couponSubscription && warning != null) {
						warning.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				view.setVisibility(View.GONE);
			}
		}

		view = findViewById(R.id.settingsSubscribeCouponContainer);
		if (null != view) {
			if (hasCouponSubscriptionSupport()) {
				// Coupon wins when both are active, so the entry is replaced by the "active" view.
				// With payment only, the entry turns INVISIBLE and keeps its space. With neither,
				// the entry is shown.
				if (couponSubscription) {
					setViewVisibility(view, R.id.settingsSubscribeCoupon, View.GONE);
					setViewVisibility(view, R.id.settingsSubscribeCouponActive, View.VISIBLE);
				} else if (paymentSubscription) {
					setViewVisibility(view, R.id.settingsSubscribeCoupon, View.INVISIBLE);
					setViewVisibility(view, R.id.settingsSubscribeCouponActive, View.GONE);
				} else {
					setViewVisibility(view, R.id.settingsSubscribeCoupon, View.VISIBLE);
					setViewVisibility(view, R.id.settingsSubscribeCouponActive, View.GONE);
				}
			}
			else {
				// INVISIBLE rather than GONE, so the container still takes up its layout space.
				view.setVisibility(View.INVISIBLE);
			}
		}

		// The Play Store account link only makes sense for a payment subscription, so it is shown
		// only then.
		view = findViewById(R.id.settingSubscriptionLinkGooglePlayStore);
		if (null != view) {
			if (paymentSubscription) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
		}

		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Subscribe results go to the Application with a null third argument, and coupon results
		// are handled here. Any other code only reaches super, which runs in every case.
		switch (requestCode) {
			case REQUEST_CODE_SUBSCRIBE:
				((Application) getApplication()).handleActivityResult(resultCode, intent, null);
				break;

			case REQUEST_CODE_COUPON:
				onHandleCouponResult(resultCode, intent);
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
		return;
	}

	private void onHandleCouponResult(int resultCode, Intent intent) {
		// A null intent yields no message. Otherwise the extra passes through
		// Helper.selectNotEmpty, and a non-null result is shown for 5000 ms.
		String couponMessage = intent != null ?
				Helper.selectNotEmpty(intent.getStringExtra(EXTRA_COUPON_MESSAGE)) : null;

		if (couponMessage != null) {
			setShortMessage(couponMessage, 5000L);
		}

		// The screen refreshes whatever the resultCode was, so a failed redemption also redraws
		// the current state.
		doRefresh();
	}

	/**
	 * All four listener outcomes (finished, failed, already owned, aborted) call doRefresh, so the
	 * screen always redraws after the flow ends.
	 */
	public void onPurchaseYearClicked(View view) {
		((Application) getApplication()).startPurchaseYearly(this, REQUEST_CODE_SUBSCRIBE, new PaymentContext.OnPurchaseFinishedListener() {
			@Override public void onPurchaseFinished(String productId, String productOrderId, String productReceipt) {
				doRefresh();
			}

			@Override public void onPurchaseFailed(String message) {
				doRefresh();
			}

			@Override public void onPurchaseAlreadyOwned() {
				doRefresh();
			}

			@Override public void onPurchaseAborted() {
				doRefresh();
			}
		});
	}

	/**
	 * Same handling as the yearly purchase, but starts the monthly product.
	 */
	public void onPurchaseMonthClicked(View view) {
		((Application) getApplication()).startPurchaseMonthly(this, REQUEST_CODE_SUBSCRIBE, new PaymentContext.OnPurchaseFinishedListener() {
			@Override public void onPurchaseFinished(String productId, String productOrderId, String productReceipt) {
				doRefresh();
			}

			@Override public void onPurchaseFailed(String message) {
				doRefresh();
			}

			@Override public void onPurchaseAlreadyOwned() {
				doRefresh();
			}

			@Override public void onPurchaseAborted() {
				doRefresh();
			}
		});
	}

	public void onSelectTabCoupon(View view) {
		// Confirming starts CouponProgressActivity with the entered text; its result returns under
		// REQUEST_CODE_COUPON. Declining does nothing.
		InputDialog dialog = new InputDialog(this, getThemeDialogQuestionResId()) {
			@Override
			public void onYesPressed() {
				startActivityForResult(CouponProgressActivity.createIntent(
						SubscriptionActivityTablet.this, getInput().toString()
				), REQUEST_CODE_COUPON);
			}

			@Override
			public void onNoPressed() {

			}

			@SuppressLint("WrongViewCast")
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Button labels are set after super.onCreate, once the dialog's views exist; the
				// dialog also closes on back or an outside touch.
				TextView btn = (TextView) findViewById(R.id.popupdialog_button_yes);
				btn.setText("Abschicken");
				btn = (TextView) findViewById(R.id.popupdialog_button_no);
				btn.setText("Abbrechen");
				this.setCancelable(true);
				this.setCanceledOnTouchOutside(true);
			}
		};

		dialog.setMessage("Bitte geben Sie Ihren Gutschein ein:");

		dialog.show();
	}

	@Override
	protected void onPause() {
		// The keyboard is hidden across the whole main frame before the activity pauses.
		SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.mainframe));
		super.onPause();
	}

	public void onSelectSubscribeFAQ(View view) {
		hideFloating();

		oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at", "FAQ");

		// The FAQ URL gets the "#abo" fragment and is then placed into the user-agent URL format.
		// Locale.ENGLISH keeps the formatting independent of the device locale.
		InAppBrowserActivity.startActivity(this, String.format(
				Locale.ENGLISH,
				getString(R.string.user_agent_url_format),
				getString(R.string.url_faq) + "#abo"
		), false);
	}

	public void onSelectLinkGooglePlayStore(View view) {
		hideFloating();

		// Opens the Play Store account page in the in-app browser.
		InAppBrowserActivity.startActivity(this, Uri.parse("https://play.google.com/store/account").toString(), false);
	}

	@Override
	protected int getNavigationTopLayoutId() {
		return R.layout.navigation_top_right_back;
	}

}
