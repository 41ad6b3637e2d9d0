/*
 * A cancelable dialog without a title that shows the alarm info popup layout. Its theme comes from
 * the teleThemeDialog theme attribute, with Theme_Dialog as the fallback. A click on the
 * dialog_click view dismisses it, and it can also be closed with the back key or a touch outside.
 */
package de.evlator.klack.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;

import de.jalvevia.R;

public class AlertInfoDialog extends Dialog implements View.OnClickListener {
    
    public AlertInfoDialog(Context pContext) {
        this(pContext, getThemeDialogResId(pContext));
    }
    
    public AlertInfoDialog(Context pContext, int pThemeId) {
        super(pContext, pThemeId);
        
        init();
    }
    
    private static int getThemeDialogResId(Context pContext) {
        int themeId = R.style.Theme_Dialog;
        
        // If the current theme does not set teleThemeDialog, getResourceId returns the
        // Theme_Dialog fallback.
        TypedArray a = pContext.getTheme().obtainStyledAttributes(new int[] { R.attr.teleThemeDialog });
        if(a != null) {
            themeId = a.getResourceId(0, R.style.Theme_Dialog);
            a.recycle();
        }
        
        return themeId;
    }
    
    private void init() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        
        // The window feature is requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.popup_alarm_info);
        
        View touchAble = findViewById(R.id.dialog_click);
        // If the layout has no dialog_click view, only cancelling closes the dialog.
        if(touchAble != null) {
            touchAble.setOnClickListener(this);
        }
    }
    
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
