/*
 * Splits the width into equal color bands separated by slanted edges and draws a full-width bottom
 * strip in the selected band's color. setInfo stores band count, colors, slant width and strip
 * height (both in dp), marks the geometry dirty and requests a redraw. update rebuilds paints and
 * paths only when the view has a non-zero size, the dirty flag is set and the count is non-zero;
 * it is called from setInfo, onSizeChanged and onDraw, so values set before layout are built on
 * the first draw. setSelectedElement only changes which paint the strip uses.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import de.jalvevia.R;

import java.util.Arrays;

/**
 * \brief
 * A view to display horizontal separated color areas with skewd lines.
 *
 */
public class SplitterView extends View
{
	private int                         aElementCount;
	@ColorInt
	private int[]                       aColorIds;
	private Path[]                      aPathElements;
	private Path                        aPathBottomLine;
	private Paint[]                     aPaints;
	private int                         aSelectedElement;
	private float                       aSplitterWidth;
	private float                       aBottomLineHeight;

	/**
	 * Dirty flag: true until the first successful rebuild, and set again by a changed setInfo call
	 * or a real size change.
	 */
	private boolean aNeedUpdate = true;

	/**
	 * Creates a new view.
	 *
	 * @param pContext The Context the view is running in, through which it can
	 *                 access the current theme, resources, etc.
	 * @param pAttrs   The attributes of the XML tag that is inflating the view.
	 */
	public SplitterView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr)
	{
		super(pContext, pAttrs, pDefStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SplitterView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr, int pDefStyleRes)
	{
		super(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
	}

	public SplitterView(Context pContext)
	{
		this(pContext, (AttributeSet)null);
	}

	public SplitterView(Context pContext, AttributeSet pAttrs)
	{
		this(pContext, pAttrs, 0);
	}

	public void setInfo(@Size(min = 1) final int pElementCount, @ColorInt @NonNull final int[] pColorIds,
		@Size(min = 1) final int pSplitterWidth, @Size(min = 1) final int pBottomLineHeight)
	{
		// Only a change in count, colors or either size marks the geometry dirty; update runs
		// either way and does nothing while clean.
		if (aElementCount != pElementCount || !Arrays.equals(aColorIds, pColorIds) || pSplitterWidth != aSplitterWidth || pBottomLineHeight != aBottomLineHeight)
		{
			aElementCount = pElementCount;
			if (pColorIds.length == pElementCount)
			{
				// The caller's array is stored, not copied, so later changes to it alter the
				// colors without marking the view dirty.
				aColorIds = pColorIds;
			}
			else
			{
				// With a mismatched length, the first min(length, count) colors are copied and any
				// remaining entries stay 0, which is fully transparent.
				aColorIds = new int[aElementCount];
				for (int i = 0; i < pColorIds.length && i < aColorIds.length; ++i)
				{
					aColorIds[i] = pColorIds.length > i ? pColorIds[i] : ResourcesCompat.getColor(getResources(), R.color.transparent, null);
				}
			}
			aSplitterWidth = pSplitterWidth;
			aBottomLineHeight = pBottomLineHeight;
			aNeedUpdate = true;
			ViewCompat.postInvalidateOnAnimation(this);
		}
		update();
	}

	private void update()
	{
		if (getWidth() > 0 && getHeight() > 0)
		{
			if (aNeedUpdate && aElementCount != 0)
			{
				if (aPaints == null || aPaints.length != aElementCount)
				{
					aPaints = new Paint[aElementCount];
				}
				// Paints are recreated on every rebuild, so new colors take effect even when the
				// count is unchanged.
				for (int i = 0; i < aPaints.length; ++i)
				{
					aPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
					aPaints[i].setStyle(Paint.Style.FILL);
					aPaints[i].setColor(aColorIds[i]);
				}

				// We should convert density independent units into pixels
				final float density = getResources().getDisplayMetrics().density;
				final float width = getWidth();
				final float height = getHeight();
				// Each band is width/count wide and each boundary leans half the scaled slant
				// either side: width 300, count 3, slant 10dp at density 2 give bands of 100 and a
				// half-slant of 10px, so boundaries run from x=90 at the top to x=110 at the
				// bottom and from 190 to 210.
				float differenceSmall = width / aElementCount;
				// With a single band there is no boundary, so both steps equal the full width and
				// the band is a plain rectangle.
				float differenceBiggerFirst = aElementCount > 1 ? differenceSmall + aSplitterWidth / 2 * density : differenceSmall;
				float differenceBiggerLast = aElementCount > 1 ? differenceSmall - aSplitterWidth / 2 * density : differenceSmall;

				// Existing paths are reused when the count is unchanged and reallocated otherwise.
				if (aPathElements != null && aPathElements.length == aElementCount)
				{
					for (final Path path : aPathElements)
					{
						path.reset();
					}
				}
				else
				{
					aPathElements = new Path[aElementCount];
					for (int i = 0; i < aPathElements.length; ++i)
					{
						aPathElements[i] = new Path();
					}
				}
				if (aPathBottomLine != null)
				{
					aPathBottomLine.reset();
				}
				else
				{
					aPathBottomLine = new Path();
				}
				// The strip covers the bottom aBottomLineHeight dp (scaled) across the full width
				// and is drawn after the bands, over their lower edge.
				aPathBottomLine.moveTo(0.0f, height - aBottomLineHeight * density);
				aPathBottomLine.lineTo(width, height - aBottomLineHeight * density);
				aPathBottomLine.lineTo(width, height);
				aPathBottomLine.lineTo(0.0f, height);
				aPathBottomLine.close();

				PointF[] aTopLeft = new PointF[aElementCount];
				PointF[] aTopRight = new PointF[aElementCount];
				PointF[] aBottomRight = new PointF[aElementCount];
				PointF[] aBottomLeft = new PointF[aElementCount];
				PointF current = new PointF(0.0f, 0.0f);
				int i = 0;

				// Top corners: the first step is one band minus the half-slant, later steps one
				// full band, and the last band's top right is pinned to the right edge.
				aTopLeft[i] = new PointF(current.x, current.y);
				// count -1 to get all middle elements with even width.
				for (; i < aElementCount - 1; ++i)
				{
					current.offset(i == 0 ? differenceBiggerLast : differenceSmall, 0.0f);
					aTopRight[i] = new PointF(current.x, current.y);
					aTopLeft[i + 1] = new PointF(current.x, current.y);
				}
				current.set(width, 0.0f);
				aTopRight[i] = new PointF(current.x, current.y);
				current.set(0.0f, height);
				// Bottom corners mirror this with the first step one band plus the half-slant;
				// each band's left corners equal its neighbour's right ones, so the bands tile
				// without gaps.
				aBottomLeft[0] = new PointF(current.x, current.y);
				current.offset(differenceBiggerFirst, 0.0f);
				aBottomRight[0] = new PointF(current.x, current.y);
				// With one band there is no second element to receive this corner.
				if (aElementCount > 1)
				{
					aBottomLeft[1] = new PointF(current.x, current.y);
				}
				// count -1 to get all middle elements with even width.
				for (i = 1; i < aElementCount - 1; ++i)
				{
					current.offset(differenceSmall, 0.0f);
					aBottomRight[i] = new PointF(current.x, current.y);
					aBottomLeft[i + 1] = new PointF(current.x, current.y);
				}
				current.set(width, height);
				aBottomRight[aElementCount - 1] = new PointF(current.x, current.y);

				// Each band is the quadrilateral top-left, top-right, bottom-right, bottom-left;
				// in the example, band 1 is (90,0), (190,0), (210,h), (110,h).
				for (i = 0; i < aElementCount; ++i)
				{
					aPathElements[i].reset();
					aPathElements[i].moveTo(aTopLeft[i].x, aTopLeft[i].y);
					aPathElements[i].lineTo(aTopRight[i].x, aTopRight[i].y);
					aPathElements[i].lineTo(aBottomRight[i].x, aBottomRight[i].y);
					aPathElements[i].lineTo(aBottomLeft[i].x, aBottomLeft[i].y);
					aPathElements[i].close();
				}
				aNeedUpdate = false;
			}
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	@Override
	protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight)
	{
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// Only a real size change marks the geometry dirty, so layout passes with the same size
		// skip the rebuild.
		if (newWidth != oldWidth || newHeight != oldHeight)
		{
			aNeedUpdate = true;
		}
		update();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		update();

		if (aPaints != null)
		{
			if (aPathElements != null)
			{
				for (int i = 0; i < aElementCount; ++i)
				{
					canvas.drawPath(aPathElements[i], aPaints[i]);
				}
			}
			// The strip is drawn only when the selected index falls inside the paint array, using
			// that band's paint.
			if (aPathBottomLine != null && aPaints.length > aSelectedElement)
			{
				canvas.drawPath(aPathBottomLine, aPaints[aSelectedElement]);
			}
		}
	}

	public void setSelectedElement(final int newValue)
	{
		// A redraw is requested only on change; the paths stay as they are.
		if (aSelectedElement != newValue)
		{
			aSelectedElement = newValue;
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
