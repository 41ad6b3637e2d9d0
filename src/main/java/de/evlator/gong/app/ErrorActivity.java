/*
 * Dialog-style activity that shows an error message taken from the "msg" extra, passed through
 * Helper.selectNotEmpty with a fixed German default text. startActivity is the entry point: it
 * refuses the application context and re-posts itself to the main looper when called from another
 * thread. Retry only finishes the dialog, while close and back both push the whole task to the
 * background first.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.evlator.teleepg.base.R;
import de.evlator.util.Helper;
import de.evlator.util.Log;

public class ErrorActivity extends AnalyticsActivity {

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // Clearing the not-focusable flag lets the dialog window take input focus.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final Window aWindow = getWindow();
            if (aWindow != null) {
                try {
                    // Calls setCloseOnTouchOutside(false) by reflection so that touches outside
                    // the dialog do not close it; if the lookup or the call throws, the error is
                    // ignored and the window keeps its default behaviour.
                    aWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class).invoke(aWindow, false);
                } catch (Throwable tt) {
                    // ignorieren
                }
            }
        }
        setContentView(R.layout.popup_networkdown);

        // Text entsprechend setzen
        final View aMessageView = findViewById(R.id.popupdialog_message);
        // The instanceof check skips the text when the layout has no TextView under this id.
        if (aMessageView instanceof TextView) {
            ((TextView) (aMessageView)).setText(Helper.selectNotEmpty(getIntent().getStringExtra("msg"), "Es ist ein Fehler aufgetreten."));
        }
    }

    @Override
    protected void setMainTheme() {
        if (R.style.Theme == AbstractApplication.getCurrentTheme()) {
            setTheme(R.style.Theme_Dialog_Question);
        } else {
            setTheme(R.style.Theme_light_Dialog_Question);
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background before the default back handling finishes the activity.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    /**
     * Erneuter Versuch
     */
    @SuppressWarnings("UnusedParameters")
    public void onRetry(final View aButton) {
        // Einfach die Activity beenden
        finish();
    }

    /**
     * Schließen und den Task in den Hintergrund schieben
     */
    @SuppressWarnings("UnusedParameters")
    public void onClose(final View aButton) {
        moveTaskToBack(true);
        finish();
    }

    /**
     * Startet die Fehleranzeige mit der übergebenen Meldung
     * @param aContext der Context
     * @param aMessage die anzuzeigende Meldung
     */
    public static void startActivity(final Context aContext, final String aMessage) {
        // Mit dem Application-Context wird nicht gestartet
        if (aContext == aContext.getApplicationContext()) {
            // The intent below carries no FLAG_ACTIVITY_NEW_TASK, so it can only be started from a
            // non-application context such as an Activity; the application context is rejected
            // with a warning.
            Log.w(ErrorActivity.class, "seen context as application context");
            return;
        }
        final Looper aMainLooper = aContext.getMainLooper();
        // Off the main thread, the same call is posted to the main looper; the second run passes
        // this check and starts the activity on the UI thread.
        if (aMainLooper.getThread() != Thread.currentThread()) {
            new Handler(aContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ErrorActivity.startActivity(aContext, aMessage);
                }
            });
        } else {
            final Intent aIntent = new Intent(aContext, ErrorActivity.class);
            aIntent.putExtra("msg", aMessage);
            aContext.startActivity(aIntent);
        }
    }

}
