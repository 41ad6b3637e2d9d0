/*
 * Activity that finishes itself as soon as it is created. createIntent sets NEW_TASK together with
 * CLEAR_TOP, adding CLEAR_TASK from Honeycomb on, so starting it clears the activities of that
 * task before it ends.
 */
package de.evlator.gong.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Activity, die sich sofort wieder beendet. Wird in einem neuen, geleerten Task gestartet,
 * um die App zu verlassen.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Intent createIntent(final Context aContext) {
        Intent aIntent = new Intent(aContext, ExitActivity.class);
        aIntent.setPackage(aContext.getPackageName());
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get only NEW_TASK and
        // CLEAR_TOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return aIntent;
    }

}
