/*
 * Dialog without a window title that puts its own title view and the caller's content into the
 * popup_dialog frame. Each setContentView overload first clears the body, keeping only the title
 * view, and then adds the new content there, while addContentView appends without clearing. show
 * with a positive delay also schedules dismiss after that many milliseconds.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.teleepg.base.R;

public class PopupDialog extends Dialog {

    private TextView title;

    private ViewGroup body;

    public PopupDialog(final Context aContext, final boolean aCancelable, final OnCancelListener aCancelListener) {
        super(aContext, aCancelable, aCancelListener);
        initialize();
    }

    public PopupDialog(final Context aContext, final int aTheme) {
        super(aContext, aTheme);
        initialize();
    }

    public PopupDialog(final Context aContext) {
        super(aContext);
        initialize();
    }

    private void initialize() {
        // The window feature must be requested before any content is set. The frame is installed
        // through super.setContentView because the overrides below need body, which is still null
        // here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.popup_dialog);
        this.body = (ViewGroup)findViewById(R.id.popupdialog_body);
        this.title = (TextView)findViewById(R.id.popupdialog_title);
    }

    // [+++] ------------------------------------------------------------------------------
    // public methods
    // --------------------------------------------------------------------------------- [+++]
    // [+++] ------------------------------------------------------------------------------
    // Title
    // --------------------------------------------------------------------------------- [+++]
    @Override
    public void setTitle(final int aTitleId) {
        this.title.setText(aTitleId);
        this.title.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(final CharSequence aTitle) {
        // Null or empty text hides the title view and leaves its old text in place.
        if((aTitle == null) || (aTitle.length() == 0)) {
            this.title.setVisibility(View.GONE);
        } else {
            this.title.setText(aTitle);
            this.title.setVisibility(View.VISIBLE);
        }
    }

    // [+++] ------------------------------------------------------------------------------
    // Content-View
    // --------------------------------------------------------------------------------- [+++]
    private ViewGroup getRetainedBody() {
        // Removes every child of body except the title. With children A, title, B, C the title
        // index is 1, so the first call removes B and C and the second removes A. If the title is
        // not a child, indexOfChild gives -1 and the first call removes all children.
        final int titleIndex = this.body.indexOfChild(this.title);
        final int count = this.body.getChildCount();
        if(titleIndex + 1 < count)
            this.body.removeViews(titleIndex + 1, count - titleIndex - 1);
        if(titleIndex > 0)
            this.body.removeViews(0, titleIndex);
        return this.body;
    }

    @Override
    public void setContentView(final int aLayoutResId) {
        getLayoutInflater().inflate(aLayoutResId, getRetainedBody());
    }

    @Override
    public void setContentView(final View aView) {
        // The width fills the body and the height wraps the content, given as LinearLayout
        // parameters.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getRetainedBody().addView(aView, params);
    }

    @Override
    public void setContentView(final View aView, final ViewGroup.LayoutParams aParams) {
        getRetainedBody().addView(aView, aParams);
    }

    @Override
    public void addContentView(final View aView, final ViewGroup.LayoutParams aParams) {
        // Unlike setContentView, this appends to body and keeps what is already there.
        this.body.addView(aView, aParams);
    }

    // [+++] ------------------------------------------------------------------------------
    // show methods
    // --------------------------------------------------------------------------------- [+++]
    public void show(long aDelay) {
        // A delay of zero or less shows the dialog with no automatic dismiss. Otherwise the
        // dismiss is posted through body before show is called.
        if(aDelay > 0) {
            body.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, aDelay);
        }
        show();
    }

}
