/*
 * Description text that collapses to five lines with a fade from text color to transparent once it
 * has more than eight lines, and then shows a sibling show-more button. onMeasure picks collapsed
 * or full state, onDraw builds the fade shader for the current height, and toggleFadeOut or
 * setFadeOutState switch fading off or on.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.klack.app.Application;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class OutfadingTextView extends TextView {

  float[] aFadeFlow = new float[]{0.0f, 1.0f};
  /**
   * Text color at construction fading to transparent; a text color set later is not picked up.
   */
  int[] aFadeColors;
  boolean aFadeOut = true;
  /**
   * Height the shader was built for; -1 forces a new shader at the next draw.
   */
  int aMeasureHeight;

  public OutfadingTextView(Context aContext, AttributeSet aAttribs, int aDefStyle) {
    super(aContext, aAttribs, aDefStyle);
    aFadeColors = new int[2];
    int theTransColor = getContext().getResources().getColor(R.color.transparent);
    int theT = getCurrentTextColor();
    aFadeColors[0] = theT;
    aFadeColors[1] = theTransColor;
  }

  public OutfadingTextView(Context aContext, AttributeSet aAttribs) {
    this(aContext, aAttribs, 0);
  }

  public OutfadingTextView(Context aContext) {
    this(aContext, null);
  }

  @Override
  protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
    super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

    // With fading on, more than eight lines collapse to five and show the button, anything shorter
    // expands and hides it. With fading off, lines and button are left as they are.
    if ((getLineCount() > 8) && (aFadeOut == true)) {
      internFadeOut(true);
    }
    else if (aFadeOut == true) {
      internFadeOut(false);
    }
  }

  @Override
  protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
    super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);
  }

  @Override
  protected void onDraw(Canvas aCanvas) {

    if ((aFadeOut == true) && (getLineCount() > 8)) {

      // The shader is rebuilt only when the height changed; e.g. at 200 px, text at y 100 is
      // blended halfway to transparent.
      if (aMeasureHeight != getHeight()) {
        aMeasureHeight = getHeight();
        // The gradient spans the full view height, with color stops at positions 0 and 1 from
        // aFadeFlow.
        Shader shader = new LinearGradient(0, 0, 0, aMeasureHeight, aFadeColors, aFadeFlow, Shader.TileMode.CLAMP);
        this.getPaint().setShader(shader);
      }
    }
    super.onDraw(aCanvas);
  }

  public synchronized void toggleFadeOut() {
    aFadeOut = (aFadeOut == true) ? false : true;

    // Enabling resets the cached height so onDraw rebuilds the shader; disabling drops it and
    // lifts the line limit to 100.
    if (aFadeOut) {
      aMeasureHeight = -1;
    }
    else {
      this.getPaint().setShader(null);
      this.setMaxLines(100);
    }
    invalidate();
    requestLayout();
  }

  private void internFadeOut(boolean aFadeOutNow) {
    View theButton = null;

    // The button id differs between tablet and phone layouts.
    if (Application.isTabletApp(getContext())) {
      theButton = ViewUtil.findSiblingViewById(this, R.id.broadcast_details_description_toggle_show_more);
    }
    else {
      theButton = ViewUtil.findSiblingViewById(this, R.id.pageitem_infotext_description_toggle_show_more);
    }

    if (aFadeOutNow) {
      setMaxLines(5);

      if (theButton != null) {
        theButton.setVisibility(View.VISIBLE);
      }
    }
    else {
      this.getPaint().setShader(null);
      this.setMaxLines(100);
      aMeasureHeight = -1;

      if (theButton != null) {
        theButton.setVisibility(View.GONE);
      }
    }
  }

  public void setFadeOutState(boolean aFadeOutState) {
    // Same as toggleFadeOut, but a call with the current state does nothing.
    if (aFadeOut == aFadeOutState) {
      return;
    }
    aFadeOut = aFadeOutState;

    if (aFadeOut) {
      aMeasureHeight = -1;
    }
    else {
      this.getPaint().setShader(null);
      this.setMaxLines(100);
    }
    invalidate();
    requestLayout();
  }

  public boolean getFadeOutState() {
    return aFadeOut;
  }
}
