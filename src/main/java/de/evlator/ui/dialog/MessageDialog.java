/*
 * Popup dialog that shows one message, as plain text or as HTML, in a TextView that is created on
 * first use and placed through the inherited setContentView. It can be cancelled by the back key
 * or by a touch outside.
 */
package de.evlator.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends PopupDialog {

    private View view;

    public MessageDialog(Context context) {
        super(context);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void setText(String text) {
        if(!(view instanceof TextView)) {
            view = new TextView(getContext());
            setContentView(view);
        }
        ((TextView)view).setText(text);
        view.setVisibility(View.VISIBLE);
    }

    public void setHtml(String text) {
        if(!(view instanceof TextView)) {
            view = new TextView(getContext());
            setContentView(view);
            ((TextView)view).setLinksClickable(true);
        }
        ((TextView)view).setText(Html.fromHtml(text));
        view.setVisibility(View.VISIBLE);
    }

    public void setMessage(final String text) {
        if((text != null) && (text.length() != 0)) {
            // Text counts as HTML only when it contains a closing tag, so "<b>x</b>" goes to
            // setHtml while "a < b" stays plain.
            if(text.contains("</"))
                setHtml(text);
            else
                setText(text);
        } else if(view != null) {
            // Null or empty text hides an existing view; with no view yet, nothing happens.
            view.setVisibility(View.GONE);
        }
    }
}
