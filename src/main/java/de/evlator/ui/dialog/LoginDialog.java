/*
 * Abstract login dialog built from the popup_login layout with a name field, a password field and
 * optional submit, registration and lost-password views. Submitting through the submit view or the
 * keyboard's send action passes both fields' current text to onSubmitLoginClicked without
 * dismissing, so the subclass decides when to close. The registration and lost-password views call
 * their hook and then dismiss. The fields are bound in onCreate, so getName, getPass and
 * submitting need the dialog to have been created.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.evlator.teleepg.base.R;
import de.evlator.ui.EditText;

public abstract class LoginDialog extends Dialog implements View.OnClickListener {

    private TextView aEditTextName;
    private TextView aEditTextPass;

    public LoginDialog(final Context aContext) {
        this(aContext, getThemeDialogResId(aContext));
    }

    public LoginDialog(final Context aContext, final int aThemeResId) {
        super(aContext, aThemeResId);
    }

    /**
     * Uses the teleThemeDialog attribute of the context's theme, or Theme_Dialog when it is unset,
     * and recycles the TypedArray afterwards.
     */
    private static int getThemeDialogResId(final Context aContext) {
        int themeResId = R.style.Theme_Dialog;
        final TypedArray a = aContext.getTheme().obtainStyledAttributes(new int[] { R.attr.teleThemeDialog });

        if(a != null) {
            themeResId = a.getResourceId(0, R.style.Theme_Dialog);
            a.recycle();
        }

        return themeResId;
    }

    public void onSubmitLoginClicked(CharSequence name, CharSequence pass) {
    }

    public void onRedirectToRegistrationClicked() {
    }

    public void onPasswordLostClick() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_login);

        this.aEditTextName = (TextView)findViewById(R.id.myklackLoginUsername);
        this.aEditTextPass = (TextView)findViewById(R.id.myklackLoginPassword);
        
        ((EditText) aEditTextPass).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only the IME send action submits, and it is consumed by returning true; any other
            // action returns false and keeps its default handling.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    onSubmitLoginClickedIntern(null);
                    return true;
                }
                return false;
            }
        });

        // These three views are looked up with a null check, so a layout variant may omit any of
        // them.
        final View view1 = findViewById(R.id.onPasswordLost);
        if(view1 != null)
            view1.setOnClickListener(this);

        final View view2 = findViewById(R.id.onRedirectToRegistration);
        if(view2 != null)
            view2.setOnClickListener(this);

        final View view3 = findViewById(R.id.onLoginSubmit);
        if(view3 != null)
            view3.setOnClickListener(this);
    }

    public final void onClick(final View v) {
        if(v.getId() == R.id.onLoginSubmit) {
            onSubmitLoginClickedIntern(null);
        } else if(v.getId() == R.id.onRedirectToRegistration) {
            onRedirectToRegistrationClicked();
            dismiss();
        } else if(v.getId() == R.id.onPasswordLost) {
            onPasswordLostClick();
            dismiss();
        }
    }

    /**
     * The View argument is not read; both internal callers pass null.
     */
    public void onSubmitLoginClickedIntern(View v) {
        onSubmitLoginClicked(this.aEditTextName.getText(), this.aEditTextPass.getText());
    }

    public String getName() {
        return this.aEditTextName.getText().toString();
    }

    public String getPass() {
        return this.aEditTextPass.getText().toString();
    }
}
