/*
 * A LinearLayout that, after drawing its children, paints two gradient lines along its top and
 * left edges. Each line runs from the genre color to transparent. onLayout rebuilds both shaders
 * and line rectangles from the measured height, so the horizontal line is as long as the view is
 * tall. The thickness is 2 dp, or the lineWidthDp attribute, converted to pixels.
 */
package de.evlator.klack.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.jalvevia.R;

public class ColorSelectableImageItemView extends LinearLayout
{
	static final int LINE_WIDTH = 2;

	int aLineWidth;

	Rect
		aHorizontalLine = new Rect(),
		aVerticalLine = new Rect();

	Paint
		aPaintVer = new Paint(),
		aPaintHor = new Paint();

	Shader
		aShaderHor,
		aShaderVer;

	/**
	 * Gradient stops at the start and end of each line.
	 */
	float[] aGradientFlow = {0.0f, 1.0f};
	/**
	 * Index 0 holds the genre color and index 1 the transparent end.
	 */
	int[] aGradientColors;

	public ColorSelectableImageItemView (Context _Context)
	{
		this(_Context, null);
	}

	public ColorSelectableImageItemView (Context _Context, AttributeSet _AttributeSet)
	{
		this(_Context, _AttributeSet, 0);
	}

	@TargetApi(11)
	public ColorSelectableImageItemView (Context _Context, AttributeSet _AttributeSet, int _DefaultStyle)
	{
		super(_Context, _AttributeSet, _DefaultStyle);

		// initialize gradient colors
		int tGradientColor = ResourcesCompat.getColor(getResources(), R.color.transparent, null);

		aGradientColors = new int[]{tGradientColor, tGradientColor};

		// calculate line width by HDI
		aLineWidth = (int)(LINE_WIDTH * _Context.getResources().getDisplayMetrics().density);

		// calculate line width by attribute
		if (_AttributeSet != null)
		{
			TypedArray styled = _Context.obtainStyledAttributes(_AttributeSet, R.styleable.ColorSelectableImageItemView);

			for (int i = 0, count = styled.getIndexCount(); i < count; i++)
			{
				switch (styled.getIndex(i))
				{
					case R.styleable.ColorSelectableImageItemView_lineWidthDp:
						// A float in dp; if it is absent, the default of 2 dp is used, scaled by
						// density as above.
						aLineWidth = (int)(styled.getFloat(R.styleable.ColorSelectableImageItemView_lineWidthDp, LINE_WIDTH) * _Context.getResources().getDisplayMetrics().density);
						break;
				}
			}

			styled.recycle();
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout (boolean _Changed, int _Left, int _Top, int _Right, int _Bottom)
	{
		super.onLayout(_Changed, _Left, _Top, _Right, _Bottom);

		// Measured height is used for both lines, so the horizontal line's length follows the
		// height, not the width.
		int tHeight = getMeasuredHeight();

		// Gradient runs from x=0 to x=height; CLAMP keeps the end color past that point.
		aShaderHor = new LinearGradient(0, 0, tHeight, 0, aGradientColors, aGradientFlow, Shader.TileMode.CLAMP);
		aShaderVer = new LinearGradient(0, 0, 0, tHeight, aGradientColors, aGradientFlow, Shader.TileMode.CLAMP);

		aPaintHor.setShader(aShaderHor);
		aPaintVer.setShader(aShaderVer);

		aHorizontalLine.set(0, 0, tHeight, aLineWidth);
		aVerticalLine.set(0, 0, aLineWidth, tHeight);
	}

	@Override
	protected void dispatchDraw (Canvas _Canvas)
	{
		// Drawn after the children, so the lines lie on top of them.
		super.dispatchDraw(_Canvas);

		// draw horizontal line
		_Canvas.save();
		// The clip limits drawPaint to the line rectangle.
		_Canvas.clipRect(aHorizontalLine);
		_Canvas.drawPaint(aPaintHor);
		_Canvas.restore();

		// draw vertical line
		_Canvas.save();
		_Canvas.clipRect(aVerticalLine);
		_Canvas.drawPaint(aPaintVer);
		_Canvas.restore();
	}

	public void setGenreColor (int _GenreColor)
	{
		// No shader is rebuilt and no redraw is requested here; the new color is used at the next
		// onLayout.
		aGradientColors[0] = _GenreColor;
	}
}
