/*
 * Draws one replaceable drawable on this view's canvas; setDrawable moves the drawable callback
 * from the old drawable to the new one, and verifyDrawable accepts the current one, so its
 * invalidations trigger redraws.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class DrawableView extends ViewGroup {

  private Drawable aDrawable;


  public DrawableView(Context context) {

    super(context);
    // Clears the will-not-draw flag so onDraw runs.
    setWillNotDraw(false);
  }

  @Override
  protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {

  }

  public void setDrawable(Drawable pDrawable) {
    if (aDrawable != pDrawable) {

      if (aDrawable != null) {
        // Stops the replaced drawable from invalidating this view.
        aDrawable.setCallback(null);
      }

      aDrawable = pDrawable;

      if (aDrawable != null) {
        aDrawable.setCallback(this);
      }

      invalidate();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable drawable) {
    boolean vResult = super.verifyDrawable(drawable);

    if (!vResult) {
      vResult = drawable == aDrawable;
    }

    return vResult;
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (aDrawable != null) {
      // No bounds are set here, so the drawable draws within whatever bounds its caller gave it.
      aDrawable.draw(canvas);
    }
  }
}
