/*
 * Progress dialog that asks the session handler to load one user quiz and reports the outcome to
 * its caller as an activity result. createIntent stores the quiz id; onRefresh starts the load at
 * most once while one is pending, and each of the three listener callbacks clears the running
 * flag, sets the result and finishes. Both failure paths return RESULT_CANCELED, with an error
 * text or with a login-required flag.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

/**
 * Activity als Dialog während des Nachladens von UserQuizData
 */
public class LoadUserQuizDataProgressActivity extends AbstractDialogActivity implements SessionHandler.UserQuizLoadListener {

    /**
     * Keys of the extras read from the start intent and written into the result intent.
     */
    public static String EXTRA_ERROR_MSG_USER_QUIZ_DATA_LOAD = "errormsguserquizdataload";
    public static String EXTRA_LOGIN_REQUIRED = "loginrequired";
    public static String EXTRA_USER_QUIZ_ID = "userquizid";
    public static String EXTRA_DATA_ALREADY_EXISTS = "dataalreadyexists";

    /**
     * Set when a load starts and cleared in every callback, so a repeated onRefresh does not start
     * a second load.
     */
    private boolean aRunning;

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        // View bauen
        super.onCreate(aSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_synchronize);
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
        if (!aRunning) {
            aRunning = true;
            final Intent aIntent = getIntent();
            // A start intent without the quiz id extra passes -1.
            getSessionHandler().loadUserQuizData(aIntent.getIntExtra(EXTRA_USER_QUIZ_ID, -1), this);
        }
    }

    /**
     * Erzeugt ein Intent für diese Activity
     */
    public static Intent createIntent(final Context aContext, final int aQuizId) {
        final Intent aIntent = new Intent(aContext, LoadUserQuizDataProgressActivity.class);
        aIntent.setPackage(aContext.getPackageName());
        aIntent.putExtra(EXTRA_USER_QUIZ_ID, aQuizId);
        return aIntent;
    }

    @Override
    public void onUserQuizLoadSuccess(final String aResultMessage) {
        aRunning = false;
        // The caller gets its own start intent back, so the quiz id extra is still present in the
        // result.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onUserQuizLoadFailure(final String aError) {
        aRunning = false;
        final Intent aIntent = getIntent();
        aIntent.putExtra(EXTRA_ERROR_MSG_USER_QUIZ_DATA_LOAD, aError);
        setResult(RESULT_CANCELED, aIntent);
        finish();
    }

    @Override
    public void onUserQuizLoadMissingLogin(final String aError) {
        aRunning = false;
        final Intent aIntent = getIntent();
        // The caller learns that a login is needed from EXTRA_LOGIN_REQUIRED set to true in the
        // returned start intent.
        aIntent.putExtra(EXTRA_LOGIN_REQUIRED, true);
        setResult(RESULT_CANCELED, aIntent);
        finish();
    }

}
