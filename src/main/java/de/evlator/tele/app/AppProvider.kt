/*
 * Runs app-wide startup inside a ContentProvider's onCreate. It stores the application context and
 * configures the shared HTTP client, the network tracker, Firebase, Facebook and image loading. It
 * then initializes the database, the managers, billing, the notification channel, genre colours
 * and on-demand data in a fixed order. The provider serves no data: every query, insert, update,
 * delete and getType call returns null or 0.
 */
package de.evlator.tele.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.FirebaseApp
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientExperiments
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import de.evlator.net.NetworkStatusTracker
import de.evlator.tele.database.Database
import de.evlator.tele.model.AppConfig
import de.evlator.tele.model.AppManager
import de.evlator.tele.model.PaymentManager
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.session.SessionCookieJar
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.ui.GenreColorHelper
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import de.evlator.widget.util.CoilSetup
import de.jalvevia.BuildConfig
import de.jalvevia.R
import java.util.ArrayList

class AppProvider : ContentProvider() {

    companion object {
    }

    override fun onCreate(): Boolean {
        // Without a context nothing is initialized and onCreate returns false.
        context?.applicationContext?.let { appCtx ->
            ContextProvider.applicationContext = appCtx
            // ContextProvider.applicationContext is set just before this, so every component
            // initialized afterwards can already get a context from ContextProvider.
            PreferencesManager.init(appCtx)

            // HttpClient Konfigurieren
            HttpClient.setLogLevel(Log.WARN)
            HttpClient.setCrashlyticsNonFatalReports(true)
            // The shared OkHttp client is rebuilt with a SessionCookieJar, so requests through
            // HttpClient use that jar for cookies. newBuilder keeps the existing client's other
            // settings.
            HttpClient.setOkHttpClient(
                HttpClient.getOkHttpClient().newBuilder()
                    .cookieJar(SessionCookieJar())
                    .build()
            )
            HttpClient.setUserAgent(appCtx.getString(R.string.user_agent))
            // The host is taken from the user_agent_url_format string formatted with "/" as its
            // argument.
            HttpClient.registerTimeHost(Uri.parse(appCtx.getString(R.string.user_agent_url_format, "/")).host)
            HttpClientExperiments.extendedCrashlyticsNonFatalReports = true
            NetworkStatusTracker.setLogLevel(Log.WARN)

            // Vor Android 7 zusätzliche CAs setzen
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Extra certificate authorities from a raw resource are loaded only below API 24
                // (Android 7.0).
                HttpClient.setAdditionalCAs(appCtx, R.raw.additional_ca)
            }

            // FireBase Registrieren
            try {
                // A null return is logged as an error, and an exception is caught and printed, so
                // startup continues either way.
                if (FirebaseApp.initializeApp(appCtx) == null) {
                    Log.e("AbstractAppProvider", "Error initializing FirebaseApp")
                }
            } catch (exception: Throwable) {
                exception.printStackTrace()
            }

            // The cast throws ClassCastException if the application context is not an Application.
            val app = appCtx as Application

            // Facebook SDK registrieren
            try {
                // Any Throwable from the Facebook setup is printed and startup continues.
                FacebookSdk.sdkInitialize(appCtx)
                AppEventsLogger.activateApp(appCtx)
            } catch (exception: Throwable) {
                exception.printStackTrace()
            }

            // CoilImageRequest
            CoilSetup(appCtx)

            // init core logic
            Database.getInstance(appCtx)
            // Database.getInstance runs before hardReset and the managers below, which follow in
            // this order on every process start.
            Database.hardReset()
            AppManager.init(appCtx)
            SessionHandler.init(appCtx)
            TrackingManager.init(appCtx)
            AppConfig.init()
            WatchItemManager.initialize(appCtx)

            // initialize Google Payments for this app
            if (app.resources.getBoolean(R.bool.hasGooglePlayPayment)) {
                // Billing is set up only when the hasGooglePlayPayment resource is true;
                // initGoogleBilling checks this again together with its other conditions.
                initGoogleBilling()
            }

            // Create a NotificationChannel
            WatchItemManager.prepareNotificationChannel(
                appCtx, ContextCompat.getColor(appCtx, R.color.notificationBackgroundColor)
            )

            GenreColorHelper.init(appCtx)

            // init on demand listing
            initializeOnDemand()

            return true
        }

        return false
    }

    private fun initGoogleBilling() {
        // PaymentManager.onAppInit gets settings only when the billing permission is granted and
        // BuildConfig.PAYMENT_DATA differs from Helper.EMPTY_BYTE_ARRAY_JAVA; otherwise billing is
        // left uninitialized.
        context?.let { applicationContext ->
            if (applicationContext.resources.getBoolean(R.bool.hasGooglePlayPayment) &&
                PackageManager.PERMISSION_GRANTED == applicationContext.checkCallingOrSelfPermission("com.android.vending.BILLING") &&
                Helper.EMPTY_BYTE_ARRAY_JAVA != BuildConfig.PAYMENT_DATA) {

                // Two subscriptions are declared: yearly with 365 days and monthly with 30 days.
                val subscriptions: MutableList<PaymentSettings.Subscription> = ArrayList()
                subscriptions.add(PaymentSettings.Subscription("sub_yearly", 365/*Tage*/))
                subscriptions.add(PaymentSettings.Subscription("sub_monthly", 30/*Tage*/))

                val settings = PaymentSettings.Builder()
                    .setDebugMode(false)
                    .setFeatureSubscriptionEnabled(true)
                    .setSubscriptionsInformation(subscriptions)
                    .setPaymentData(BuildConfig.PAYMENT_DATA.toByteArray())
                    .build()

                PaymentManager.onAppInit(applicationContext, settings)
            }
        }
    }

    private fun initializeOnDemand() {
        OnDemandOverseer.initialize()
        OnDemandOverseer.checkForNewData()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int {
        return 0
    }
}
