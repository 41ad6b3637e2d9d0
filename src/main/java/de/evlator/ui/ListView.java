/*
 * A platform list view that runs the ViewUtil attribute parsing after construction, lets a touch
 * delegate handle events before the list does, and ignores setAdapter calls that pass the adapter
 * already set.
 */
package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.ListAdapter;

import de.evlator.ui.util.ViewUtil;

public class ListView extends android.widget.ListView {

	android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> adapterView, final android.view.View view, final int position, final long id) {
		};
	};

	/**
	 * Erzeuge eine neue Instanz mit Standard-Werten für Stil-Klasse und Attribute.
	 */
	public ListView(final Context context) {
		this(context, null);
	}

	/**
	 * Erzeuge eine neue Instanz mit Standard-Werten für Stil-Klasse.
	 */
	public ListView(final Context context, final AttributeSet attrs) {
		// Passes the platform list style as the default, so themed list attributes apply when no
		// style is given.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/**
	 * Erzeuge eine neue Instanz.
	 */
	public ListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final TouchDelegate touchDelegate = getTouchDelegate();
		// When a touch delegate consumes the event, the list's own touch handling is skipped for
		// it.
		if (touchDelegate != null && touchDelegate.onTouchEvent(event)) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Adapters are compared by reference, so setting the same instance again skips the
		// superclass setAdapter and its work.
		if (getAdapter() != adapter) {
			super.setAdapter(adapter);
		}
	}
}
