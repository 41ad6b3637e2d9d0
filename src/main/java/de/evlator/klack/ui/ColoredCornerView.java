package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import de.evlator.ui.View;
import de.evlator.ui.util.MetricUtil;
import de.jalvevia.R;

/**
 * Marks the top and left edge with genre-colored gradient lines, 7 dp thick and as long as the
 * view's height. Shaders are rebuilt only after the color or the height changes.
 */
public class ColoredCornerView extends View
{
	static final int LINE_WIDTH = 7;

	int aHeight, aColorMarkerWidth = 1, aTileBorder = 0;

	Rect
		aHorizontalLine = new Rect(),
		aVerticalLine = new Rect();

	Paint
		aPaintVer = new Paint(),
		aPaintHor = new Paint();

	Shader
		aShaderHor,
		aShaderVer;

	float[] aGradientFlow = {0.0f, 1.0f};
	int[] aGradientColors;

	boolean aColorSet = false;

	public ColoredCornerView (Context _Context)
	{
		this(_Context, null);
	}

	public ColoredCornerView (Context _Context, AttributeSet _AttributeSet)
	{
		this(_Context, _AttributeSet, 0);
	}

	public ColoredCornerView (Context _Context, AttributeSet _AttributeSet, int _DefaultStyle)
	{
		super(_Context, _AttributeSet, _DefaultStyle);

		// 7 dp becomes 14 px at density 2.0.
		aColorMarkerWidth = MetricUtil.dpToPx(LINE_WIDTH, getContext());

		// initialize gradient colors
		int tGradientColor = ResourcesCompat.getColor(getResources(), R.color.transparent, null);

		aGradientColors = new int[]{tGradientColor, tGradientColor};
	}

	/**
	 * Flags the change and requests a redraw; the shaders are rebuilt on the next dispatchDraw.
	 */
	public void setGenreColorIndicator (int _GradientColor)
	{
		aGradientColors[0] = _GradientColor;

		aColorSet = true;
		invalidate();
	}

	@Override
	protected void onLayout (boolean _Changed, int _Left, int _Top, int _Right, int _Bottom)
	{
		super.onLayout(_Changed, _Left, _Top, _Right, _Bottom);

		if (getHeight() != aHeight) aColorSet = true;
		aHeight = getHeight();
	}

	@Override
	protected void dispatchDraw (Canvas _Canvas)
	{
		// Children first, so the corner lines are drawn over them.
		super.dispatchDraw(_Canvas);

		// only create new shader if new background-color or new height
		if (aColorSet) createShader();

		// draw horizontal line
		aHorizontalLine.set(aTileBorder, aTileBorder, aHeight - aTileBorder, aTileBorder + aColorMarkerWidth);

		// With height 100, border 0 and a 14 px marker, the top clip is (0,0,100,14) and the left
		// one is (0,0,14,100).
		_Canvas.save();
		_Canvas.clipRect(aHorizontalLine);
		_Canvas.drawPaint(aPaintHor);
		_Canvas.restore();

		// draw vertical line
		aVerticalLine.set(aTileBorder, aTileBorder, aTileBorder + aColorMarkerWidth, aHeight - aTileBorder);

		_Canvas.save();
		_Canvas.clipRect(aVerticalLine);
		_Canvas.drawPaint(aPaintVer);
		_Canvas.restore();
	}

	private void createShader ()
	{
		aShaderHor = new LinearGradient(0, 0, aHeight - aTileBorder, 0, aGradientColors, aGradientFlow, Shader.TileMode.CLAMP);
		aShaderVer = new LinearGradient(0, 0, 0, aHeight - aTileBorder, aGradientColors, aGradientFlow, Shader.TileMode.CLAMP);

		aPaintHor.setShader(aShaderHor);
		aPaintVer.setShader(aShaderVer);

		// Reset so the gradients are allocated once per color or height change, not on every frame.
		aColorSet = false;
	}
}
