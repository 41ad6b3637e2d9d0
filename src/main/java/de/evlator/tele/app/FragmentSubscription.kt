/*
 * Shows the subscription screen. It reflects whether PaymentManager reports an active payment
 * subscription, lets the user start a monthly or yearly purchase, and opens an external FAQ link.
 * The view binding exists only between onCreateView and onDestroyView, so later code reaches it
 * through null checks or an early return. onRefresh records tracking and then sets the header,
 * status text, purchase buttons and status icon from one subscription flag. Each purchase result
 * callback calls doRefresh; the coupon and consume callbacks do nothing.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.tele.model.PaymentManager
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.FragmentSubscriptionBinding
import java.util.Locale

class FragmentSubscription: AbstractFragment() {

    // bindings
    private var binding: FragmentSubscriptionBinding? = null

    // override 'AbstractFragment' #########################################################################


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment framework adds the returned root view to
        // the container itself.
        binding = FragmentSubscriptionBinding.inflate(inflater, container, false)

        // The non-null assertion cannot fail here because binding was assigned on the line above.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.fragmentSubscriptionBtnSubMonthly?.setOnClickListener { onSubMonthlyClicked() }
        binding?.fragmentSubscriptionBtnSubYearly?.setOnClickListener { onSubYearlyClicked() }
        binding?.fragmentSubscriptionBtnSubscriptionInfo?.setOnClickListener { onSubInfoClicked() }
    }

    override fun onStart() {
        super.onStart()

        setNavigationItemSelected(ScreenType.SUBSCRIPTION)
    }

    override fun onDestroyView() {
        // The binding is cleared before super so that no view references outlive the view. Later
        // refreshes and click paths see null and skip their UI work.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
        setPrimaryTitle(getString(R.string.screenTypeSubscription))
        setSecondaryTitle(null)
    }

    override fun onRefresh() {
        super.onRefresh()

        TrackingManager.trackPageView(requireActivity(), "/Einstellungen/Kaufen", null)
        TrackingManager.oewaContentPage(
            "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at",
            "Einstellungen/Kaufen")


        // Tracking runs before these guards, so a page view is recorded even when the binding is
        // gone or no activity is attached. Only the UI updates are skipped in that case.
        val binding = this.binding ?: return
        val activity = getActivity() ?: return

        // The flag is read once so that header, status, buttons and icon all reflect the same
        // value within one pass.
        val hasPaymentSubscription = PaymentManager.hasPaymentSubscription()

        binding.fragmentSubscriptionTextHeader.text =
            when {
                hasPaymentSubscription -> activity.getString(R.string.fragment_subscription_text_header_active_sub)
                else -> activity.getString(R.string.fragment_subscription_text_header_no_sub)
            }

        binding.fragmentSubscriptionTextStatus.text =
            when {
                hasPaymentSubscription -> activity.getString(R.string.fragment_subscription_text_status_active_sub)
                else -> activity.getString(R.string.fragment_subscription_text_status_no_sub)
            }

        // Example: with an active subscription, both purchase buttons are disabled and the status
        // icon is VISIBLE. Without one, the buttons are enabled and the icon is GONE, so it takes
        // no layout space.
        binding.fragmentSubscriptionBtnSubMonthly.isEnabled = !hasPaymentSubscription
        binding.fragmentSubscriptionBtnSubYearly.isEnabled = !hasPaymentSubscription
        binding.fragmentSubscriptionStatusIcon.visibility = if (hasPaymentSubscription) View.VISIBLE else  View.GONE

    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        // Handles the top close button as a back press and returns true.
        onBackPressed()
        return true
    }


    // private methods #########################################################################

    private fun onSubInfoClicked() {
        // The FAQ URI resource is substituted into the URL format resource by getString. The
        // result is then passed through String.format with no further arguments.
        val url = String.format(Locale.ENGLISH, getString(R.string.user_agent_url_format, getString(R.string.user_agent_uri_faq)))
        // The anchor is appended after formatting, so the link targets that section of the FAQ
        // page.
        Helper.openLinkExternal("$url#abo")
    }

    private fun onSubMonthlyClicked() {
        // If the fragment is detached, getActivity is null and no purchase is started.
        getActivity()?.apply {
            PaymentManager.startPurchaseMonthly(this, l = purchaseListener)
        }
    }

    private fun onSubYearlyClicked() {
        getActivity()?.apply {
            PaymentManager.startPurchaseYearly(this, l = purchaseListener)
        }
    }

    // callback / listener ######################################################################

    private val purchaseListener = object: IPurchaseActionListener {
        // The abort, failure, already-owned and finished callbacks all call doRefresh in the same
        // way. The error text, sku, order id and token are not used here.
        override fun onPurchaseAbort() {
            doRefresh()
        }
        override fun onPurchaseAlreadyOwned() {
            doRefresh()
        }
        override fun onPurchaseFailed(error: String?) {
            doRefresh()
        }
        override fun onPurchaseFinished(
            sku: String,
            extraData: String?,
            orderId: String,
            token: String,
            purchase: Any?
        ) {
            doRefresh()
        }
        override fun onPurchasesUpdated() {
            doRefresh()
        }
        override fun onQueryPurchasesDone() {
            doRefresh()
        }
        override fun onSkuDetailsUpdated() {
            doRefresh()
        }
        override fun onTrackPurchaseDone(sku: String) {
            doRefresh()
        }

        // nothing there:
        override fun onConsumeItemFailed(error: String?) {}
        override fun onConsumeItemFinished() {}
        override fun onCrossDeviceCouponFailed(error: String?) {}
        override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {}
    }

    // static ##################################################################################

    companion object {

        const val TAG: String = "FragmentSettings"

        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment FragmentSubscription.
         */
        fun newInstance(): FragmentSubscription {
            // No arguments Bundle is set, so the fragment needs no saved arguments to be
            // recreated.
            return FragmentSubscription()
        }

    }
}
