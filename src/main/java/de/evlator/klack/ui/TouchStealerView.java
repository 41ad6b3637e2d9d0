/*
 * Every touch event is still dispatched normally to the frame and its children; only the parent's
 * intercept permission changes, blocked from ACTION_DOWN and released on ACTION_UP or
 * ACTION_CANCEL. ViewGroup forwards this request up its own parent chain, so all ancestors are
 * affected.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its parent from intercepting touch events while a gesture is in progress.
 */
public class TouchStealerView extends FrameLayout
{
	@SuppressWarnings ("unused")
	private static final String TAG = "TouchStealerView";

	private ViewGroup aParentView;

	public TouchStealerView(@NonNull final Context context)
	{
		super(context);
	}

	public TouchStealerView(@NonNull final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchStealerView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	public TouchStealerView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event)
	{
		if (aParentView == null)
		{
			// The parent is looked up on the first event and cached; the cast requires a ViewGroup
			// parent, and the cache is not refreshed if the view is moved elsewhere.
			aParentView = (ViewGroup)getParent();
		}

		switch (MotionEventCompat.getActionMasked(event))
		{
			case MotionEvent.ACTION_DOWN:
				if (aParentView != null)
				{
					// ViewGroup clears this flag when a new gesture starts, so it is set again on
					// each ACTION_DOWN.
					aParentView.requestDisallowInterceptTouchEvent(true);
				}
				return super.dispatchTouchEvent(event);
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (aParentView != null)
				{
					// Releases the block so the parent may intercept the next gesture; moves and
					// other actions pass through without touching the flag.
					aParentView.requestDisallowInterceptTouchEvent(false);
				}
				return super.dispatchTouchEvent(event);
			default:
				return super.dispatchTouchEvent(event);
		}
	}
}
