package de.evlator.gong.app;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

/**
 * Basisklasse für Activities, die das Tracking über die Application abwickeln.
 */
public abstract class AnalyticsActivity extends AppCompatActivity {

    /**
     * Letzter gemeldeter PageView (für {@link #trackCurrentPageView(String)})
     */
    private String aTrackCurrentViewLast;

    /**
     * Letzter gemeldeter Zusatz für den PageView (für {@link #trackCurrentPageView(String)})
     */
    private String aTrackCurrentViewLastHint;

    /**
     * Meldet den Start der Activity vor API 14 selbst an die Application.
     */
    @Override
    protected void onStart() {
        // Start and stop are reported from here only below API 14. On later versions this class
        // reports nothing itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((AbstractApplication) getApplication()).onActivityStart(this);
        }
        super.onStart();
    }

    /**
     * Meldet den Stop der Activity vor API 14 selbst an die Application und setzt den letzten
     * gemeldeten PageView zurück.
     */
    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((AbstractApplication) getApplication()).onActivityStop(this);
        }
        // Clearing the last fragment id makes the first trackCurrentPageView after a restart
        // report again, even for the same page.
        aTrackCurrentViewLast = null;
        super.onStop();
    }

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        // Main-Theme setzen
        setMainTheme();

        // setMainTheme runs before super.onCreate so the theme is in place before the window and
        // views are built.
        super.onCreate(aSavedInstanceState);
    }

    /**
     * Setzt das Main-Theme; standardmäßig leer.
     */
    protected void setMainTheme() {
    }

    /**
     * Meldet einen PageView an die Application
     * @param aFragmentId Identifier für das Fragment. Am besten als Text.
     */
    protected void trackPageView(final String aFragmentId) {
        trackPageView(aFragmentId, null);
    }

    /**
     * Meldet einen PageView an die Application
     * @param aFragmentId Identifier für das Fragment. Am besten als Text.
     * @param aHint Zusatzhinweis für das Zielobjekt oder die Fragment
     */
    protected void trackPageView(final String aFragmentId, final String aHint) {
        ((AbstractApplication) getApplication()).trackPageView(aFragmentId, aHint);
    }

    /**
     * Meldet den aktuellen PageView, sofern er sich vom zuletzt gemeldeten unterscheidet
     * @param aInsteadOfFragmentId Statt des Fragment-Namens immer diesen String
     */
    protected void trackCurrentPageView(final String aInsteadOfFragmentId) {
        final String aHint = getCurrentTrackHint();
        // A null or empty id is never reported. It is only logged when the debug flag is set.
        if (aInsteadOfFragmentId != null && aInsteadOfFragmentId.length() > 0) {
            // aInsteadOfFragmentId normalisieren
            final String aFragmentId;
            // Ids get a leading slash: "home" becomes "/home", and "/home" stays as it is.
            if (aInsteadOfFragmentId.charAt(0) == '/') {
                aFragmentId = aInsteadOfFragmentId;
            } else {
                aFragmentId = "/" + aInsteadOfFragmentId;
            }

            // Duplikate sinnvoll rausfiltern
            if (aFragmentId.equals(aTrackCurrentViewLast) && (aTrackCurrentViewLastHint == null ? aHint == null : aTrackCurrentViewLastHint.equals(aHint))) {
                // The same id together with an equal hint is not reported again. Two null hints
                // count as equal.
                if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.w(this, ".trackCurrentPageView(" + aFragmentId + ", " + aHint + ") [DUPLICATE]");
                }
            } else {
                // The last id and hint are stored before reporting, so a repeated call with the
                // same id and hint is filtered as a duplicate.
                aTrackCurrentViewLast = aFragmentId;
                aTrackCurrentViewLastHint = aHint;
                trackPageView(aFragmentId, aHint);

                if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.d(this, ".trackCurrentPageView(" + aFragmentId + ", " + aHint + ")");
                }
            }
        } else {
            if (DebugFlags.ANALYTICS_TRACKING) {
                if (aInsteadOfFragmentId == null) {
                    Log.w(this, ".trackCurrentPageView(null, " + aHint + ")");
                } else {
                    Log.w(this, ".trackCurrentPageView(<empty>, " + aHint + ")");
                }
            }
        }
    }

    /**
     * Meldet ein Event an die Application
     * @param aCategory String Event-Category
     * @param aAction String Event-Action
     * @param aLabel String Event-label
     */
    protected void trackEvent(@NonNull final String aCategory, @NonNull final String aAction, @NonNull final String aLabel) {
        ((AbstractApplication) getApplication()).trackEvent(aCategory, aAction, aLabel);
    }

    /**
     * Meldet eine Content-Page an die Application
     * @param aFragmentId Identifier für die Seite
     * @param aHint Zusatzhinweis für das Zielobjekt oder die Fragment
     */
    protected void oewaContentPage(final String aFragmentId, final String aHint) {
        ((AbstractApplication) getApplication()).oewaContentPage(aFragmentId, aHint);
    }

    /**
     * Liefert einen Zusatzhinweis für den aktuellen PageView.
     * @return den Zusatzhinweis, standardmäßig null
     */
    protected String getCurrentTrackHint() {
        // Subclasses override this. The hint is part of the duplicate check in
        // trackCurrentPageView.
        return null;
    }

    /**
     * Eine Session startet; standardmäßig leer.
     */
    protected void onSessionStart() {
    }

    /**
     * Eine Session ist zuende; standardmäßig leer.
     */
    protected void onSessionStop() {
    }

}
