package de.evlator.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewParent;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

/**
 * This is a text view which can be collapsed to a maximum number of text
 * lines. When collapsed, it will display the configured trimm text.
 */
public class DetailTextViewNG extends AppCompatTextView implements GlobalTextScaleService.IGlobalTextScaleObserver {

  /**
   * Where visibility should be relayed to. -1 for no relay.
   */
  private int aRelayVisibilityTarget = -1;
  /**
   * Current collapsed state.
   */
  private boolean aCollapsed;
  /**
   * Maximum lines for collapsed state.
   */
  private int aTrimMaxLines = 5;
  /**
   * The text to show on trimmed detail text.
   */
  private String aTrimText;
  /**
   * Color state list for trim text. If not correctly given, use default text color.
   */
  private ColorStateList aTrimTextColor;
  /**
   * Background/fade color for trimm text.
   */
  private int aTrimTextBackgroundColor;
  /**
   * The text to show on non trimmed detail text.
   */
  private String aNoTrimText;
  /**
   * Color state list for non trim text. If not correctly given, use default text color.
   */
  private ColorStateList aNoTrimTextColor;
  /**
   * Background/fade color for non trim text.
   */
  private int aNoTrimTextBackgroundColor;
  /**
   * When this flag is set, the bottom padding of the text view is used to
   * reserve the space for the "more text" marker.
   * Otherwise we enforce the height of this TextView by measuring. In this case
   * the height should be set to WRAP_CONTENT, to be able to measure the correct
   * height for the current text.
   */
  private boolean aUsePaddingForNoTrimText;
  /**
   * Value of the alignTrimOnText attribute.
   */
  private boolean aAlignTrimOnText;
  /**
   * Standard padding bottom.
   */
  private int aSuperPadding = getPaddingBottom();
  /**
   * Custom typeface to be used for trim text.
   */
  private Typeface aTrimTextTypeface;
  /**
   * Custom typeface to be used for no trim text.
   */
  private Typeface aNoTrimTextTypeface;
  /**
   * If some background color is set for trimm text, the text is
   * drawn over the background color shader, which has a transparent
   * color to apply on second one.
   */
  private Shader aTrimTextFadeShader;
  /**
   * The background color the cached fade shader was built with.
   */
  private int aTrimTextFadeShaderColor;
  /**
   * Holds the gradient background for trim text.
   */
  private Drawable aVerticalShaderDrawable;
  /**
   * The strength in pixels to create above shader. Value for fading
   * text in or out.
   */
  private int aTrimTextFadeStrength;
  /**
   * Whether text scale service shall be used to apply to this
   * text view or not. Default is off.
   */
  private boolean aGlobalTextScaleAware;
  /**
   * Global non auto fit text view scale value.
   */
  private float aGlobalTextScale;
  /**
   * This is the unscaled text size in device pixels. This will
   * be needed to change the text scale on runtime.
   */
  private float aTextSizeCached;


  /**
   * Default constructor.
   *
   * @param pContext The context.
   */
  public DetailTextViewNG(Context pContext) {
    this(pContext, null);
  }

  /**
   * Default constructor.
   *
   * @param pContext The context.
   * @param pAttrs   The attribute set.
   */
  public DetailTextViewNG(Context pContext, AttributeSet pAttrs) {
    this(pContext, pAttrs, android.R.attr.textViewStyle);
  }

  /**
   * Default constructor.
   *
   * @param pContext      The context.
   * @param pAttrs        The attribute set.
   * @param pDefStyleAttr The style to apply on.
   */
  public DetailTextViewNG(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
    super(pContext, pAttrs, pDefStyleAttr);

    // Load if any text for collapsed state and supposedly non collapsed state.
    TypedArray vA = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.DetailTextView, pDefStyleAttr, 0);
    String vNoTrimStyle = null;
    boolean vHasNoTrimTypeface = false;
    int vNoTrimTextStyle = 0;
    String vTrimStyle = null;
    boolean vHasTrimTypeface = false;
    int vTrimTextStyle = 0;
    String vStyle = null;
    int vTextStyle = 0;

