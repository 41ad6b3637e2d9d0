/*
 * Abstract dialog that shows a message, a text field and yes and no buttons from the popup_input
 * layout. A subclass overrides onYesPressed and onNoPressed and may read getInput inside them.
 * Both buttons call their hook and then dismiss, and cancelling, such as with the back key, calls
 * onNoPressed. The message may be set before or after the dialog is created.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.evlator.teleepg.base.R;

public abstract class InputDialog extends Dialog implements View.OnClickListener {

    private CharSequence aText;

    private TextView aTextView;
    private EditText aInput;

    public InputDialog(final Context aContext) {
        this(aContext, getThemeDialogResId(aContext));
    }

    public InputDialog(final Context aContext, final int aThemeResId) {
        super(aContext, aThemeResId);
    }

    /**
     * Reads the teleThemeDialog attribute from the context's theme and falls back to Theme_Dialog
     * when the attribute is unset; the TypedArray is recycled after use.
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

    public void onYesPressed() {
    }

    public void onNoPressed() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_input);
        this.aInput = (EditText)findViewById(R.id.popupdialog_input);
        this.aTextView = (TextView)findViewById(R.id.popupdialog_message);
        // Applies a message that setMessage stored before the views existed.
        this.aTextView.setText(aText);
        findViewById(R.id.popupdialog_button_yes).setOnClickListener(this);
        findViewById(R.id.popupdialog_button_no).setOnClickListener(this);
        setOnCancelListener(new OnCancelListener() {

            public void onCancel(final DialogInterface dialog) {
                InputDialog.this.onNoPressed();
            }
        });
    }

    public void setMessage(final CharSequence aText) {
        this.aText = aText;
        // Before onCreate the text view is still null, so the text is only kept in aText.
        if(this.aTextView != null)
            this.aTextView.setText(aText);
    }

    public final void onClick(final View v) {
        if(v.getId() == R.id.popupdialog_button_yes) {
            onYesPressed();
            dismiss();
        } else if(v.getId() == R.id.popupdialog_button_no) {
            onNoPressed();
            dismiss();
        }
    }

    /**
     * aInput is set in onCreate, so calling this earlier throws a NullPointerException.
     */
    public CharSequence getInput() {
        return aInput.getText();
    }
}
