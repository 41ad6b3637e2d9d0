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
        // Set before super.onPreCreate() so the level already applies to anything logged there.
        Log.LOGLEVEL_MINIMUM = 5;
        super.onPreCreate();

        // Must run before any ActivityDistributor lookup, including the one in getStartupIntent();
        // lookups throw IllegalStateException until this has run.
        ActivityDistributor.initialize();
        GenreColorHelper.init(this);
        JWPlayerConfigurationAssistance.initialize(this);
    }

    @Override
    public boolean isTabletApp()
    {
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
            // A throwaway WebView gives access to the timer call. Any Throwable is caught so a
            // failure to create it cannot break enablePulse().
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
            // Failures are ignored here, so pausing never interrupts the cleanup below.
            new WebView(this).pauseTimers();
        }
        catch (Throwable e) {
        }

        // Releases memory once the pulse stops; System.gc() is only a request to the VM.
        System.gc();
        getBitmapCache().purge();
    }

    /**
     * name() is what gets persisted, so renaming a constant makes stored choices unreadable.
     * getStartupActivity() then falls back to PROGRAM and deletes the stored value. toString()
     * returns the view's string, not name().
     */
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
        final SharedPreferences prefs = getSharedPreferences("activity", MODE_PRIVATE);
        // A stored value always wins over the default; if tmp is null, the PROGRAM default is
        // kept.
        final String tmp = Helper.selectNotEmpty(prefs.getString("startupActivity", StartupActivity.PROGRAM.name()));
        StartupActivity result = StartupActivity.PROGRAM;
        if (tmp != null)
        {
            try
            {
                // Upper-cased with Locale.ENGLISH so lower-case values still match and
                // locale-specific case rules cannot change the letters.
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
        // startupActivity must not be null, because name() is called on it.
        prefs.edit().putString("startupActivity", startupActivity.name()).apply();
    }

    @Override
    protected Intent getStartupIntent()
    {
        KlackViewEnum startupView = null;
        // Each StartupActivity constant needs a case here; an unhandled one leaves startupView
        // null, and the ordinal call below would throw.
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
        Class c = ActivityDistributor.getDACByViewOrdinal(this, startupView.ordinal());
        if (c != null) {
            startupIntent = new Intent(this, c);
        }

        // Falls back to the device-specific main action when no class is mapped.
        if (startupIntent == null) {
            startupIntent = new Intent(getMainAction());
        }
        // Limits resolution to this package, so the action intent is never handled by another app.
        startupIntent.setPackage(getPackageName());
        return startupIntent;
    }

    @Override
    protected byte[] getPaymentData()
    {
        // The X.509 RSA public key that the store's purchase data must be signed with. The app's
        // own key is not in the tree; this one was made for it, and no store holds its private
        // half, so no purchase verifies.
        return new byte[]{
                48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
                48, -126, 1, 10, 2, -126, 1, 1, 0, -78, -80, 34, -102, 28, 59, -16, -26, -58, -16, -60, 50, -112, 113, -104,
                -7, -73, 90, 99, -36, 75, 105, -56, -22, 111, 24, -46, -75, -57, 88, -74, 109, 115, -74, 73, 95, 23, -80, 97,
                -120, 8, 70, 46, 41, -41, 121, -65, 28, 23, 7, 10, 93, -109, -105, 53, -58, 38, 116, -40, 39, -37, 103, 47,
                -6, 43, -110, 39, -45, -38, -2, -66, -112, 120, 53, -10, -86, -49, 29, 31, -83, 17, -87, -122, -27, -56, -35, -40,
                85, 45, 81, -84, 41, 42, 97, 117, -119, -113, -121, -106, 69, -7, 58, 92, -127, -22, -51, -8, 65, -24, -95, -26,
                123, 44, -95, 112, 99, 89, -110, -121, 41, -62, -63, -88, 61, 23, -4, 73, -112, 104, 97, 30, 6, 116, -16, -86,
                15, -105, -92, 40, -95, -56, 30, -45, -25, -61, -107, 12, 104, -19, -95, 28, 94, 4, -119, 26, 119, -62, -43, 32,
                -32, -114, 94, -86, 103, -109, -76, -9, -83, -90, -105, 27, -69, -118, 107, -35, 54, -43, -18, -96, -78, -85, -3, -112,
                -24, 36, -42, 66, -116, -3, -63, 119, 25, 44, 115, 92, 127, -29, 23, 28, 3, -109, 120, -114, 81, -20, 106, 65,
                -74, 51, 72, -125, -105, -43, -26, 80, -6, 22, -76, -50, 67, 48, 72, -109, 39, 63, 79, -120, -71, -34, 8, -62,
                -43, -10, 39, -108, -5, 19, 120, -47, 57, -128, -91, -121, -36, 78, -69, 86, 112, -31, -84, 86, 58, -106, 98, -25,
                -99, 2, 3, 1, 0, 1
        };
    } 

    @Override
    protected boolean hasPaymentSubscription() {
        // Either the yearly or the monthly product counts as an active subscription.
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
        // For example, package "a.b" on a tablet gives "a.b.tablet.action.Main".
        return (isTabletApp() ? getPackageName() + ".tablet.action.Main" :
                                getPackageName() + ".phone.action.Main");
    }

    /**
     * Returns the major OpenGL ES version taken from the first feature without a name. It returns
     * 1 if there are no features, if no feature lacks a name, or if that version is undefined.
     */
    public static int getVersionFromPackageManager(@NonNull final Context context)
    {
        // the feature without a name carries the supported OpenGL ES version
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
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
        // The major version sits in the upper 16 bits and the minor version in the lower;
        // 0x00030001 gives 3.
        return (glEsVersion & 0xffff0000) >> 16;
    }
}
