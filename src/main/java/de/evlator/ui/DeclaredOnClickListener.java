/*
 * Routes a view's clicks to a method named in layout. The first click looks up a public method
 * taking one View on the host view's context, unwrapping base contexts until one has it, and
 * caches both the method and that context. Later clicks invoke the cached method with the clicked
 * view, and failures surface as IllegalStateException.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles android:onClick of the own views: calls the public method of that name taking a View on
 * the view's context, or on a context it wraps.
 */
public class DeclaredOnClickListener implements View.OnClickListener {

	private final View aHostView;
	private final String aMethodName;
	private Method aMethod;
	private Context aContext;

	public DeclaredOnClickListener(final View hostView, final String methodName) {
		aHostView = hostView;
		aMethodName = methodName;
	}

	@Override
	public void onClick(final View view) {
		// The lookup happens once, at the first click; resolve either sets both fields or throws,
		// so aMethod is set afterwards.
		if (aMethod == null) {
			resolve(aHostView.getContext());
		}
		try {
			aMethod.invoke(aContext, view);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Could not execute non-public method for android:onClick", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Could not execute method for android:onClick", e);
		}
	}

	private void resolve(Context context) {
		while (context != null) {
			try {
				// Restricted contexts are passed over without a lookup.
				if (!context.isRestricted()) {
					// getMethod finds only public methods, inherited ones included.
					aMethod = context.getClass().getMethod(aMethodName, View.class);
					aContext = context;
					return;
				}
			} catch (NoSuchMethodException e) {
				// try the wrapped context
			}
			// Unwraps one layer; a context that wraps nothing ends the search and leads to the
			// exception.
			context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
		}
		throw new IllegalStateException("Could not find method " + aMethodName + "(View) in a parent or ancestor Context for android:onClick attribute defined on view "
				+ aHostView.getClass());
	}
}
