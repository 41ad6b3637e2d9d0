/*
 * Extends the platform frame layout with pixel size caps, sizes given as a percentage of a screen
 * side, visibility tied to orientation, an alpha emulation for platforms before Honeycomb, and a
 * visibility relay. Setters clamp and store values and request a layout, and onMeasure then
 * rewrites the parent's measure specs from those fields before the base class measures. For each
 * axis, the percentage values form a smallest/largest pair: setting one side clears the other and
 * the cached pixel size, which onMeasure recomputes when needed. setVisibility notifies an
 * optional listener when the value changes, and both it and onAttachedToWindow push this view's
 * visibility to a relay target found up the parent chain.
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
import de.evlator.ui.util.IViewVisibilityChangeSupport;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

public class FrameLayout extends android.widget.FrameLayout implements IViewAlphaBackport, IViewMaxSize, IViewOrientationVisibility, IViewScreenSize, IViewVisibilityChangeSupport {
	/**
	 * Used only below Honeycomb; 1 means opaque, which lets dispatchDraw skip the extra layer.
	 */
	private float aBackportAlpha = 1f;

	/**
	 * -1 means no cap. The setters raise anything below -1 to -1, so 0 is a real cap of zero
	 * pixels.
	 */
	private int aMaxWidth = -1;
	private int aMaxHeight = -1;
	/**
	 * 0 means visible in both orientations; otherwise it holds Configuration.ORIENTATION_PORTRAIT
	 * or ORIENTATION_LANDSCAPE, the only values setOrientationVisibility stores.
	 */
	private int aOrientationVisibility = 0;
	private OnVisibilityChangedListener aOnVisibilityChangedListener;

	/**
	 * Percentages of the largest screen side. The setters keep at most one of the largest and
	 * smallest values per axis, because each clears its counterpart.
	 */
	private int aLargestMaxWidth = -1;
	private int aLargestMaxHeight = -1;

	private int aSmallestMaxWidth = -1;
	private int aSmallestMaxHeight = -1;

	/**
	 * Pixel sizes that onMeasure caches from the percentage fields; -1 means not computed yet.
	 * Only the percentage setters reset them, so a configuration change keeps the earlier value.
	 */
	private int aTempMaxWidth = -1;
	private int aTempMaxHeight = -1;

	/**
	 * Resource id of the view that mirrors this view's visibility; -1 turns relaying off.
	 */
	private int aRelayVibilityTarget = -1;

	public FrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameLayout, defStyle, 0);
		// A missing attribute yields -1, which makes relayVisiblity return at once.
		aRelayVibilityTarget = a.getResourceId(R.styleable.FrameLayout_relayVisibilityTo, -1);
		a.recycle();
	}

	public FrameLayout(final Context context) {
		// Goes through the two-argument constructor, which ends up using a default style of 0.
		this(context, null);
	}

	public FrameLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public int getLargestMaxWidth() {
		return aLargestMaxWidth;
	}

	@Override
	public void setLargestMaxWidth(final int largestMaxWidth) {
		// Example: -5 stores -1 (off), while 50 stores 50 and clears the smallest width, so the
		// width follows 50 percent of the largest screen side.
		final int oldValue = aLargestMaxWidth;
		aLargestMaxWidth = Math.max(-1, largestMaxWidth);
		// Setting the current value again does nothing: it neither clears the counterpart nor
		// forces a layout.
		if (oldValue != aLargestMaxWidth) {
			aSmallestMaxWidth = -1;
			aTempMaxWidth = -1;
			requestLayout();
		}
	}

	@Override
	public int getLargestMaxHeight() {
		return aLargestMaxHeight;
	}

	@Override
	public void setLargestMaxHeight(final int largestMaxHeight) {
		final int oldValue = aLargestMaxHeight;
		aLargestMaxHeight = Math.max(-1, largestMaxHeight);
		if (oldValue != aLargestMaxHeight) {
			aSmallestMaxHeight = -1;
			aTempMaxHeight = -1;
			requestLayout();
		}
	}

	@Override
	public int getSmallestMaxWidth() {
		return aSmallestMaxWidth;
	}

	@Override
	public void setSmallestMaxWidth(final int smallestMaxWidth) {
		final int oldValue = aSmallestMaxWidth;
		aSmallestMaxWidth = Math.max(-1, smallestMaxWidth);
		if (oldValue != aSmallestMaxWidth) {
			aLargestMaxWidth = -1;
			aTempMaxWidth = -1;
			requestLayout();
		}
	}

	@Override
	public int getSmallestMaxHeight() {
		return aSmallestMaxHeight;
	}

	@Override
	public void setSmallestMaxHeight(final int smallestMaxHeight) {
		final int oldValue = aSmallestMaxHeight;
		aSmallestMaxHeight = Math.max(-1, smallestMaxHeight);
		if (oldValue != aSmallestMaxHeight) {
			aLargestMaxHeight = -1;
			aTempMaxHeight = -1;
			requestLayout();
		}
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 0 means no orientation rule, so visibility set elsewhere is left alone.
		if (aOrientationVisibility != 0) {
			// Any orientation other than the stored one hides the view, including an undefined
			// orientation.
			if (aOrientationVisibility == newConfig.orientation) {
				setVisibility(android.view.View.VISIBLE);
			} else {
				setVisibility(android.view.View.GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(final int orientation) {
		// Values other than 0, portrait and landscape return before being stored, so an invalid
		// argument leaves both the rule and the visibility unchanged.
		if (aOrientationVisibility != orientation) {
			// Clearing the rule forces VISIBLE, even if other code had hidden the view.
			if (orientation == 0) {
				setVisibility(android.view.View.VISIBLE);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// The current configuration is checked at once, so the view is shown or hidden
				// without waiting for a configuration change.
				if (getResources().getConfiguration().orientation == orientation) {
					setVisibility(android.view.View.VISIBLE);
				} else {
					setVisibility(android.view.View.GONE);
				}

			} else {
				return;
			}

			aOrientationVisibility = orientation;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public float getAlpha() {
		// From Honeycomb on, the platform alpha is used and the backport field is never read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.getAlpha();
		} else {
			return aBackportAlpha;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setAlpha(final float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		} else if (aBackportAlpha != alpha) {
			aBackportAlpha = alpha;
			// onSetAlpha takes 0..255 and the cast truncates, e.g. 0.5 gives 127. The view redraws
			// in any case, since dispatchDraw applies the stored alpha.
			onSetAlpha((int)(255 * alpha));
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// before Honeycomb the alpha is emulated by drawing the children into an alpha layer
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f) {
			// The layer spans the whole canvas with alpha scaled to 0..255, e.g. 0.4 gives
			// (int)102.0 = 102; restoreToCount composites the children back at that alpha.
			final int alpha = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int)(255 * aBackportAlpha), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(alpha);
		} else {
			super.dispatchDraw(canvas);
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The limit applies only when the parent did not fix the size exactly. The parent's
		// AT_MOST or UNSPECIFIED spec is replaced by AT_MOST of the max (no larger than the
		// parent's AT_MOST), so the content may still be smaller.
		if (aMaxWidth != -1) {
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
				widthMeasureSpec = ViewUtil.limitMeasureSpec(widthMeasureSpec, aMaxWidth);
			}
		}
		if (aMaxHeight != -1) {
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
				heightMeasureSpec = ViewUtil.limitMeasureSpec(heightMeasureSpec, aMaxHeight);
			}
		}

		// percentage of the smallest or largest screen side, computed once and cached
		if ((aSmallestMaxWidth != -1 || aLargestMaxWidth != -1)) {
			// A parent's EXACTLY spec wins over the percentage. Otherwise the percentage replaces
			// the spec, including any cap set above, with an exact size.
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
				if (aTempMaxWidth == -1) {
					// The smallest value is checked first, although the setters never leave both
					// set.
					if (aSmallestMaxWidth != -1) {
						// Example: a smallest screen size of 720 and aSmallestMaxWidth 50 give
						// round(720 * 50 / 100) = 360, so the view is measured at exactly 360.
						aTempMaxWidth = Math.round((float)MetricUtil.measureSmallestScreenSize(getContext()) * (float)aSmallestMaxWidth / 100f);
					} else {
						aTempMaxWidth = Math.round((float)MetricUtil.measureLargestScreenSize(getContext()) * (float)aLargestMaxWidth / 100f);
					}
				}
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
			}
		}
		if ((aSmallestMaxHeight != -1 || aLargestMaxHeight != -1)) {
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
				// Same steps for the height, using the height pair and its own cache.
				if (aTempMaxHeight == -1) {
					if (aSmallestMaxHeight != -1) {
						aTempMaxHeight = Math.round((float)MetricUtil.measureSmallestScreenSize(getContext()) * (float)aSmallestMaxHeight / 100f);
					} else {
						aTempMaxHeight = Math.round((float)MetricUtil.measureLargestScreenSize(getContext()) * (float)aLargestMaxHeight / 100f);
					}
				}
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public int getMaxWidth() {
		return aMaxWidth;
	}

	@Override
	public void setMaxWidth(final int maxWidth) {
		final int oldValue = aMaxWidth;
		// Example: -3 is raised to -1, which removes the cap, while 0 caps the size at zero.
		aMaxWidth = Math.max(-1, maxWidth);
		// No cached value depends on the cap, so only a new layout is needed.
		if (oldValue != aMaxWidth) {
			requestLayout();
		}
	}

	@Override
	public int getMaxHeight() {
		return aMaxHeight;
	}

	@Override
	public void setMaxHeight(final int maxHeight) {
		final int oldValue = aMaxHeight;
		aMaxHeight = Math.max(-1, maxHeight);
		if (oldValue != aMaxHeight) {
			requestLayout();
		}
	}

	@Override
	public void setOnVisibilityChangedListener(final OnVisibilityChangedListener onVisibilityChangedListener) {
		aOnVisibilityChangedListener = onVisibilityChangedListener;
	}

	@Override
	public void setVisibility(final int visibility) {
		// The listener fires only on a real change. It runs after super has applied the value, so
		// getVisibility passes it the new state.
		if (aOnVisibilityChangedListener != null && visibility != getVisibility()) {
			super.setVisibility(visibility);
			aOnVisibilityChangedListener.onVisibilityChanged(this, getVisibility());
		} else {
			super.setVisibility(visibility);
		}

		// Runs on every call, changed or not, so the target is set again to match this view.
		relayVisiblity();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Visibility set before the view had a parent reaches the target once the view is in the
		// hierarchy.
		relayVisiblity();
	}

	// copies this view's visibility to the nearest view with the relay target id found up the parent chain
	private void relayVisiblity() {
		if (aRelayVibilityTarget == -1) {
			return;
		}

		// Ancestors are searched from the parent outward, so a match in a closer subtree is chosen
		// first. Parents that are not Views are skipped, and the walk goes on until getParent
		// returns null.
		for (ViewParent p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof android.view.View) {
				final android.view.View target = ((android.view.View)p).findViewById(aRelayVibilityTarget);
				if (target != null) {
					target.setVisibility(getVisibility());
					break;
				}
			}
		}
	}

}
