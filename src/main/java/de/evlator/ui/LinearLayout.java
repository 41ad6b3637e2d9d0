/*
 * A linear layout that can cap its measured size, size itself as a percentage of the screen, show
 * or hide itself by orientation, mirror its visibility onto another view, and fake alpha on
 * platforms older than Honeycomb. onMeasure rewrites the incoming width and height specs before
 * the superclass sees them: first the fixed maxWidth and maxHeight limits, then the percentage
 * sizes. The percentage sizes are computed once and cached in tempMaxWidth and tempMaxHeight until
 * a setter clears them. For each axis, the smallest-screen and largest-screen percentages exclude
 * each other, since setting one resets the other. Visibility changes, and each attach to a window,
 * are passed on to the view named by relayVisibilityTo.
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

public class LinearLayout extends android.widget.LinearLayout implements IViewAlphaBackport, IViewOrientationVisibility, IViewMaxSize,
		IViewScreenSize {
	private float backportAlpha = 1f;

	/**
	 * -1 disables the limit; the setters clamp any smaller value to -1.
	 */
	private int maxWidth = -1;
	private int maxHeight = -1;
	// 0 = both orientations, otherwise a Configuration.ORIENTATION_* value
	private int orientationVisibility = 0;

	/**
	 * Percentages of the largest or smallest screen size, with -1 meaning unused; per axis, at
	 * most one of each pair is active.
	 */
	private int largestMaxWidth = -1;
	private int largestMaxHeight = -1;
	private int smallestMaxWidth = -1;
	private int smallestMaxHeight = -1;
	/**
	 * Pixel sizes derived from the percentages on the first measure and reused afterwards; -1
	 * means not yet computed.
	 */
	private int tempMaxWidth = -1;
	private int tempMaxHeight = -1;
	/**
	 * Resource id of the view that receives this layout's visibility; -1 means no relay.
	 */
	private int relayVisibilityTarget = -1;

	public LinearLayout(Context context) {
		this(context, null);
	}

	public LinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearLayout, defStyle, 0);
		this.relayVisibilityTarget = a.getResourceId(R.styleable.LinearLayout_relayVisibilityTo, -1);
		a.recycle();
	}

	@Override
	public int getLargestMaxWidth() {
		return largestMaxWidth;
	}

	@Override
	public void setLargestMaxWidth(int maxWidth) {
		// Values below -1 become -1, so -5 switches the percentage off. The opposite percentage
		// and the cached size are cleared so that onMeasure recomputes from this one.
		maxWidth = Math.max(-1, maxWidth);
		if (largestMaxWidth != maxWidth) {
			largestMaxWidth = maxWidth;
			smallestMaxWidth = -1;
			tempMaxWidth = -1;

			requestLayout();
		}
	}

	@Override
	public int getLargestMaxHeight() {
		return largestMaxHeight;
	}

	@Override
	public void setLargestMaxHeight(int maxHeight) {
		maxHeight = Math.max(-1, maxHeight);
		if (largestMaxHeight != maxHeight) {
			largestMaxHeight = maxHeight;
			smallestMaxHeight = -1;
			tempMaxHeight = -1;

			requestLayout();
		}
	}

	@Override
	public int getSmallestMaxWidth() {
		return smallestMaxWidth;
	}

	@Override
	public void setSmallestMaxWidth(int maxWidth) {
		// Mirrors setLargestMaxWidth: setting the smallest-screen percentage discards the
		// largest-screen one.
		maxWidth = Math.max(-1, maxWidth);
		if (smallestMaxWidth != maxWidth) {
			smallestMaxWidth = maxWidth;
			largestMaxWidth = -1;
			tempMaxWidth = -1;

			requestLayout();
		}
	}

	@Override
	public int getSmallestMaxHeight() {
		return smallestMaxHeight;
	}

	@Override
	public void setSmallestMaxHeight(int maxHeight) {
		maxHeight = Math.max(-1, maxHeight);
		if (smallestMaxHeight != maxHeight) {
			smallestMaxHeight = maxHeight;
			largestMaxHeight = -1;
			tempMaxHeight = -1;

			requestLayout();
		}
	}


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientationVisibility != 0) {
			if (orientationVisibility == newConfig.orientation) {
				setVisibility(android.view.View.VISIBLE);
			}
			else {
				setVisibility(android.view.View.GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return orientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int flag) {
		if (orientationVisibility != flag) {
			switch (flag) {
				case 0:
					setVisibility(android.view.View.VISIBLE);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
				case Configuration.ORIENTATION_PORTRAIT:
					if (getResources().getConfiguration().orientation == flag) {
						setVisibility(android.view.View.VISIBLE);
					}
					else {
						setVisibility(android.view.View.GONE);
					}
					break;
				default:
					return;
			}

			orientationVisibility = flag;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.getAlpha();
		}
		return backportAlpha;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		}
		else if (backportAlpha != alpha) {
			backportAlpha = alpha;
			onSetAlpha((int) (255 * alpha));
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// dispatchDraw is used rather than onDraw because a ViewGroup draws its children there, so
		// the children fade together with the layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && backportAlpha < 1) {

			int sc = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (255 * backportAlpha),
					Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(sc);

		}
		else {
			super.dispatchDraw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Limits apply only when the parent did not force an exact size; the spec becomes AT_MOST,
		// no larger than the parent's AT_MOST.
		if (maxWidth != -1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			widthMeasureSpec = ViewUtil.limitMeasureSpec(widthMeasureSpec, maxWidth);
		}

		if (maxHeight != -1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			heightMeasureSpec = ViewUtil.limitMeasureSpec(heightMeasureSpec, maxHeight);
		}

		// Example: with smallestMaxWidth 50 and a smallest screen size of 720, tempMaxWidth =
		// round(720 * 50 / 100f) = 360, and the width is measured as exactly 360. This replaces
		// the spec even after maxWidth narrowed it above, as long as the spec is still not
		// EXACTLY.
		if ((smallestMaxWidth != -1 || largestMaxWidth != -1) && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			// The screen size is read only on the first measure after a setter has reset the
			// cache.
			if (tempMaxWidth == -1) {
				if (smallestMaxWidth != -1) {
					tempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * smallestMaxWidth / 100f);
				}
				else {
					tempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * largestMaxWidth / 100f);
				}
			}

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(tempMaxWidth, MeasureSpec.EXACTLY);
		}

		// Same rule for the height, based on the smallest or largest screen size.
		if ((smallestMaxHeight != -1 || largestMaxHeight != -1) && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			if (tempMaxHeight == -1) {
				if (smallestMaxHeight != -1) {
					tempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * smallestMaxHeight / 100f);
				}
				else {
					tempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * largestMaxHeight / 100f);
				}
			}

			heightMeasureSpec = MeasureSpec.makeMeasureSpec(tempMaxHeight, MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public int getMaxWidth() {
		return maxWidth;
	}

	@Override
	public void setMaxWidth(int maxWidth) {
		// Values below -1 are clamped to -1, and layout is requested only on a real change.
		maxWidth = Math.max(-1, maxWidth);
		if (this.maxWidth != maxWidth) {
			this.maxWidth = maxWidth;
			requestLayout();
		}
	}

	@Override
	public int getMaxHeight() {
		return maxHeight;
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		maxHeight = Math.max(-1, maxHeight);
		if (this.maxHeight != maxHeight) {
			this.maxHeight = maxHeight;
			requestLayout();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Without a relay target, the superclass handles the change alone.
		if (this.relayVisibilityTarget == -1) {
			super.setVisibility(visibility);
		}
		else {
			// Comparing before and after relays only real changes, so repeated calls with the same
			// value leave the target untouched.
			int visibilityBefore = this.getVisibility();
			super.setVisibility(visibility);

			if (visibilityBefore != this.getVisibility()) {
				relayVisibility();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Relaying on attach syncs the target with any visibility set while this view had no
		// parent, when the ancestor walk had nothing to search.
		relayVisibility();
	}

	// applies this view's visibility to the nearest relay target found among the ancestors
	private void relayVisibility() {
		if (this.relayVisibilityTarget == -1) {
			return;
		}

		// The search starts at the parent and widens one ancestor at a time, so the match closest
		// in the tree wins. If no ancestor's subtree holds the id, nothing happens.
		ViewParent root = this.getParent();
		while (root != null) {
			if (root instanceof android.view.View) {
				android.view.View target = ((android.view.View)root).findViewById(this.relayVisibilityTarget);
				if (target != null) {
					target.setVisibility(this.getVisibility());
					return;
				}
			}

			root = root.getParent();
		}
	}
}