    // Parse attributes by ourself.
    for (int a = 0, count = vA.getIndexCount(); a < count; a++) {
      int vAttr = vA.getIndex(a);

      // Text style (main font).
      if (vAttr == R.styleable.DetailTextView_android_textStyle) {
        vTextStyle = vA.getInt(vAttr, 0);

        // Custom font name set in theme (main font).
      } else if (vAttr == R.styleable.DetailTextView_customFont) {
        vStyle = vA.getString(vAttr);

        // Defines if this text view shall follow the global scale setting or not.
      } else if (vAttr == R.styleable.DetailTextView_globalTextScaleAware) {
        aGlobalTextScaleAware = vA.getBoolean(vAttr, false);

        // Relay visibility to specific view.
      } else if (vAttr == R.styleable.DetailTextView_relayVisibilityTo) {
        aRelayVisibilityTarget = vA.getResourceId(vAttr, -1);

        // Text style (trim text).
      } else if (vAttr == R.styleable.DetailTextView_trimTextStyle) {
        vTrimTextStyle = vA.getInt(vAttr, 0);
        vHasTrimTypeface = true;

        // Custom font name set in theme (trim text).
      } else if (vAttr == R.styleable.DetailTextView_trimCustomFont) {
        vTrimStyle = vA.getString(vAttr);
        vHasTrimTypeface = true;

        // Trim text itself.
      } else if (vAttr == R.styleable.DetailTextView_trimText) {
        aTrimText = vA.getString(vAttr);
        // An empty trim text becomes null, so onDraw never draws an indicator for it. A missing
        // value stays null.
        aTrimText = aTrimText == null || aTrimText.length() != 0 ? aTrimText : null;

        // Trim text color.
      } else if (vAttr == R.styleable.DetailTextView_trimTextColor) {
        aTrimTextColor = vA.getColorStateList(vAttr);

        // Trim text background color.
      } else if (vAttr == R.styleable.DetailTextView_trimTextBackgroundColor) {
        aTrimTextBackgroundColor = vA.getColor(vAttr, 0);

        // Fully transparent color means no background.
        if ((aTrimTextBackgroundColor & 0xff000000) == 0) {
          aTrimTextBackgroundColor = 0;
        }

        // Text style (no trim text).
      } else if (vAttr == R.styleable.DetailTextView_noTrimTextStyle) {
        vNoTrimTextStyle = vA.getInt(vAttr, 0);
        vHasNoTrimTypeface = true;

        // Custom font name set in theme (non trim text).
      } else if (vAttr == R.styleable.DetailTextView_noTrimCustomFont) {
        vNoTrimStyle = vA.getString(vAttr);
        vHasNoTrimTypeface = true;

        // No trim text itself.
      } else if (vAttr == R.styleable.DetailTextView_noTrimText) {
        aNoTrimText = vA.getString(vAttr);
        aNoTrimText = aNoTrimText == null || aNoTrimText.length() != 0 ? aNoTrimText : null;

        // No trim text color.
      } else if (vAttr == R.styleable.DetailTextView_noTrimTextColor) {
        aNoTrimTextColor = vA.getColorStateList(vAttr);

        // No trim text background color.
      } else if (vAttr == R.styleable.DetailTextView_noTrimTextBackgroundColor) {
        aNoTrimTextBackgroundColor = vA.getColor(vAttr, 0);

        // Fully transparent color means no background.
        if ((aNoTrimTextBackgroundColor & 0xff000000) == 0) {
          aNoTrimTextBackgroundColor = 0;
        }

        // Maximum lines setting for trim text.
      } else if (vAttr == R.styleable.DetailTextView_trimTextMaxLines) {
        // Clamped to at least 1, because addTrimIndicator uses aTrimMaxLines - 1 as a line index
        // and onMeasure subtracts one line. Without the attribute the field default of 5 stays.
        aTrimMaxLines = Math.max(1, vA.getInteger(vAttr, 1));

        // Whether the bottom padding shall be used to show >not trimmed< text.
      } else if (vAttr == R.styleable.DetailTextView_usePaddingForNoTrimText) {
        aUsePaddingForNoTrimText = vA.getBoolean(vAttr, false);

        // Whether to align on text or to the right.
      } else if (vAttr == R.styleable.DetailTextView_alignTrimOnText) {
        aAlignTrimOnText = vA.getBoolean(vAttr, true);
      }
    }
    // The array is recycled before ViewUtil.parseAttributes reads the attributes a second time.
    vA.recycle();

