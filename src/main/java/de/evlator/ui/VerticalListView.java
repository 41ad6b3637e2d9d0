/*
 * Shows every item of an Adapter as rows stacked top to bottom inside one vertical LinearLayout,
 * the only child of this view; selection is not tracked. setAdapter swaps the observed adapter and
 * marks the rows dirty, and each data change does the same through the shared DataSetObserver.
 * Rows are rebuilt lazily at the start of onMeasure by onRefresh, which offers each existing row
 * back to the adapter for reuse. onMeasure and onLayout then size and place the container inside
 * this view's padding.
 */
package de.evlator.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.Adapter;

public class VerticalListView extends AdapterView<Adapter> {
	/**
	 * Holds one row view per adapter position, in position order.
	 */
	private android.widget.LinearLayout mContainer;
	private Adapter mAdapter;
	/**
	 * Set by any adapter or data change and cleared by onRefresh, so rows are rebuilt at most once
	 * per pending change.
	 */
	private boolean dirty;
	/**
	 * Created on the first non-null adapter and kept for later ones, so the instance unregistered
	 * from an old adapter is the one registered on it.
	 */
	private DataSetObserver mObserver;

	public VerticalListView(Context context) {
		this(context, null);
	}

	public VerticalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContainer = new android.widget.LinearLayout( getContext() );
		mContainer.setOrientation( android.widget.LinearLayout.VERTICAL );
		if( attrs != null ) {
			// With XML attributes the container reads its layout params from them; without any it
			// wraps its content in both directions.
			addViewInLayout( mContainer, -1, new android.view.ViewGroup.LayoutParams( getContext(), attrs ) );
		} else {
			addViewInLayout( mContainer, -1, new android.view.ViewGroup.LayoutParams( android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT ) );
		}
	}

	@Override public Adapter getAdapter() {
		return( mAdapter );
	}

	@Override public android.view.View getSelectedView() {
		return( null );
	}

	@Override public synchronized void setAdapter(Adapter adapter) {
		// Identity check: setting the same adapter again does nothing, so it is never registered
		// twice. Setting null leaves no observer and empties the rows on the next measure.
		if( mAdapter != adapter ) {
			if( mAdapter != null ) {
				mAdapter.unregisterDataSetObserver( mObserver );
			}

			mAdapter = adapter;
			
			if( mAdapter != null && mObserver == null ) {
				mObserver = new DataSetObserver() {
					public void onChanged() {
						dirty = true;
						requestLayout();
					}
				};
			}

			if( mAdapter != null ) {
				mAdapter.registerDataSetObserver( mObserver );
			}

			dirty = true;
			requestLayout();
		}
	}

	@Override public void setSelection(int position) {
	}
	
	/**
	 * Reconciles container rows with adapter positions. A row is swapped only when the adapter
	 * returns a different view than the one passed in. Example: 5 rows and 3 items means positions
	 * 0 to 2 are reused or replaced, then removeViews(3, 2) drops the two leftovers. A null
	 * adapter just clears every row.
	 */
	private void onRefresh() {
		if( !dirty ) {
			return;
		}
		
		dirty = false;
		
		final Adapter mAdapter = this.mAdapter;
		if( mAdapter == null ) {
			mContainer.removeAllViews();
			return;
		}

		final boolean isFlow = mAdapter instanceof FlowAdapter;
		final int len = mAdapter.getCount();
		for( int i = 0; i < len; i++ ) {
			android.view.View cmp = mContainer.getChildCount() > i ? mContainer.getChildAt( i ) : null;
			android.view.View next = isFlow ? ((FlowAdapter) mAdapter).getFlowView( i, cmp, this ) : mAdapter.getView( i, cmp, this );
			if( next != cmp ) {
				if( cmp != null ) {
					// Removing and inserting at the same index keeps the later rows in order.
					mContainer.removeViewAt( i );
				}
				
				mContainer.addView( next, i );
			}
		}
		if( mContainer.getChildCount() > len ) {
			mContainer.removeViews( len, mContainer.getChildCount() - len );
		}
		
		requestLayout();
	}

	// ------------------------------------------------------------------ //
	// layout related methods
	// ------------------------------------------------------------------ //
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rebuilding first means the container is measured with the current rows.
		onRefresh();

		// apply padding
		if( android.view.View.MeasureSpec.getMode( widthMeasureSpec ) != android.view.View.MeasureSpec.UNSPECIFIED ) {
			// Padding is taken off so the container gets only the content area; UNSPECIFIED
			// carries no size to shrink. Example: EXACTLY 300 with padding 10 and 10 gives the
			// container 280, and the 20 is added back to the measured width below.
			widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec( android.view.View.MeasureSpec.getSize( widthMeasureSpec ) - this.getPaddingLeft() - this.getPaddingRight(), android.view.View.MeasureSpec.getMode( widthMeasureSpec ) );
		}
		if( android.view.View.MeasureSpec.getMode( heightMeasureSpec ) != android.view.View.MeasureSpec.UNSPECIFIED ) {
			heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec( android.view.View.MeasureSpec.getSize( heightMeasureSpec ) - this.getPaddingTop() - this.getPaddingBottom(), android.view.View.MeasureSpec.getMode( heightMeasureSpec ) );
		}
			
		mContainer.measure( widthMeasureSpec, heightMeasureSpec );
		setMeasuredDimension( mContainer.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() );
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout( changed, l, t, r, b );

		// Coordinates are local to this view, so r - l is its width; the container fills the area
		// inside the padding.
		mContainer.layout( getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom() );
	}
}
