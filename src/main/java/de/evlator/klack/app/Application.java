/*
 * Wires app startup into the base application class. onPreCreate fills ActivityDistributor's
 * view-to-class table, and getStartupIntent depends on it: it reads the stored startup choice,
 * maps it to a view, and asks ActivityDistributor for the phone or tablet activity class. If no
 * class is found, it falls back to an implicit main-action intent. It also pauses and resumes
 * WebView timers along with the app's pulse, checks the two subscription products, and reads the
 * device's OpenGL ES major version.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Locale;

public class Application extends AbstractApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // set pit callback
        final GenericWebViewClient client = GenericWebViewClient.getInstance();
        client.setPITCallback(TelePITCallback.getInstance());
    }

    @Override
    public void onPreCreate()
    {
        Log.LOGLEVEL_MINIMUM = 5;
        super.onPreCreate();

        // This must run before any ActivityDistributor lookup, since every lookup throws
        // IllegalStateException until the initialized flag is set; a second call returns early.
        ActivityDistributor.initialize();
        GenreColorHelper.init(this);
        JWPlayerConfigurationAssistance.initialize(this);
    }

    @Override
    public boolean isTabletApp()
    {
        // This reads the same resource ActivityDistributor uses, so isTabletApp and the chosen
        // activity class always agree on the device type.
        return getResources().getBoolean(de.jalvevia.R.bool.useTabletVersion);
    }

    @Override
    protected final Session createSessionImpl(Context context)
    {
        return new Session(context);
    }

    @Override protected void enablePulse(final Activity activity) {
        super.enablePulse(activity);

        // WebView timers are process-wide; resume them together with the app
        try {
            // Throwable is caught so that a WebView that cannot be created does not break resuming
            // the app.
            new WebView(this).resumeTimers();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void disablePulse() {
        super.disablePulse();

        // WebView timers are process-wide; pause them together with the app
        try {
            new WebView(this).pauseTimers();
        }
        catch (Throwable e) {
        }

        System.gc();
        getBitmapCache().purge();
    }

    public enum StartupActivity
    {
        PROGRAM(KlackViewEnum.klack),
        ONDEMAND(KlackViewEnum.ondemand),
        HIGHLIGHTS(KlackViewEnum.highlights),
        TVPLANER(KlackViewEnum.tvplaner);

        public final KlackViewEnum klackView;

        StartupActivity(final KlackViewEnum klackView)
        {
            this.klackView = klackView;
        }

        @Override
        public String toString() { return this.klackView.toString(); }
    }

    @NonNull
    public StartupActivity getStartupActivity()
    {
        // The default is PROGRAM's name, so a missing preference yields PROGRAM.
        final SharedPreferences prefs = getSharedPreferences("activity", MODE_PRIVATE);
        final String tmp = Helper.selectNotEmpty(prefs.getString("startupActivity", StartupActivity.PROGRAM.name()));
        StartupActivity result = StartupActivity.PROGRAM;
        if (tmp != null)
        {
            try
            {
                // The value is uppercased with a fixed English locale, so "ondemand" maps to
                // ONDEMAND whatever the device locale is; valueOf throws for any unknown name.
                result = StartupActivity.valueOf(tmp.toUpperCase(Locale.ENGLISH));
            }
            catch (Throwable t)
            {
                // remove unknown value
                prefs.edit().remove("startupActivity").apply();
            }
        }

        return result;
    }

    public void setStartupActivity(final StartupActivity startupActivity)
    {
        final SharedPreferences prefs = getSharedPreferences("activity", MODE_PRIVATE);
        // This stores name(), such as "TVPLANER", not toString(), which returns the view string;
        // getStartupActivity reads the value back through valueOf.
        prefs.edit().putString("startupActivity", startupActivity.name()).apply();
    }

    @Override
    protected Intent getStartupIntent()
    {
        KlackViewEnum startupView = null;
        // Each of the four constants maps to the same view its klackView field holds.
        switch (getStartupActivity())
        {
            case PROGRAM:
                startupView = KlackViewEnum.klack;
                break;
            case ONDEMAND:
                startupView = KlackViewEnum.ondemand;
                break;
            case HIGHLIGHTS:
                startupView = KlackViewEnum.highlights;
                break;
            case TVPLANER:
                startupView = KlackViewEnum.tvplaner;
                break;
        }

        Intent startupIntent = null;
        // The class depends on the device type; for example, ONDEMAND on a tablet resolves to
        // OnDemandActivityTablet, while a view with no entry gives null.
        Class c = ActivityDistributor.getDACByViewOrdinal(this, startupView.ordinal());
        if (c != null) {
            startupIntent = new Intent(this, c);
        }

        if (startupIntent == null) {
            startupIntent = new Intent(getMainAction());
        }
        // Limiting the intent to this package keeps the implicit main-action intent from resolving
        // to another app.
        startupIntent.setPackage(getPackageName());
        return startupIntent;
    }

    @Override
    protected byte[] getPaymentData()
    {
        return new byte[]{ /* PAYMENT_PUBLIC_KEY_PLACEHOLDER */ };
    } 

    @Override
    protected boolean hasPaymentSubscription() {
        // A subscription counts as active if either the yearly or the monthly product is
        // purchased.
        return isPurchased("sub_yearly") || isPurchased("sub_monthly");
    }

    public final boolean startPurchaseMonthly(Activity activity, int requestCode, final PaymentContext.OnPurchaseFinishedListener listener) {
        return startPurchaseSubscription(activity, "sub_monthly", null, requestCode, listener);
    }

    public final boolean startPurchaseYearly(Activity activity, int requestCode, final PaymentContext.OnPurchaseFinishedListener listener) {
        return startPurchaseSubscription(activity, "sub_yearly", null, requestCode, listener);
    }

    @Override
    public String getAppNameAndVersion()
    {
        if (isTabletApp())
            return "tele Android Tablet App (" + getAppVersion() + ")";
        else
            return "tele Android Phone App (" + getAppVersion() + ")";
    }

    @NonNull
    protected String getMainAction()
    {
        // For package p on a tablet this gives "p.tablet.action.Main".
        return (isTabletApp() ? getPackageName() + ".tablet.action.Main" :
                                getPackageName() + ".phone.action.Main");
    }

    public static int getVersionFromPackageManager(@NonNull final Context context)
    {
        // the feature without a name carries the supported OpenGL ES version
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        // The first feature with no name decides the result; the method returns 1 if its version
        // is undefined, if no features are reported, or if none is nameless.
        if (featureInfos != null && featureInfos.length > 0)
        {
            for (FeatureInfo nextFeature : featureInfos)
            {
                if (nextFeature.name == null)
                    return (nextFeature.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) ?
                            getMajorVersion(nextFeature.reqGlEsVersion) : 1;
            }
        }
        else
            return 1; // no features
        return 1;
    }

    private static int getMajorVersion(int glEsVersion)
    {
        // The major version sits in the upper 16 bits, so 0x00030001 is masked and shifted to 3.
        return (glEsVersion & 0xffff0000) >> 16;
    }
}