    // Apply main text font, if any.
    if (vStyle != null && vStyle.length() > 0) {
      Typeface vTypeface = TypefaceCache.getAssetTypeface(pContext, vStyle, vTextStyle);

      if (vTypeface != null) {
        setTypeface(vTypeface);
      }
    }
    // The trim and no trim typefaces are resolved only after the main typeface is set, so their
    // fallback to getTypeface() inherits the custom main font.
    if (vHasTrimTypeface) {
      if (vTrimStyle != null && vTrimStyle.length() > 0) {
        aTrimTextTypeface = TypefaceCache.getAssetTypeface(pContext, vTrimStyle, vTrimTextStyle);
      } else {
        aTrimTextTypeface = TypefaceCache.getAssetTypeface(pContext, getTypeface(), vTrimTextStyle);
      }
      aTrimTextTypeface = aTrimTextTypeface == null ? getTypeface() : aTrimTextTypeface;
    } else {
      aTrimTextTypeface = getTypeface();
    }
    if (vHasNoTrimTypeface) {
      if (vNoTrimStyle != null && vNoTrimStyle.length() > 0) {
        aNoTrimTextTypeface = TypefaceCache.getAssetTypeface(pContext, vNoTrimStyle, vNoTrimTextStyle);
      } else {
        aNoTrimTextTypeface = TypefaceCache.getAssetTypeface(pContext, getTypeface(), vNoTrimTextStyle);
      }
      aNoTrimTextTypeface = aNoTrimTextTypeface == null ? getTypeface() : aNoTrimTextTypeface;
    } else {
      aNoTrimTextTypeface = getTypeface();
    }

    // Apply more attributes.
    ViewUtil.parseAttributes(this, pAttrs, pDefStyleAttr);

