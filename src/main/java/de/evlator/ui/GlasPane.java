/*
 * A childless view that calls a listener for every touch event it receives, before the normal
 * touch dispatch, which then runs unchanged. The listener can be set in code or named in layout
 * XML through the onGlasTouch attribute. For the XML case, the constructor installs a listener
 * that, on the first touch, looks up a public method of that name taking a View on the context's
 * class and then invokes it by reflection.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GlasPane extends android.view.View {

	/**
	 * Fired for each dispatched event, including every move and up event, not just for taps.
	 */
	public interface OnGlasTouchListener {
		void onGlasTouch(android.view.View v);
	}

	private OnGlasTouchListener aOnGlasTouchListener;

	public GlasPane(final Context context) {
		this(context, null, 0);
	}

	public GlasPane(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public GlasPane(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GlasPane, defStyle, 0);

		for (int i = 0, n = a.getIndexCount(); i < n; i++) {
			final int index = a.getIndex(i);

			if (index == R.styleable.GlasPane_onGlasTouch) {
				// A restricted context is rejected at inflation time, before any touch happens.
				if (context.isRestricted()) {
					throw new IllegalStateException("The onGlasTouch attribute cannot be used within a restricted context");
				}

				final String handlerName = a.getString(index);
				if (handlerName != null) {
					// resolves the named handler method on the context lazily, like android:onClick
					setOnGlasTouchListener(new OnGlasTouchListener() {
						// Cached after the first successful lookup, so getMethod runs at most once
						// per pane.
						private Method aMethod;

						@Override
						public void onGlasTouch(final android.view.View v) {
							if (aMethod == null) {
								try {
									// getMethod finds only public methods, inherited ones
									// included, with exactly one View parameter.
									aMethod = getContext().getClass().getMethod(handlerName, new Class[] {android.view.View.class});
								} catch (NoSuchMethodException e) {
									int id = getId();
									// The view's resource name is added to the message only when
									// an id is set.
									String idText = id == NO_ID ? "" : " with id '"	+ getContext().getResources().getResourceEntryName(id) + "'";
									throw new IllegalStateException("Could not find a method " + handlerName + "(View) in the activity "
											+ getContext().getClass() + " for onGlasTouch handler"
											+ " on view " + GlasPane.this.getClass() + idText, e);
								}
							}

							if (aMethod != null) {
								try {
									// An exception thrown by the handler comes back as an
									// IllegalStateException wrapping the
									// InvocationTargetException.
									aMethod.invoke(getContext(), new Object[] {GlasPane.this});
								} catch (IllegalAccessException e) {
									throw new IllegalStateException("Could not execute non"
											+ " public method of the activity", e);
								} catch (InvocationTargetException e) {
									throw new IllegalStateException("Could not execute "
											+ " method of the activity", e);
								}
							}
						}
					});
				}
			}
		}

		a.recycle();

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Called on every event, whatever the base dispatch then returns.
		if (aOnGlasTouchListener != null) {
			aOnGlasTouchListener.onGlasTouch(this);
		}
		return super.dispatchTouchEvent(ev);
	}

	public OnGlasTouchListener getOnGlasTouchListener() {
		return aOnGlasTouchListener;
	}

	public void setOnGlasTouchListener(OnGlasTouchListener onGlasTouchListener) {
		aOnGlasTouchListener = onGlasTouchListener;
	}

}
