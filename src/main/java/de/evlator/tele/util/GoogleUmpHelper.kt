/*
 * Wraps the User Messaging Platform consent flow in a singleton that takes its Activity from
 * ContextProvider.context on each call. onCreate must run first: it stores the ConsentInformation,
 * requests a consent info update and, on success, goes on to loadConsentForm. The status checks
 * read that stored object and report false until it is set. Every entry point just logs and
 * returns when the context is not an Activity, and every SDK error is only logged.
 */
package de.evlator.tele.util

import android.app.Activity
import android.content.Context

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import de.evlator.tele.app.ContextProvider

object GoogleUmpHelper {

    private var consentInformation: ConsentInformation? = null;

    /**
     * False both before onCreate has stored the consent information and when no form is available.
     */
    private fun isFormAvailable():Boolean { return consentInformation?.isConsentFormAvailable == true; }

    /**
     * A null consentInformation compares unequal, so this returns false before onCreate succeeds.
     */
    fun isConsentRequired():Boolean {
        // true (=2), means consent is required but not available yet
        return consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED;
    }

    /**
     * Writes only when debug logging is enabled for this tag, so output is silent by default.
     */
    private fun logMe(text:String) { if (android.util.Log.isLoggable("Pit_GOOGLE_UMP", android.util.Log.DEBUG)) android.util.Log.println(android.util.Log.DEBUG, "Pit_GOOGLE_UMP", text) }

    private fun getActivity():Activity? {
        val activity = ContextProvider.context;

        if (activity is Activity) return activity;

        logMe("No Activity in ContextProvider available");

        return null;
    }

    fun onCreate() {
        logMe("onCreate()");

        val activity = getActivity();

        if (activity == null) return;

        // Every later status query reads this stored instance.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        val params:ConsentRequestParameters
            = ConsentRequestParameters.Builder ().build();

        // The success callback chains straight into loading the form; the failure callback only
        // logs.
        consentInformation?.requestConsentInfoUpdate(activity, params, {
            logMe("Gather consent successful");
            loadConsentForm ();
        }, {
            formError: FormError ->
                logMe("Error gathering consent requestConsent, error = ${formError.errorCode}: ${formError.message}");
        });
    }

    fun loadAndShowConsentForm() {
        logMe("loadAndShowConsentForm");

        val activity = getActivity();

        if (activity == null) return;

        // The SDK decides whether a form is needed; the callback gets a null error on success and
        // then logs the current status.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
            formError: FormError? ->
                if (formError != null) {
                    logMe("Error loadAndShowConsentFormIfRequired, error = ${formError.errorCode}: ${formError.message}");
                } else {
                    // Consent has been gathered and consentForm has been shown.
                    logMe("loadAndShowConsentFormIfRequired successful");
                    logMe("Need consent = ${isConsentRequired()}");
                    logMe("Form available = ${isFormAvailable()}");
                }
        }
    }

    fun loadConsentForm() {
        logMe("loadConsentForm");

        val activity = getActivity();
        if (activity == null) return;

        // The availability flag comes from the earlier consent info update; without it no load is
        // attempted.
        if (isFormAvailable()) {
            // On success the callback only logs status; the loaded form is not stored or shown
            // here.
            UserMessagingPlatform.loadConsentForm(activity, {
                form: ConsentForm ->
                    // Load consentForm was successful.
                    logMe("loadConsentForm successful");
                    logMe("Need consent = ${isConsentRequired()}");
                    logMe("Form available = ${isFormAvailable()}");
                    logMe("consent status = ${consentInformation?.consentStatus}");
            },
            {
                formError: FormError ->
                // Handle the error.
                logMe("Error @ loadConsentForm, error = ${formError.errorCode}: ${formError.message}");
            }); // form load
        } else logMe("consentForm not available");
    }

    fun showPrivacyOptionForm() {
        logMe("showPrivacyOptionForm");

        val activity = getActivity();

        if (activity == null) return;

        // Errors are logged; a null error produces no output.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            formError: FormError? ->
                if (formError != null) {
                    logMe("Error showing privacy form, error = ${formError.errorCode}: ${formError.message}");
                }
        }
    }
}