    // Build up text scale initial behaviour.
    if (aGlobalTextScaleAware) {
      // The unscaled size must be cached before updateGlobalScaledTextSize, which overwrites the
      // text size with the scaled value.
      aTextSizeCached = getTextSize();
      aGlobalTextScale = GlobalTextScaleService.getTextScale(pContext);
      updateGlobalScaledTextSize();

    } else {
      // The fade is 20dp, e.g. 40px at density 2. In scale aware mode updateGlobalScaledTextSize
      // computes it instead, multiplied by the text scale.
      aTrimTextFadeStrength = (int) (20 * getResources().getDisplayMetrics().density);
    }
    // Build up default vertical overlay in case of trimmed text.
    if (aTrimTextBackgroundColor != 0) {
      // The gradient runs top to bottom from the background color with its alpha cleared to the
      // opaque color. It exists only when a non transparent trim background was given.
      aVerticalShaderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
              new int[]{aTrimTextBackgroundColor & 0x00ffffff, aTrimTextBackgroundColor});
    }
  }

  public boolean isGlobalTextScaleAware() {
    return aGlobalTextScaleAware;
  }

  /**
   * Sets whether this text view should apply the global text scale to its
   * text size settings or not.
   *
   * @param pTextScaleAware The scale aware flag.
   */
  public void setGlobalTextScaleAware(boolean pTextScaleAware) {

    if (this.aGlobalTextScaleAware != pTextScaleAware) {
      this.aGlobalTextScaleAware = pTextScaleAware;
      if (pTextScaleAware) {
        // The current size becomes the unscaled base. If not attached, registration and reading
        // the scale wait for onAttachedToWindow.
        aTextSizeCached = getTextSize();
        if (ViewCompat.isAttachedToWindow(this)) {
          GlobalTextScaleService.registerObserver(this);
          aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
          updateGlobalScaledTextSize();
        }
      } else {
        // A scale of 1 makes updateGlobalScaledTextSize restore the cached unscaled size and the
        // plain 20dp fade.
        aGlobalTextScale = 1f;
        if (ViewCompat.isAttachedToWindow(this)) {
          // The observer is registered only while attached, so it is unregistered only then.
          GlobalTextScaleService.unregisterObserver(this);
        }
        updateGlobalScaledTextSize();
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Scale changes made while detached are not observed, so the scale is read again on every
    // attach.
    if (aGlobalTextScaleAware) {
      GlobalTextScaleService.registerObserver(this);
      aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
      updateGlobalScaledTextSize();
    }
    // The parent chain exists only once attached, so the relay is repeated here.
    relayVisibility();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (aGlobalTextScaleAware) {
      GlobalTextScaleService.unregisterObserver(this);
    }
    // Dropping the shader makes addTrimIndicator rebuild it on the next draw.
    aTrimTextFadeShader = null;
  }

  @Override
  public void onGlobalTextScaleChanged(float pTextScale) {
    this.aGlobalTextScale = pTextScale;

    if (aGlobalTextScaleAware) {
      updateGlobalScaledTextSize();
    }
  }

  @Override
  public void setTextSize(int pUnit, float pSize) {

    // The size is converted to pixels and cached unscaled, then scaled. Example: 16sp at scaled
    // density 2 is cached as 32px and set as 40px with scale 1.25.
    if (aGlobalTextScaleAware) {
      Context vContext = getContext();
      Resources vResources = vContext == null ? Resources.getSystem() : vContext.getResources();

      // Calculate text size in pixels according the given unit. However,
      // also store the value into cache.
      aTextSizeCached = TypedValue.applyDimension(pUnit, pSize, vResources.getDisplayMetrics());
      pSize = aGlobalTextScale * aTextSizeCached;
      pUnit = TypedValue.COMPLEX_UNIT_PX;
    }
    super.setTextSize(pUnit, pSize);
  }

  /**
   * Updates font size on global text scale value respecting stored possibly
   * obsolete font size.
   */
  private void updateGlobalScaledTextSize() {
    // The fade shader is dropped only when the fade width changes. Example: scale 1.5 at density 2
    // gives 60px.
    int vFade = aTrimTextFadeStrength;

    aTrimTextFadeStrength = (int) (aGlobalTextScale * 20 * getResources().getDisplayMetrics().density);
    if (vFade != aTrimTextFadeStrength) {
      aTrimTextFadeShader = null;
    }
    // This calls super directly so the scaled size does not overwrite aTextSizeCached through the
    // override.
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aGlobalTextScale * aTextSizeCached);
  }

  @Override
  public void setVisibility(int pVisibility) {
    super.setVisibility(pVisibility);
    relayVisibility();
  }

  /**
   * Walks up the ancestors and searches each one's subtree for the target id. The nearest ancestor
   * holding a match wins.
   */
  private void relayVisibility() {
    if (aRelayVisibilityTarget == -1) {
      return;
    }
    ViewParent vParent = getParent();

    while (vParent != null) {

      // The topmost parent need not be a View, so non View parents are skipped and the walk goes
      // on.
      if (vParent instanceof android.view.View) {
        android.view.View vView = ((android.view.View) vParent).findViewById(aRelayVisibilityTarget);

        if (vView != null) {
          vView.setVisibility(getVisibility());
          break;
        }
      }
      vParent = vParent.getParent();
    }
  }

  public boolean isCollapsed() {
    return aCollapsed;
  }

  public void setCollapsed(boolean pCollapsed) {

    if (aCollapsed != pCollapsed) {
      aCollapsed = pCollapsed;
      // Integer.MAX_VALUE lifts the line limit when expanded.
      setMaxLines(pCollapsed ? aTrimMaxLines : Integer.MAX_VALUE);
      requestLayout();
      invalidate();
    }
  }

  @Override
  protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
    // Enforce the height by measuring, to reserve space for the non trimmed notation.
    if (!aUsePaddingForNoTrimText) {
      Layout vLayout = getLayout();

      if (vLayout != null) {
        int vLineCount = vLayout.getLineCount();

        // With no more lines than the trim maximum no indicator is shown, so the standard measure
        // applies.
        if (vLineCount > aTrimMaxLines) {
          vLineCount = aCollapsed ? aTrimMaxLines : vLineCount;
          vLineCount -= 1;

          int vBottom = vLayout.getLineBottom(vLineCount);
          // Add another line height for the non trimmed notation.
          int vHeight = !aCollapsed ? vBottom + getLineHeight() : vBottom;

          pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.EXACTLY);
          setMeasuredDimension(MeasureSpec.getSize(pWidthMeasureSpec), vHeight);
        } else {
          super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        }
      } else {
        // No layout available yet. Do standard measure.
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
      }
      // Instead we need to enforce empty space below (padding, background) the text, if needed.
    } else {
      // super.setPadding is used so aSuperPadding keeps the base value. The padding change asks
      // for another layout pass with the new padding.
      super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);

      if (aUsePaddingForNoTrimText && aNoTrimText != null) {

        // Collapsed, the extra line is dropped. Expanded with overflow, one line height is added
        // once to the base padding.
        if (aCollapsed) {

          if (getPaddingBottom() > aSuperPadding) {
            super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding);
          }
        } else if (getLineCount() > aTrimMaxLines && getPaddingBottom() == aSuperPadding) {
          super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding + getLineHeight());
        }
      } else if (aSuperPadding != getPaddingBottom()) {
        // Without a no trim text the base bottom padding is restored.
        super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding);
      }
    }
  }

  @Override
  protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
    super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);

    if (pChanged) {
      setVerticalShader(pBottom - pTop);
    }
  }

  /**
   * Sets bounds to draw linear gradient background for trimm text.
   *
   * @param pHeight The height of the text view.
   */
  public void setVerticalShader(int pHeight) {

    if (aVerticalShaderDrawable != null) {

      if (pHeight != 0 && aCollapsed) {
        // The gradient covers the lower 5/6 of the view. Example: height 125 gives 20 * 5 = 100,
        // bounds from 25 to 125.
        int vNew = (pHeight / 6) * 5;

        aVerticalShaderDrawable.setBounds(0, pHeight - vNew, getWidth(), pHeight);
      } else {
        // Empty bounds tell onDraw to skip the gradient when expanded or at zero height.
        aVerticalShaderDrawable.getBounds().setEmpty();
      }
    }
  }

  public int getTrimMaxLines() {
    return aTrimMaxLines;
  }

  public void setTrimMaxLines(int pTrimMaxLines) {
    // Same lower bound of 1 as the trimTextMaxLines attribute.
    pTrimMaxLines = pTrimMaxLines < 1 ? 1 : pTrimMaxLines;

    if (aTrimMaxLines != pTrimMaxLines) {
      aTrimMaxLines = pTrimMaxLines;

      // While expanded the limit stays unlimited. The new value is applied on the next
      // setCollapsed(true).
      if (aCollapsed) {
        setMaxLines(pTrimMaxLines);
        requestLayout();
        invalidate();
      }
    }
  }

  @Override
  protected void onDraw(Canvas pCanvas) {
    super.onDraw(pCanvas);
    Layout vLayout = getLayout();
    boolean vDrawText = true;

    if (vLayout != null) {
      // An indicator is needed only when the text has more lines than the trim maximum.
      vDrawText = vLayout.getLineCount() > aTrimMaxLines;
    }

    if (vDrawText) {
      if (aCollapsed) {

        // The gradient is drawn after the text and before the indicator, so it fades the text and
        // the indicator sits on top.
        if (aVerticalShaderDrawable != null && !aVerticalShaderDrawable.getBounds().isEmpty()) {
          aVerticalShaderDrawable.draw(pCanvas);
        }
        if (aTrimText != null) {
          addTrimIndicator(pCanvas, true);
        }
      } else if (aNoTrimText != null) {
        addTrimIndicator(pCanvas, false);
      }
    }
  }

  /**
   * Writes the trim indicator to the view. This can be the trim or no trim text.
   *
   * @param pCanvas Canvas to draw text on.
   * @param pTrim   Whether trim or no trim text is to be drawn.
   */
  private void addTrimIndicator(@NonNull Canvas pCanvas, boolean pTrim) {
    Layout vLayout = getLayout();

    if (vLayout != null && vLayout.getLineCount() >= 1) {
      int vLine = vLayout.getLineCount() - 1;

      if (pTrim) {
        vLine = vLine >= aTrimMaxLines ? aTrimMaxLines - 1 : vLine;

        // If the whole text ends within the last visible line, do not draw indicator.
        if (vLayout.getText().length() <= vLayout.getLineEnd(vLine)) {
          return;
        }
      }

      // Cancel adding text, if line count is too low.
      if (!pTrim && vLine < aTrimMaxLines) {
        return;
      }
      String vText = pTrim ? aTrimText : aNoTrimText;
      int vColor = pTrim ? aTrimTextBackgroundColor : aNoTrimTextBackgroundColor;
      ColorStateList vColorList = pTrim ? aTrimTextColor : aNoTrimTextColor;
      Typeface vTypeface = pTrim ? aTrimTextTypeface : aNoTrimTextTypeface;
      TextPaint vPaint = vLayout.getPaint();
      float vTextWidth = vPaint.measureText(vText);
      // Trim text follows the end of the last visible line, capped at the right padding edge. No
      // trim text is right aligned. Example: line right 200, padding 10, text 50, width 300 gives
      // offset 260 and x 210.
      float vOffset = pTrim ? Math.min(vLayout.getLineRight(vLine) + getPaddingLeft() + vTextWidth, getWidth() - getPaddingRight())
              : (getWidth() - getPaddingRight());
      float vHorizontalX = Math.max(getPaddingLeft(), vOffset - vTextWidth);
      // The background starts at the top of the trim line, or below the last line for the no trim
      // text.
      float vHorizontalY = getTotalPaddingTop() + (pTrim ? vLayout.getLineTop(vLine) : (!aUsePaddingForNoTrimText ? vLayout.getLineBottom(vLine) : vLayout.getLineTop(vLine) + getLineHeight()));
      // The no trim text is drawn one line height below the last baseline.
      float vVerticalY = getTotalPaddingTop() + vLayout.getLineBaseline(vLine) + (!pTrim ? getLineHeight() : 0);

      // Draw the background behind the indicator text, if any color is set.
      if (vColor != 0) {

        if (aTrimTextFadeStrength > 0) {

          if (aTrimTextFadeShader == null || aTrimTextFadeShaderColor != vColor) {
            // The shader goes from transparent to opaque over the fade width. CLAMP keeps
            // everything right of it opaque. It is cached until detach, a fade width change or a
            // color change.
            aTrimTextFadeShaderColor = vColor;
            aTrimTextFadeShader = new LinearGradient(0, 0, aTrimTextFadeStrength, 0,
                    vColor & 0x00ffffff, vColor, Shader.TileMode.CLAMP);
          }
          // The paint belongs to the layout and also draws the main text, so its shader, color and
          // typeface are restored afterwards.
          Shader vShader = vPaint.getShader();

          vPaint.setShader(aTrimTextFadeShader);
          pCanvas.save();
          pCanvas.clipRect(vHorizontalX - aTrimTextFadeStrength, vHorizontalY, getWidth(), getHeight());
          // The translate moves the gradient start to fade width pixels left of the indicator
          // text.
          pCanvas.translate(vHorizontalX - aTrimTextFadeStrength, 0);
          pCanvas.drawPaint(vPaint);
          pCanvas.restore();
          vPaint.setShader(vShader);
        } else {
          pCanvas.save();
          pCanvas.clipRect(vHorizontalX, vHorizontalY, getWidth(), getHeight());
          pCanvas.drawColor(vColor);
          pCanvas.restore();
        }
      }
      // Draw text itself.
      int vTextColor = vPaint.getColor();
      Typeface vTypefaceBackup = vPaint.getTypeface();

      // Apply indicator text color, if any.
      if (vColorList != null) {
        // The color follows the current drawable state, e.g. pressed.
        vPaint.setColor(vColorList.getColorForState(getDrawableState(), vColorList.getDefaultColor()));
      }
      // Apply custom indicator typeface, if it exists.
      if (vTypeface != null) {
        vPaint.setTypeface(vTypeface);
      }
      pCanvas.drawText(vText, vHorizontalX, vVerticalY, vPaint);
      vPaint.setColor(vTextColor);
      vPaint.setTypeface(vTypefaceBackup);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // The indicator color depends on drawable state, so any state change forces a redraw.
    ViewCompat.postInvalidateOnAnimation(this);
  }

  @Override
  public void setPaddingRelative(int start, int top, int end, int bottom) {
    // This records the base bottom padding from outside callers. Internal changes use
    // super.setPadding to keep it.
    aSuperPadding = bottom;
    super.setPaddingRelative(start, top, end, bottom);
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    aSuperPadding = bottom;
    super.setPadding(left, top, right, bottom);
  }


  /**
   * Scroll requests are ignored, so the text stays pinned at its first line and the indicator
   * positions from layout coordinates match the screen.
   */
  @Override
  public void scrollTo(int pX, int pY) {
    // Do nothing.
  }
}
