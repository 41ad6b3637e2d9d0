/*
 * AppCompatSpinner that passes its attributes and default style attribute to
 * ViewUtil.parseAttributes after construction.
 */
package de.evlator.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import de.evlator.ui.util.ViewUtil;

public class Spinner extends AppCompatSpinner {

    public Spinner(Context context) {
        this(context, null);
    }

    public Spinner(Context context, AttributeSet attrs) {
        // The platform spinnerStyle is the default style attribute here.
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewUtil.parseAttributes(this, attrs, defStyleAttr);
    }
}
