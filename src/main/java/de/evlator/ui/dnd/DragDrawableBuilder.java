package de.evlator.ui.dnd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import de.evlator.teleepg.base.R;

/**
 * Default drag drawable builder based on source view.
 * 
 */
public class DragDrawableBuilder {

	DragDrawableBuilder() {
	}

	/**
	 * Default builder based on source view.
	 * 
	 * @param pView Source view.
	 * 
	 * @return The new drawable.
	 */
	public static Drawable build(View pView) {
		// calc shadow
		int vShadow = Math.round(Math.min(pView.getWidth(), pView.getHeight()) / 5f);

		// and offset
		int vOffset = vShadow / 2;

		// prepare bitmap with empty space for shadow
		Bitmap bitmap = Bitmap.createBitmap(pView.getWidth() + vShadow + vOffset, pView.getHeight() + vShadow + vOffset, Bitmap.Config.ARGB_8888);

		// use bitmap as canvas
		Canvas canvas = new Canvas(bitmap);

		// paint will draw the shadow
		Paint p = new Paint();
		// The shadow is a fifth of the smaller side and the offset is half of that. For example, a
		// 100x60 view gives shadow 12, offset 6 and a 118x78 bitmap.
		p.setShadowLayer(vShadow, 0, 0, 0x7f000000);

		// paint a black rectangular border with shadow
		p.setColor(Color.BLACK);
		// The rect is inset by the shadow on each side so its blur stays inside the bitmap.
		canvas.drawRect(vShadow, vShadow, bitmap.getWidth() - vShadow, bitmap.getHeight() - vShadow, p);

		// translate canvas by offset
		canvas.translate(vOffset, vOffset);

		// draw the view at the offset position
		pView.draw(canvas);

		// The empty disabled set matches any state, so it must stay after the enabled entry. Its
		// red tint covers exactly the area where the view was drawn.
		StateListDrawable vState = new StateListDrawable();

		// set empty drawable for enabled state
		vState.addState(DragAdapter.ENABLED_STATE_SET, pView.getResources().getDrawable(R.drawable.empty));

		// set red overlay for disabled state
		vState.addState(DragAdapter.DISABLED_STATE_SET, new InsetDrawable(new ColorDrawable(0x2fff0000), vOffset, vOffset, vShadow, vShadow));

		// return the Layered drawable
		return new LayerDrawable(new Drawable[] { new BitmapDrawable(pView.getResources(), bitmap), vState });

	}

}
