/*
 * Keeps the view's background wrapped in a BackgroundDrawable that carries the view's gravity.
 * Both background setters pass their drawable through wrap, which first shrinks a BitmapDrawable
 * larger than 2048 px on either side. setGravity pushes later gravity changes into the current
 * wrapper, and the constructor reads android:gravity from XML and then resyncs any wrapper made
 * during the superclass constructor.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

public final class FitBackgroundView extends android.view.View {
  
  /**
   * Index of android:gravity inside ATTRIBUTES, which holds only that one attribute.
   */
  private static final int ATTRIBUTE_GRAVITY = 0;
  private static final int[] ATTRIBUTES = new int[] { android.R.attr.gravity };
  
  private int gravity = Gravity.CENTER;

  public FitBackgroundView(Context context) {
    this(context, null);
  }

  public FitBackgroundView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FitBackgroundView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray ta = context.obtainStyledAttributes(attrs, ATTRIBUTES);
    // The superclass constructor may already have wrapped an XML background before the field
    // initializer ran. setGravity then updates that wrapper, and the wrapper is synced below.
    setGravity(ta.getInt(ATTRIBUTE_GRAVITY, gravity));
    ta.recycle();
    // With no XML gravity, setGravity(CENTER) changes nothing because the field already holds
    // CENTER. A wrapper made during super() was built while the field still had Java's default 0,
    // so only this step gives it CENTER.
    final Drawable background = getBackground();
    if (background instanceof BackgroundDrawable)
      ((BackgroundDrawable) background).setGravity(gravity);
  }

  /**
   * An existing BackgroundDrawable is returned as is, so setting the view's own background again
   * does not nest wrappers; null is wrapped like any other value.
   */
  private Drawable wrap(final Drawable d) {
    Drawable r = d;
    // falls es ein BitmapDrawable ist...
    if (r instanceof BitmapDrawable) {
      // hartes limit für emulator und zu wenig speicher
      final int LIMIT = 2048;
      // bild zu grosz?
      if (r.getIntrinsicWidth() > LIMIT || r.getIntrinsicHeight() > LIMIT) {
        // bild auf das limit herunterskalieren
        final Bitmap b = ((BitmapDrawable) r).getBitmap();
        // Both intrinsic sides are multiplied by this factor, and each rounded result is clamped
        // to LIMIT, so the new bitmap never exceeds 2048 px on a side.
        final float s = GraphicUtils.measureScale(LIMIT, LIMIT, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        // skaliertes bild
        final Bitmap x = Bitmap.createScaledBitmap(b, Math.min(LIMIT, Math.round(r.getIntrinsicWidth() * s)), Math.min(LIMIT, Math.round(r.getIntrinsicHeight() * s)), true);
        r = new BitmapDrawable(getResources(), x);
      }
    }
    // baut einen neuen drawable ?
    return (r instanceof BackgroundDrawable) ? r : new BackgroundDrawable(r, gravity);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void setBackground(final Drawable background) {
    super.setBackground(wrap(background));
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public void setBackgroundDrawable(final Drawable d) {
    super.setBackgroundDrawable(wrap(d));
  }

  public int getGravity()
  {
    return this.gravity;
  }
  
  public void setGravity(final int gravity)
  {
    if (this.gravity != gravity)
    {
      this.gravity = gravity;
      final Drawable background = getBackground();
      if (background instanceof BackgroundDrawable)
        ((BackgroundDrawable)background).setGravity(gravity);
    }
  }
}
