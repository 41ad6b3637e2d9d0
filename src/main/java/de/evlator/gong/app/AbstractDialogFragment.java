/*
 * Base for dialog fragments that keeps one optional listener and tells it about a dismissal before
 * the platform handles the dismissal. setDialogActionListener returns the fragment so the call can
 * be chained. SimpleDialogListener supplies empty bodies, so a caller overrides only the events it
 * needs.
 */
package de.evlator.gong.app;

import android.content.DialogInterface;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * Common base class for dialog fragments that report their events to an {@link IAbstractDialogListener}.
 */
public abstract class AbstractDialogFragment extends AppCompatDialogFragment
{
    /**
     * May be null, in which case no events are reported.
     */
    protected IAbstractDialogListener aListener;

    public AbstractDialogFragment setDialogActionListener(@Nullable IAbstractDialogListener listener)
    {
        aListener = listener;
        return this;
    }

    @Override
    @CallSuper
    public void onDismiss(final DialogInterface dialog)
    {
        if (aListener != null)
        {
            // The listener hears of the dismissal before super.onDismiss runs.
            aListener.onDismiss(this);
        }

        super.onDismiss(dialog);
    }

    /**
     * Common Listener for Dialog Events, not just {@link android.content.DialogInterface.OnClickListener} events
     */
    public interface IAbstractDialogListener
    {
        void onNegativeButtonClicked(DialogFragment sender);

        void onNeutralButtonClicked(DialogFragment sender);

        void onPositiveButtonClicked(DialogFragment sender);

        void onDismiss(DialogFragment sender);
    }

    public abstract static class SimpleDialogListener implements IAbstractDialogListener
    {
        public void onNegativeButtonClicked(DialogFragment sender) {}
        public void onNeutralButtonClicked(DialogFragment sender) {}
        public void onPositiveButtonClicked(DialogFragment sender) {}
        public void onDismiss(DialogFragment sender){}
    }
}
