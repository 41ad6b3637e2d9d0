/*
 * Abstract dialog with a message and yes and no buttons from the popup_yesno layout. Each button
 * calls onYesPressed or onNoPressed and then dismisses, and cancelling also calls onNoPressed, so
 * a subclass only overrides the hooks it needs; onClick is final. A message set before onCreate is
 * kept and applied when the text view is created.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evlator.teleepg.base.R;

public abstract class YesNoDialog extends Dialog implements View.OnClickListener {

    private CharSequence aText;

    private TextView aTextView;

    public YesNoDialog(final Context aContext) {
        this(aContext, getThemeDialogResId(aContext));
    }

    public YesNoDialog(final Context aContext, final int aThemeResId) {
        super(aContext, aThemeResId);
    }

    /**
     * Uses the theme's teleThemeDialog attribute when set, else Theme_Dialog, and recycles the
     * TypedArray.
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
        setContentView(R.layout.popup_yesno);

        this.aTextView = (TextView)findViewById(R.id.popupdialog_message);
        this.aTextView.setText(aText);

        findViewById(R.id.popupdialog_button_yes).setOnClickListener(this);
        findViewById(R.id.popupdialog_button_no).setOnClickListener(this);

        // Covers closing without a button, such as with the back key, so that path is treated as
        // no. Cancelling already dismisses the dialog, so no dismiss call is needed here.
        setOnCancelListener(new OnCancelListener() {

            public void onCancel(final DialogInterface dialog) {
                YesNoDialog.this.onNoPressed();
            }
        });
    }

    public void setMessage(final CharSequence aText) {
        this.aText = aText;
        // The text view is null until onCreate, in which case the text waits in aText.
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

}
