/*
 * Extends the platform View with sizing and visibility rules read from XML by
 * ViewUtil.parseAttributes: alpha below Honeycomb, fixed max width and height, size as a
 * percentage of the smallest or largest screen side, visibility bound to one orientation, and
 * relaying its visibility to another view found by id. onMeasure applies the size rules in order:
 * the fixed max first, then the percentage, which turns the spec into an exact size. Each size
 * field uses -1 for unset. The percentage result is cached in the temp fields until a setter
 * clears them.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewParent;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

public class View extends android.view.View implements IViewAlphaBackport, IViewMaxSize, IViewOrientationVisibility, IViewScreenSize {
	/**
	 * Used only below Honeycomb; newer platforms keep alpha in the base view.
	 */
	private float backportAlpha = 1.0f;

	private int maxWidth = -1;
	private int maxHeight = -1;
	/**
	 * 0 means no orientation rule; otherwise the Configuration orientation in which the view is
	 * shown, and it is GONE in the other.
	 */
	private int orientationVisibility = 0;
	
	/**
	 * Percentages of a screen side; for one axis the smallest and largest forms exclude each
	 * other, since each setter resets the other to -1.
	 */
	private int largestMaxWidth = -1;
	private int largestMaxHeight = -1;
	private int smallestMaxWidth = -1;
	private int smallestMaxHeight = -1;
	/**
	 * Pixel size cached from the percentage; -1 makes the next onMeasure compute it again.
	 */
	private int tempMaxWidth = -1;
	private int tempMaxHeight = -1;

	/**
	 * Resource id of the view whose visibility follows this one, from the relayVisibilityTo
	 * attribute; -1 when the attribute is absent.
	 */
	private int relayVisibilityTarget = -1;

	public View(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		ViewUtil.parseAttributes( this, attrs, defStyle );
		
		final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.View, defStyle, 0 );
		relayVisibilityTarget = a.getResourceId( R.styleable.View_relayVisibilityTo, -1 );
		a.recycle();
	}

	public View(Context context, AttributeSet attrs) {
		this( context, attrs, 0 );
	}

	public View(Context context) {
		this( context, null );
	}

	@Override public int getLargestMaxWidth() {
		return largestMaxWidth;
	}

	@Override
	public void setLargestMaxWidth(int maxWidth) {
		// Anything below -1 is clamped to -1, so -5 simply turns the limit off. A change also
		// drops the cache and asks for a new measure.
		final int use = Math.max( -1, maxWidth );
		if( largestMaxWidth != use ) {
			largestMaxWidth = use;
			smallestMaxWidth = -1;
			tempMaxWidth = -1;
			requestLayout();
		}
	}

	@Override public int getLargestMaxHeight() {
		return largestMaxHeight;
	}

	@Override
	public void setLargestMaxHeight(int maxHeight) {
		final int use = Math.max( -1, maxHeight );
		if( largestMaxHeight != use ) {
			largestMaxHeight = use;
			smallestMaxHeight = -1;
			tempMaxHeight = -1;
			requestLayout();
		}
	}

	@Override public int getSmallestMaxWidth() {
		return smallestMaxWidth;
	}

	@Override
	public void setSmallestMaxWidth(int maxWidth) {
		final int use = Math.max( -1, maxWidth );
		if( smallestMaxWidth != use ) {
			smallestMaxWidth = use;
			largestMaxWidth = -1;
			tempMaxWidth = -1;
			requestLayout();
		}
	}

	@Override public int getSmallestMaxHeight() {
		return smallestMaxHeight;
	}

	@Override
	public void setSmallestMaxHeight(int maxHeight) {
		final int use = Math.max( -1, maxHeight );
		if( smallestMaxHeight != use ) {
			smallestMaxHeight = use;
			largestMaxHeight = -1;
			tempMaxHeight = -1;
			requestLayout();
		}
	}

	@Override protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged( newConfig );

		// The 0 passed to setVisibility is VISIBLE.
		if( orientationVisibility != 0 ) {
			if( orientationVisibility == newConfig.orientation ) {
				setVisibility( 0 );
			} else {
				setVisibility( GONE );
			}
		}
	}

	@Override public int getOrientationVisibility() {
		return orientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int orientation) {
		if( orientationVisibility != orientation ) {
			// An orientation other than 0, landscape or portrait is ignored and the field keeps
			// its old value.
			if( orientation == 0 ) {
				setVisibility( 0 );
			} else if( orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT ) {
				// Applied at once against the current configuration; later rotations are handled
				// in onConfigurationChanged.
				if( getResources().getConfiguration().orientation == orientation ) {
					setVisibility( 0 );
				} else {
					setVisibility( GONE );
				}
			} else {
				return;
			}
			
			orientationVisibility = orientation;
		}
	}

	@Override
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public float getAlpha() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			return( super.getAlpha() );
		}

		return( backportAlpha );
	}

	@Override
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public void setAlpha(float alpha) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			super.setAlpha( alpha );
		} else {
			if( backportAlpha != alpha ) {
				backportAlpha = alpha;
				// Alpha is passed on as 0–255, so 0.5 gives 127. Redraw always, since
				// draw applies the stored alpha.
				onSetAlpha( (int) (alpha * 255.0f) );
				invalidate();
			}
		}
	}

	@Override public void draw(Canvas canvas) {
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && backportAlpha < 1.0f ) {
			// Draws into an offscreen layer with the stored alpha, scaled to 0–255, over the whole
			// canvas, and restoreToCount blends it back. At alpha 1 the layer is skipped.
			final int saveCount = canvas.saveLayerAlpha( 0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), (int) (backportAlpha * 255.0f),  Canvas.HAS_ALPHA_LAYER_SAVE_FLAG );
			super.draw( canvas );
			canvas.restoreToCount( saveCount );
		} else {
			super.draw( canvas );
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A non-exact spec is replaced by AT_MOST the max size, or the parent's at-most size when smaller.
		if( maxWidth != -1 && android.view.View.MeasureSpec.getMode( widthMeasureSpec ) != android.view.View.MeasureSpec.EXACTLY ) {
			widthMeasureSpec = ViewUtil.limitMeasureSpec( widthMeasureSpec, maxWidth );
		}
		if( maxHeight != -1 && android.view.View.MeasureSpec.getMode( heightMeasureSpec ) != android.view.View.MeasureSpec.EXACTLY ) {
			heightMeasureSpec = ViewUtil.limitMeasureSpec( heightMeasureSpec, maxHeight );
		}

		// Skipped when the spec is already EXACTLY. Example: if the smallest screen size is 480
		// and smallestMaxWidth is 50, tempMaxWidth becomes round(480 * 50 / 100) = 240 and the
		// width is measured as EXACTLY 240.
		if( (smallestMaxWidth != -1 || largestMaxWidth != -1) && android.view.View.MeasureSpec.getMode(widthMeasureSpec) != android.view.View.MeasureSpec.EXACTLY ) {
			if( tempMaxWidth == -1 ) {
				if( smallestMaxWidth != -1 ) {
					tempMaxWidth = Math.round( MetricUtil.measureSmallestScreenSize( getContext() ) * smallestMaxWidth / 100.0f );
				} else {
					tempMaxWidth = Math.round( MetricUtil.measureLargestScreenSize( getContext() ) * largestMaxWidth / 100.0f );
				}
			}
			
			widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec( tempMaxWidth, android.view.View.MeasureSpec.EXACTLY );
		}

		if( (smallestMaxHeight != -1 || largestMaxHeight != -1) && android.view.View.MeasureSpec.getMode(heightMeasureSpec) != android.view.View.MeasureSpec.EXACTLY ) {
			// Same rule for height, with its own cache so width and height settings stay
			// independent.
			if( tempMaxHeight == -1 ) {
				if( smallestMaxHeight != -1 ) {
					tempMaxHeight = Math.round( MetricUtil.measureSmallestScreenSize( getContext() ) * smallestMaxHeight / 100.0f );
				} else {
					tempMaxHeight = Math.round( MetricUtil.measureLargestScreenSize( getContext() ) * largestMaxHeight / 100.0f );
				}
			}

			heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec( tempMaxHeight, android.view.View.MeasureSpec.EXACTLY );
		}

		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}

	@Override
	public int getMaxWidth() {
		return( maxWidth );
	}

	@Override
	public void setMaxWidth(int maxWidth) {
		final int use = Math.max( -1, maxWidth );
		if( this.maxWidth != use ) {
			this.maxWidth = use;
			requestLayout();
		}
	}

	@Override public int getMaxHeight() {
		return( maxHeight );
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		final int use = Math.max( -1, maxHeight );
		if( this.maxHeight != use ) {
			this.maxHeight = use;
			requestLayout();
		}
	}

	@Override public void setVisibility(int visibility) {
		// With a relay target, the target is only updated when the visibility really changes.
		if( relayVisibilityTarget == -1 ) {
			super.setVisibility( visibility );
		} else {
			final int old = getVisibility();
			super.setVisibility( visibility );
			if( old != getVisibility() ) {
				relayVisiblity();
			}
		}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The parent chain exists only once attached, so the target gets the current visibility
		// even if setVisibility ran before attach.
		relayVisiblity();
	}
	
	/**
	 * Walks up the ancestors and searches each View ancestor's subtree for the target id; the
	 * nearest ancestor that contains it wins and the walk stops. Parents that are not Views are
	 * passed over. If no match is found, nothing changes.
	 */
	private void relayVisiblity() {
		if( relayVisibilityTarget == -1 ) {
			return;
		}
		
		ViewParent cur = getParent();
		while( cur != null ) {
			if( !(cur instanceof android.view.View) ) {
				cur = cur.getParent();
				continue;
			}
			
			android.view.View cmp = ((android.view.View) cur).findViewById( relayVisibilityTarget );
			if( cmp != null ) {
				cmp.setVisibility( getVisibility() );
				break;
			}

			cur = cur.getParent();
		}
	}
}
