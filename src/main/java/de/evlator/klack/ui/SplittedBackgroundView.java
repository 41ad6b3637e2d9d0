/*
 * Draws a single-color background shaped as a left panel whose right edge slants down across the
 * middle, optionally joined to a full-width bottom strip. initialize reads color, slant width and
 * strip height from XML attributes and scales both sizes by screen density. onSizeChanged rebuilds
 * both outlines from the new size, and onDraw fills the outline with the strip when the view's
 * selected state is set, or the one without it otherwise. Until the first size change both paths
 * are empty, so nothing is drawn.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import de.jalvevia.R;

public class SplittedBackgroundView extends View
{
	private Path aPathForegroundSelected;
	private Path aPathForeground;
	private Paint aPaintForeground;
	private int aForegroundColor;
	private float aSplitterWidth;
	private float aBottomLineHeight;

	public SplittedBackgroundView(final Context context)
	{
		this(context, null);
	}

	public SplittedBackgroundView(final Context context, final AttributeSet attributes)
	{
		this(context, attributes, 0);
	}

	public SplittedBackgroundView(final Context context, final AttributeSet attributes, final int style)
	{
		super(context, attributes, style);
		initialize(context, attributes, style, 0);
	}

	@TargetApi(21)
	public SplittedBackgroundView(final Context context, final AttributeSet attributes, final int style, final int resourceId)
	{
		super(context, attributes, style, resourceId);
		initialize(context, attributes, style, resourceId);
	}

	/**
	 * Defaults apply when no attributes are given: color -1 (opaque white as an ARGB int), slant
	 * width 15 and strip height 3, both in density-independent units until scaled below.
	 */
	private void initialize(final Context context, final AttributeSet attributes, final int defStyle, final int defStyleResource)
	{
		aPathForeground = new Path();
		aPathForegroundSelected = new Path();
		aForegroundColor = -1;
		aSplitterWidth = 15;
		aBottomLineHeight = 3;

		if (attributes != null)
		{
			final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributes, R.styleable.SplittedBackgroundView, defStyle, defStyleResource);

			final int attributeCount = typedArray.getIndexCount();
			for (int i = 0; i < attributeCount; ++i)
			{
				final int attributeId = typedArray.getIndex(i);
				if (attributeId == R.styleable.SplittedBackgroundView_splitterViewForegroundColor)
				{
					aForegroundColor = typedArray.getColor(attributeId, Color.WHITE);
				}
				else if (attributeId == R.styleable.SplittedBackgroundView_splitterViewSplitterWidth)
				{
					// The value is taken as dp; it is multiplied by density after the loop.
					aSplitterWidth = typedArray.getFloat(attributeId, 15);
				}
				else if (attributeId == R.styleable.SplittedBackgroundView_splitterViewBottomLineHeight)
				{
					aBottomLineHeight = typedArray.getFloat(attributeId, 3);
				}
			}
			// The TypedArray must be recycled after use; the loop visits only attributes actually
			// set, so the others keep their defaults.
			typedArray.recycle();
		}

		// We should convert density independent units into pixels
		final float density = getResources().getDisplayMetrics().density;
		aSplitterWidth *= density;
		aBottomLineHeight *= density;

		aPaintForeground = new Paint(Paint.ANTI_ALIAS_FLAG);
		aPaintForeground.setStyle(Paint.Style.FILL);
		aPaintForeground.setColor(aForegroundColor);
	}

	@Override
	protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight)
	{
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

		// The slant is aSplitterWidth wide and centered: with width 100 and a scaled width of 30
		// it runs from x=35 at the top to x=65 at the bottom line.
		final float barHalfStart = (newWidth - aSplitterWidth) / 2;
		final float barHalfEnd = barHalfStart + aSplitterWidth;

		aPathForeground.reset();
		aPathForeground.moveTo(0.0f, 0.0f);
		aPathForeground.rLineTo(barHalfStart, 0.0f);
		aPathForeground.rLineTo(aSplitterWidth, newHeight - aBottomLineHeight);
		// The open edge (0,0) to (35,0) to (65,h-b) is copied into the selected path before either
		// is closed, so both shapes share the same slant.
		aPathForegroundSelected.reset();
		aPathForegroundSelected.addPath(aPathForeground);
		// Unselected shape: back left along the bottom line to (0,h-b) and up to the origin,
		// leaving the strip of height b below unfilled.
		aPathForeground.rLineTo(-barHalfEnd, 0.0f);
		aPathForeground.rLineTo(0.0f, -(newHeight - aBottomLineHeight));
		aPathForeground.close();
		// Selected shape: continue right to (w,h-b), down to (w,h), left across the full width and
		// up to the origin, so panel and strip form one filled outline.
		aPathForegroundSelected.rLineTo(newWidth - barHalfEnd, 0.0f);
		aPathForegroundSelected.rLineTo(0.0f, aBottomLineHeight);
		aPathForegroundSelected.rLineTo(-newWidth, 0.0f);
		aPathForegroundSelected.rLineTo(0.0f, -newHeight);
		aPathForegroundSelected.close();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		if (isSelected())
		{
			if (aPathForegroundSelected != null && aPaintForeground != null)
			{
				canvas.drawPath(aPathForegroundSelected, aPaintForeground);
			}
		}
		else if (aPathForeground != null && aPaintForeground != null)
		{
			canvas.drawPath(aPathForeground, aPaintForeground);
		}
	}
}
