/*
 * Lays out children left to right and wraps to a new row when the next child, with its horizontal
 * margins, would pass the available width. onMeasure runs the same wrapping to add up row heights,
 * with density-scaled spacing between rows, and always takes the full width given by the spec.
 * onLayout repeats the wrapping row by row and places each child top-aligned in its row. Gone
 * children are skipped, and vertical margins are not used.
 */
package de.evlator.gong.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout-Gruppe, die ihre Kinder zeilenweise anordnet (FlowLayout)
 */
public class MovieShowingInfoContainer extends ViewGroup {

	/**
	 * Margin params are needed because measure and layout cast each child's params to
	 * MarginLayoutParams.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}
	}

	private boolean	aCenter		= false;
	/**
	 * Row gap in dp, scaled by display density, e.g. 5 × 2.0 = 10 px.
	 */
	private float	aLineSpacing	= 5.0f;

	public MovieShowingInfoContainer(Context pContext) {
		this(pContext, null);
	}

	public MovieShowingInfoContainer(Context pContext, AttributeSet pAttr) {
		this(pContext, pAttr, 0);
	}

	public MovieShowingInfoContainer(Context pContext, AttributeSet pAttr, int pStyle) {
		super(pContext, pAttr, pStyle);
	}

	@TargetApi(21)
	public MovieShowingInfoContainer(Context pContext, AttributeSet pAttr, int pStyle, int pTheme) {
		super(pContext, pAttr, pStyle, pTheme);
	}

	/**
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first with the parent's specs, so their measured sizes are ready
		// for the row pass.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int oHeight = 0;

		final int oMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final float oScale = this.getResources().getDisplayMetrics().density;

		int oLineWidth = 0;
		int oLineHeight = 0;

		for (int oCount = this.getChildCount(), i = 0; i < oCount; i++) {
			final View oChild = this.getChildAt(i);
			if (oChild.getVisibility() == View.GONE) continue;

			final MarginLayoutParams oLP = (MarginLayoutParams) oChild.getLayoutParams();

			final int oChildWidth = oChild.getMeasuredWidth();
			final int oChildHeight = oChild.getMeasuredHeight();

			// A row wraps only when it is non-empty, so an oversized child still gets its own row;
			// e.g. width 300, row at 200, child 120 wide gives 320 > 300, so spacing plus row
			// height is added and a new row starts.
			if (oLineWidth > 0 && oLineWidth + oChildWidth + oLP.leftMargin + oLP.rightMargin > oMeasuredWidth) {
				oHeight += (int) (this.aLineSpacing * oScale) + oLineHeight;
				oLineWidth = 0;
				oLineHeight = 0;
			}
			oLineWidth += oChildWidth + oLP.leftMargin + oLP.rightMargin;
			oLineHeight = Math.max(oChildHeight, oLineHeight);
		}

		// The last row is added without trailing spacing; no visible children gives height 0.
		oHeight = oHeight + oLineHeight;

		// Width is the spec size whatever the spec mode.
		setMeasuredDimension(oMeasuredWidth, oHeight);
	}

	/**
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int oMaxWidth = r - l;
		final float oScale = this.getResources().getDisplayMetrics().density;

		int oLineWidth = 0;
		int oLineHeight = 0;
		int oOffY = 0;

		final int oCount = this.getChildCount();
		int oStart = 0;
		// Each pass first finds the children from oStart up to oEnd that fit one row, then places
		// them and moves down.
		while (oStart < oCount) {
			// Dimensionen bestimmen (wie viele Objekte passen in eine Zeile)
			oLineWidth = 0;
			oLineHeight = 0;
			int oEnd = oStart;
			for (; oEnd < oCount; oEnd++) {
				final View oChild = this.getChildAt(oEnd);
				if (oChild.getVisibility() == View.GONE) continue;

				final MarginLayoutParams oLP = (MarginLayoutParams) oChild.getLayoutParams();

				final int oWidth = oChild.getMeasuredWidth() + oLP.leftMargin + oLP.rightMargin;

				// eine Zeile enthält mindestens ein Objekt, auch wenn es zu breit ist
				if (oLineWidth + oWidth > oMaxWidth && oEnd > oStart) break;

				final int oHeight = oChild.getMeasuredHeight();

				oLineHeight = Math.max(oLineHeight, oHeight);
				oLineWidth += oWidth;
			}

			// X-Offset (Mitte)
			int oOffX = this.aCenter ? (oMaxWidth - oLineWidth) / 2 : 0;

			// Kinder platzieren
			for (; oStart < oEnd; oStart++) {
				final View oChild = this.getChildAt(oStart);
				final MarginLayoutParams oLP = (MarginLayoutParams) oChild.getLayoutParams();
				if (oChild.getVisibility() == View.GONE) continue;

				final int oWidth = oChild.getMeasuredWidth();
				oChild.layout(oOffX + oLP.leftMargin, oOffY, oOffX + oWidth + oLP.leftMargin, oOffY + oChild.getMeasuredHeight());
				oOffX += oWidth + oLP.leftMargin + oLP.rightMargin;
			}
			// Spacing is added after every row including the last, but only tops of rows are used,
			// so it has no visible effect at the end.
			oOffY += (int) (this.aLineSpacing * oScale) + oLineHeight;
		}
	}

	/**
	 * @see android.view.ViewGroup#generateDefaultLayoutParams()
	 */
	@Override
	protected MovieShowingInfoContainer.LayoutParams generateDefaultLayoutParams() {
		return new MovieShowingInfoContainer.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * @see android.view.ViewGroup#generateLayoutParams(android.view.ViewGroup.LayoutParams)
	 */
	@Override
	protected MovieShowingInfoContainer.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) return new MovieShowingInfoContainer.LayoutParams((MarginLayoutParams) p);
		return new MovieShowingInfoContainer.LayoutParams(p);
	}

	/**
	 * @see android.view.ViewGroup#generateLayoutParams(android.util.AttributeSet)
	 */
	@Override
	public MovieShowingInfoContainer.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MovieShowingInfoContainer.LayoutParams(this.getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's params are accepted, which makes the framework convert others through
		// generateLayoutParams.
		return (p instanceof MovieShowingInfoContainer.LayoutParams);
	}

}
