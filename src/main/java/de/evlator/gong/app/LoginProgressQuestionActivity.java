/*
 * Question dialog that LoginProgressActivity opens for a login decision; it answers only through
 * its result code. Using the online settings returns REQUEST_CODE_LOGOUT at once. Cancelling the
 * load of online settings first asks for confirmation in a YesNoDialog and returns
 * REQUEST_CODE_LOGIN_DECISION only on yes. Abort and back finish without a result, which the
 * caller receives as RESULT_CANCELED and handles by logging out.
 */
package de.evlator.gong.app;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;

import de.evlator.teleepg.base.R;
import de.evlator.ui.dialog.YesNoDialog;

public class LoginProgressQuestionActivity extends AbstractDialogActivity {

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_login_question);
    }

    @Override
    protected void setMainTheme() {
        if (R.style.Theme == AbstractApplication.getCurrentTheme()) {
            setTheme(R.style.Theme_Dialog_Question_Login);
        } else {
            setTheme(R.style.Theme_light_Dialog_Question_Login);
        }
    }

    /**
     * Reads the dialog style from the teleThemeDialogQuestion attribute of the current theme and
     * falls back to Theme_Dialog_Question when the attribute is not set.
     */
    private int getThemeDialogQuestionResId() {
        int aThemeDialogQuestionResId = R.style.Theme_Dialog_Question;

        final Resources.Theme aTheme = getTheme();
        final TypedArray aStyledAttrs = aTheme.obtainStyledAttributes(new int[] { R.attr.teleThemeDialogQuestion });
        if (aStyledAttrs != null) {
            aThemeDialogQuestionResId = aStyledAttrs.getResourceId(0, R.style.Theme_Dialog_Question);
            // The TypedArray is recycled only after the resource id has been read from it.
            aStyledAttrs.recycle();
        }

        return aThemeDialogQuestionResId;
    }

    @SuppressWarnings("ConstantConditions")
    public void onCancelLoadOnlineSettingsClicked(final View view) {
        final YesNoDialog aDialog = new YesNoDialog(this, getThemeDialogQuestionResId()) {
            @Override
            public void onYesPressed() {
                // Result code 1, which LoginProgressActivity maps to decision 0.
                LoginProgressQuestionActivity.this.setResult(LoginProgressActivity.REQUEST_CODE_LOGIN_DECISION);
                LoginProgressQuestionActivity.this.finish();
            }
        };
        aDialog.setTitle(null);
        aDialog.setMessage(getString(R.string.text_cancel_load_online_settings));
        aDialog.setCancelable(true);
        aDialog.setCanceledOnTouchOutside(true);
        aDialog.show();
    }

    @SuppressWarnings("ConstantConditions")
    public void onUseOnlineSettingsClicked(final View view) {
        // Result code 2, which LoginProgressActivity maps to decision 1.
        setResult(LoginProgressActivity.REQUEST_CODE_LOGOUT);
        finish();
    }

    @SuppressWarnings("ConstantConditions")
    public void onAbortClicked(final View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, so the caller sees RESULT_CANCELED, just as with abort.
        finish();
    }

}
