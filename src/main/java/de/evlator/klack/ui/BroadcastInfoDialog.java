/*
 * A base dialog that shows a broadcast's title, subtitle, genre, date and time in the broadcast
 * info popup layout. Its theme comes from the teleThemeDialog attribute, with Theme_Dialog as the
 * fallback. A click on the dialog_click view runs onDialogClicked and then dismisses the dialog.
 * Cancelling with the back key or a touch outside runs onCanceled instead. Both hooks are empty
 * and are meant for subclasses to override.
 */
package de.evlator.klack.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.jalvevia.R;

public abstract class BroadcastInfoDialog extends Dialog implements View.OnClickListener {
    
    private TextView aTitleView;
    
    private TextView aSubTitleView;
    
    private TextView aGenreView;
    
    private TextView aDateView;
    
    private TextView aTimeView;
    
    public BroadcastInfoDialog(Context pContext) {
        this(pContext, getThemeDialogResId(pContext));
    }
    
    protected BroadcastInfoDialog(Context pContext, int pThemeId) {
        super(pContext, pThemeId);
        
        init();
    }
    
    private static int getThemeDialogResId(Context pContext) {
        int themeId = R.style.Theme_Dialog;
        
        // If the theme does not set teleThemeDialog, getResourceId returns the Theme_Dialog
        // fallback.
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
        
        // The window feature is requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.popup_broadcast_info);
        
        // Any of these views may be missing from the layout; setBcData checks each one for null.
        aTitleView = (TextView) findViewById(R.id.bc_title);
        aSubTitleView = (TextView) findViewById(R.id.bc_subtitle);
        aGenreView = (TextView) findViewById(R.id.bc_genre);
        aDateView = (TextView) findViewById(R.id.bc_date);
        aTimeView = (TextView) findViewById(R.id.bc_time);
        
        View touchAble = findViewById(R.id.dialog_click);
        if(touchAble != null) {
            touchAble.setOnClickListener(this);
        }
        
        // dismiss() does not trigger this listener, so onCanceled runs only for back key or
        // outside touch cancels and never after a click.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCanceled();
            }
        });
    }
    
    public void setBcData(CharSequence pTitle, CharSequence pSubTitle, CharSequence pGenre, CharSequence pDate, CharSequence pTime) {
        // The title is always set, even when it is null or empty, while the other four fields are
        // hidden when empty.
        if(aTitleView != null)
            aTitleView.setText(pTitle);
        
        setViewContent(aSubTitleView, pSubTitle);
        setViewContent(aGenreView, pGenre);
        setViewContent(aDateView, pDate);
        setViewContent(aTimeView, pTime);
    }
    
    /**
     * Null or empty text hides the view. Non-empty text makes a hidden view visible again.
     */
    private void setViewContent(TextView pView, CharSequence pText) {
        if(pView != null) {
            if(pText != null && pText.length() > 0) {
                pView.setText(pText);
                pView.setVisibility(View.VISIBLE);
            }
            else {
                pView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public final void onClick(View v) {
        // Only the dialog_click view is handled. The method is final, so subclasses react through
        // onDialogClicked, which runs before dismiss.
        if(v.getId() == R.id.dialog_click) {
            onDialogClicked();
            
            dismiss();
        }
    }
    
    public void onDialogClicked() {
        
    }
    
    public void onCanceled() {
    }
}
