/*
 * Abstract ViewGroup base that gives subclasses the same alpha below Honeycomb and
 * orientation-bound visibility as the custom View, after ViewUtil parses the XML attributes in the
 * constructor. Alpha is stored locally on older platforms and applied in dispatchDraw by drawing
 * the children into an alpha layer; on Honeycomb and later the base class handles it.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public abstract class ViewGroup extends android.view.ViewGroup implements IViewAlphaBackport, IViewOrientationVisibility {
	/**
	 * Read only below Honeycomb, in getAlpha and dispatchDraw.
	 */
	private float backportAlpha = 1.0f;
	/**
	 * 0 means no orientation rule; otherwise the Configuration orientation in which the group is
	 * shown.
	 */
	private int orientationVisibility = 0;
	
	public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		ViewUtil.parseAttributes( this, attrs, defStyle );
	}

	public ViewGroup(Context context, AttributeSet attrs) {
		this( context, attrs, 0 );
	}

	public ViewGroup(Context context) {
		this( context, null );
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
				// dispatchDraw applies the stored alpha.
				onSetAlpha( (int) (alpha * 255.0f) );
				invalidate();
			}
		}
	}

	@Override protected void dispatchDraw(Canvas canvas) {
		// The layer covers the whole canvas, and restoreToCount blends it back, so every child is
		// faded together. At alpha 1 the layer is skipped.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && backportAlpha < 1.0f ) {
			final int saveCount = canvas.saveLayerAlpha( 0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), (int) (backportAlpha * 255.0f),  Canvas.HAS_ALPHA_LAYER_SAVE_FLAG );
			super.dispatchDraw( canvas );
			canvas.restoreToCount( saveCount );
		} else {
			super.dispatchDraw( canvas );
		}
	}

	@Override protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged( newConfig );

		if( orientationVisibility != 0 ) {
			if( orientationVisibility == newConfig.orientation ) {
				// The 0 passed to setVisibility is VISIBLE.
				setVisibility( 0 );
			} else {
				setVisibility( GONE );
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return orientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int orientation) {
		if( orientationVisibility != orientation ) {
			// 0 shows the group and clears the rule; any value other than 0, landscape or portrait
			// returns early and keeps the old rule.
			if( orientation == 0 ) {
				setVisibility( 0 );
			} else if( orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT ) {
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
}
