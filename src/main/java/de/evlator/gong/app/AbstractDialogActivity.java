/*
 * Base for activities shown as dialogs, adding cancellation by back press or by touching outside
 * the window, and a content view set after a short delay. setDelayedContentView posts message 0 on
 * a Handler created on first use, and its callback sets the stored layout CONTENT_VIEW_DELAY ms
 * later unless the activity is finishing. Both cancel paths need mCancelable and an onCancel hook
 * that returns true.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import de.evlator.util.Log;

abstract public class AbstractDialogActivity extends AbstractActivity
{
    protected static final int CONTENT_VIEW_DELAY = 250;

    /** When opening a dialog, show it {@link AbstractDialogActivity#CONTENT_VIEW_DELAY} milliseconds later. */
    private Handler aHandler;

    /**
     * Layout id still waiting to be shown; 0 means none.
     */
    private int aDelayedContentView;

    private boolean mCancelable = true;

    /**
     * While true, onTouchEvent passes outside touches straight to the superclass.
     */
    private boolean mCloseOnTouchOutsideIsSet = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setCancelable(mCancelable);
    }

    protected void setDelayedContentView(final int layoutResId)
    {
        // Repeating the current id leaves the pending message alone, so the delay is not
        // restarted.
        if (aDelayedContentView != layoutResId)
        {
            aDelayedContentView = layoutResId;

            // Drops a message still pending for the earlier layout, so only the newest id is
            // shown.
            if (aHandler != null)
                aHandler.removeMessages(0);

            // Passing 0 cancels a pending view without scheduling another.
            if (layoutResId == 0)
                return;

            if (aHandler == null)
            {
                aHandler = new Handler(new Handler.Callback()
                {
                    // the delayed message sets the pending content view
                    public boolean handleMessage(final Message message)
                    {
                        Log.d(AbstractDialogActivity.this, "MESSAGE");
                        if (!isFinishing())
                            setContentView(aDelayedContentView);
                        return true;
                    }
                });
            }
            aHandler.sendEmptyMessageDelayed(0, CONTENT_VIEW_DELAY);
        }
    }

    protected boolean isCancelable()
    {
        return mCancelable;
    }

    protected void setCancelable(final boolean cancelable)
    {
        mCancelable = cancelable;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Only an ACTION_DOWN outside the window bounds counts as a touch outside the dialog.
        if (!mCloseOnTouchOutsideIsSet && mCancelable && (event.getAction() == MotionEvent.ACTION_DOWN) && isOutOfBounds(event))
        {
            if (onCancel())
            {
                setResult(RESULT_CANCELED);
                finish();
            }
            // The touch is consumed even when onCancel refuses, so the superclass never sees it.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOutOfBounds(final MotionEvent event)
    {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        // Example: with slop 16 and a decor width of 300, x = 310 counts as inside and x = 317 as
        // outside.
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
    }

    @Override
    public void onBackPressed()
    {
        // Short-circuit order means onCancel is not called at all when the dialog is not
        // cancelable.
        if (mCancelable && onCancel())
            super.onBackPressed();
    }

    /**
     * cancel hook
     *
     * @return true if allowed.
     */
    protected boolean onCancel()
    {
        return true;
    }

}
