/*
 * Progress dialog that logs in with the username and password from its start intent and finishes
 * with the outcome as its activity result. When the session handler needs a decision,
 * onLoginDecision keeps the decision object and opens LoginProgressQuestionActivity. That
 * activity's result code comes back in onActivityResult, which either passes decision 0 or 1 to
 * the session handler or logs out. Each success or failure callback clears the held object, and
 * onDestroy answers one still held with -1.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

/**
 * Activity als Dialog während des Einloggens.
 */
public class LoginProgressActivity extends AbstractDialogActivity implements SessionHandler.LoginInteractionListener, SessionHandler.LogoutListener {

    /**
     * Extra-Konstante für den String, der an eingehende intents geklebt wird
     */
    public static final String EXTRA_LOGIN_MESSAGE = "loginMessage";

    /**
     * Result codes returned by the question activity: with REQUEST_CODE_FIRST at 0, code 1 maps to
     * decision 0 and code 2 to decision 1 in onActivityResult, while REQUEST_CODE_LAST 3 would map
     * to 2, which is outside the range and leads to logout.
     */
    static final int REQUEST_CODE_LOGIN_DECISION = 1;
    static final int REQUEST_CODE_LOGOUT = 2;
    static final int REQUEST_CODE_LAST = 3;

    private static final int REQUEST_CODE_FIRST = 0;

    /**
     * Token from the session handler for a pending login decision. It is handed back through
     * loginDecision or logout and then set to null.
     */
    private Object aDecisionObject;

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        // View bauen
        super.onCreate(aSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_login_progress);

        // Login starten
        getSessionHandler().login(getIntent().getStringExtra("username"), getIntent().getStringExtra("password"), this);
    }

    @Override
    protected void setMainTheme() {
        if (R.style.Theme == AbstractApplication.getCurrentTheme()) {
            setTheme(R.style.Theme_Dialog);
        } else {
            setTheme(R.style.Theme_light_Dialog);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void onUseThisSettingsClicked(final View view) {
        // Ends with result code 1 instead of RESULT_OK or RESULT_CANCELED, so this activity's
        // caller must check for that value.
        setResult(REQUEST_CODE_LOGIN_DECISION);
        finish();
    }

    @SuppressWarnings("ConstantConditions")
    public void onUseOnlineSettingsClicked(final View view) {
        setResult(REQUEST_CODE_LOGOUT);
        finish();
    }

    @SuppressWarnings("ConstantConditions")
    public void onAbortClicked(final View view) {
        finish();
    }

    @Override
    protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        if (aRequestCode == REQUEST_CODE_LOGIN_DECISION) {
            // Stays -1 when the question activity ended with RESULT_CANCELED (0), for example
            // through abort or back, and that case leads to logout below.
            int aLoginDecision = -1;

            // Ergebniscodes ab 1 werden in eine Login-Entscheidung übersetzt
            if (aResultCode >= REQUEST_CODE_FIRST + 1) {
                // Das Ergebnis derart übersetzen.
                aLoginDecision = aResultCode - REQUEST_CODE_FIRST - 1;
                // Example: result code 2 gives 2 - 0 - 1 = 1, a valid decision, while code 3 gives
                // 2 and falls through to logout.
                if (aLoginDecision >= 0 && aLoginDecision <= 1) {
                    getSessionHandler().loginDecision(aDecisionObject, aLoginDecision);
                    aDecisionObject = null;
                    // The saving layout stays visible until a listener callback finishes the
                    // activity.
                    setContentView(R.layout.popup_saving);
                } else {
                    aLoginDecision = -1;
                }
            }
            
            // Ohne gültige Entscheidung wird ausgeloggt
            if (aLoginDecision < 0) {
                // The logout call also receives the decision object, so the pending decision is
                // settled here and not through loginDecision.
                getSessionHandler().logout(this, aDecisionObject);
                aDecisionObject = null;
                setContentView(R.layout.popup_logout_progress);
            }
        }

        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    @Override
    public void onLoginSuccess(final String aResultMessage) {
        aDecisionObject = null;
        // A null message gives a null result intent, so the caller then finds no
        // EXTRA_LOGIN_MESSAGE.
        final Intent aIntent = aResultMessage == null ? null : new Intent();
        if (aIntent != null) {
            aIntent.putExtra(EXTRA_LOGIN_MESSAGE, aResultMessage);
        }
        setResult(RESULT_OK, aIntent);
        finish();
    }

    @Override
    public void onLoginFailure(final String aMessage) {
        aDecisionObject = null;
        final Intent aIntent = new Intent();
        aIntent.putExtra(EXTRA_LOGIN_MESSAGE, aMessage);
        setResult(RESULT_CANCELED, aIntent);
        finish();
    }

    @Override
    public void onLogoutSuccess(final String aResultMessage) {
        aDecisionObject = null;
        final Intent aIntent = new Intent();
        aIntent.putExtra(EXTRA_LOGIN_MESSAGE, aResultMessage);
        // A successful logout is reported as RESULT_CANCELED, the same code as a failed login,
        // with the message in EXTRA_LOGIN_MESSAGE.
        setResult(RESULT_CANCELED, aIntent);
        finish();
    }

    @Override
    public void onLogoutFailure(final String aMessage) {
        aDecisionObject = null;
        final Intent aIntent = new Intent();
        aIntent.putExtra(EXTRA_LOGIN_MESSAGE, aMessage);
        setResult(RESULT_CANCELED, aIntent);
        finish();
    }

    @Override
    public void onLoginDecision(final Object aNewDecisionObject) {
        // Stored before the question activity starts, so that onActivityResult or onDestroy can
        // hand it back.
        aDecisionObject = aNewDecisionObject;
        final Intent aIntent = new Intent(LoginProgressActivity.this, LoginProgressQuestionActivity.class);
        aIntent.setPackage(getPackageName());
        startActivityForResult(aIntent, REQUEST_CODE_LOGIN_DECISION);
    }

    @Override
    protected void onDestroy() {
        if (aDecisionObject != null) {
            // A decision still held when the activity is destroyed is settled with -1, outside the
            // 0 to 1 range that onActivityResult passes.
            getSessionHandler().loginDecision(aDecisionObject, -1);
            aDecisionObject = null;
        }
        super.onDestroy();
    }

    /**
     * Erzeugt den Intent, der den Progress starten soll
     * @param aContext der Context
     * @param aUsername der Benutzername
     * @param aPassword das Passwort
     */
    public static Intent createIntent(final Context aContext, final String aUsername, final String aPassword) {
        final Intent aIntent = new Intent(aContext, LoginProgressActivity.class);
        aIntent.setPackage(aContext.getPackageName());
        aIntent.putExtra("username", aUsername);
        // Both values travel as extras and are read back in onCreate to start the login.
        aIntent.putExtra("password", aPassword);
        return aIntent;
    }

}
