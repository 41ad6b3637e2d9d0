/*
 * Places children left to right in rows, starting a new row when the next child plus its margins
 * and the horizontal spacing would pass the available width. onMeasure measures the children, runs
 * the row breaking to get the content size and caches it. onLayout needs that cached size and the
 * children's measured sizes: it positions the content block in the padded area by gravity, repeats
 * the same row breaking and aligns each row by the horizontal gravity. A positive column count
 * instead gives each non-GONE child one exact width, and first-element-only mode treats every
 * child as the size of the first.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;

import de.evlator.ui.util.AttributeSetHelper;

public class FlowLayout extends ViewGroup {
	
	/**
	 * Bit in a measured width or height indicating that the content
	 * did not fit into the available space.
	 */
	public static final int MEASURED_STATE_TOO_SMALL = 0x01000000;

	/**
	 * Bit shift of {@link #MEASURED_STATE_TOO_SMALL} to the left of the
	 * {@link #getMeasuredHeightAndState() measured height}
	 */
	public static final int MEASURED_HEIGHT_STATE_SHIFT = 0x00000010;

	/**
	 * Masks for bits in {@link #getMeasuredWidthAndState() measuredWidth}
	 * and {@link #getMeasuredHeightAndState() measuredHeight}
	 * that provide the corresponding width and height values.
	 */
	public static final int MEASURED_SIZE_MASK = 0x00ffffff;

	/**
	 * Masks for bits in {@link #getMeasuredWidthAndState() measuredWidth}
	 * and {@link #getMeasuredHeightAndState() measuredHeight}
	 * that provide the corresponding state information.
	 */
	public static final int MEASURED_STATE_MASK = 0xff000000;

	// gravity
	private int mGravity    = 0;
	// spacing
	int         mHorizontalSpacing = 0;
	/**
	 * Package-private so FlowLayoutView.pointToPosition can widen child hit boxes by half of each
	 * gap.
	 */
	int         mVerticalSpacing   = 0;
	// measure layout params
	private Rect mLayoutRect = new Rect();
	// buffer the width and height 
	private int                       mMeasuredInnerWidth  = 0;
	/**
	 * Content size without padding, written by onMeasure before state bits are added and read by
	 * onLayout to place the content block.
	 */
	private int                       mMeasuredInnerHeight = 0;
	// feste anzahl spalten, -1 fuer freien fluss
	private int                       mNumColumns          = -1;
	/**
	 * When true, onMeasure sizes only the first child, and both passes use its measured size for
	 * every child; other children are measured in onLayout only when they request layout.
	 */
	private boolean                   mMeasureFirstElementOnly;

	public FlowLayout(Context context) {
 	  this(context, null);
  }

  public FlowLayout(Context context, AttributeSet attrs) {
	  this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
 	  if (attrs != null) {
 	    // Attributes are read only when attrs is non-null; otherwise gravity 0 (rows start at the
 	    // left edge), zero spacing and free flow remain. A numColumns of zero or less also means
 	    // free flow, since onMeasure tests for a positive count.
 	    final AttributeSetHelper helper = new AttributeSetHelper(android.R.attr.gravity, android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing, android.R.attr.numColumns);
 	    final TypedArray ta = helper.obtainStyledAttributes(getContext(), attrs);
 	    mGravity           = ta.getInt(helper.indexOf(android.R.attr.gravity), mGravity);
 	    mHorizontalSpacing = ta.getDimensionPixelSize(helper.indexOf(android.R.attr.horizontalSpacing), mHorizontalSpacing);
 	    mVerticalSpacing   = ta.getDimensionPixelSize(helper.indexOf(android.R.attr.verticalSpacing), mVerticalSpacing);
 	    mNumColumns        = ta.getInt(helper.indexOf(android.R.attr.numColumns), -1);
 	    ta.recycle();
 	  }
 	}
	 
  public int getGravity() {
    return mGravity;
  }

  /**
   * Setters only store the value; nothing here requests a new layout, so the change shows at the
   * next measure and layout pass.
   */
  public void setGravity(int gravity) {
    mGravity = gravity;
  }

  public int getHorizontalSpacing() {
    return mHorizontalSpacing;
  }

  public void setHorizontalSpacing(int horizontalSpacing) {
    mHorizontalSpacing = horizontalSpacing;
  }

  public int getVerticalSpacing() {
    return mVerticalSpacing;
  }

  public void setVerticalSpacing(int verticalSpacing) {
    mVerticalSpacing = verticalSpacing;
  }
  
  /**
   * Margins survive conversion only when the source already is a MarginLayoutParams; plain params
   * start with zero margins.
   */
  @Override
  protected LayoutParams generateLayoutParams(final android.view.ViewGroup.LayoutParams p) {
    if (p instanceof MarginLayoutParams)
      return new LayoutParams((MarginLayoutParams) p);
    else
      return new LayoutParams(p);
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  /**
   * onMeasure and onLayout cast every child's params to LayoutParams, so only this type passes.
   */
  @Override
  protected boolean checkLayoutParams(final android.view.ViewGroup.LayoutParams p) {
    return p instanceof LayoutParams;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Two zero specs mean UNSPECIFIED with size 0 in both directions; the view then reports 0 x 0
    // without measuring any child.
    if (widthMeasureSpec == 0 && heightMeasureSpec == 0) {
      setMeasuredDimension(0, 0);
      return;
    }
    // available space
    int maxWidth  = MeasureSpec.getSize(widthMeasureSpec)  - getPaddingLeft() - getPaddingRight();
    int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    // max size
    int width  = 0;
    int height = 0;
    if (mMeasureFirstElementOnly) {
      // messe das erste element mit der maximalen breite
      if (getChildCount() > 0) {
        final android.view.View first = getChildAt(0);
        first.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        // anzahl spalten
        int columns = maxWidth / first.getMeasuredWidth();
        width = columns * first.getMeasuredWidth() + (columns - 1) * mHorizontalSpacing;
        while (width > maxWidth) {
          columns--;
          width = columns * first.getMeasuredWidth() + (columns - 1) * mHorizontalSpacing;
        }
        height = first.getMeasuredHeight();
        // anzahl lines
        int lines = getChildCount() / columns + (getChildCount() % columns > 0 ? 1 : 0);
        height = height * lines + (lines - 1) * mVerticalSpacing;
      }
    } else {
      // laufindex
      int i = 0;
      // anzahl elemente
      int count = getChildCount();
      // kinder messen, ohne hoehenvorgabe falls unbegrenzt
      if (mNumColumns > 0) {
        // Each column gets an equal share of the width left after the gaps, with margins not
        // subtracted: maxWidth 320, spacing 8 and 3 columns give (320 - 16) / 3 = 101 px. This is
        // passed as EXACTLY, so lp.width is ignored, and the height keeps the parent's mode with
        // size 0 when that mode is UNSPECIFIED.
        final int childWidth  = (maxWidth - mHorizontalSpacing * (mNumColumns - 1)) / mNumColumns;
        final int childHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : maxHeight;
        measureFlowChildren(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.getMode(heightMeasureSpec)), true);
      } else {
        // In free flow each child may take at most the inner width, or any width when the parent's
        // width is UNSPECIFIED; measureFlowChildren then merges this with the child's own
        // lp.width.
        final int childWidth  = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : maxWidth;
        final int childHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : maxHeight;
        measureFlowChildren(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.getMode(heightMeasureSpec)), false);
      }
      // anbauen
      while (i < count) {
        // durchsuchen
        int w = 0;
        int h = 0;
        boolean first = true;
        // k scans forward from the row's first index i. When the inner loop ends, k is the first
        // child of the next row or count, and the outer loop continues from there.
        int k = i;
        for (; k < count; k++) {
          final android.view.View child = getChildAt(k);
          // OHNE view?
          if (child.getVisibility() == android.view.View.GONE)
            continue;
          // mess the child
          LayoutParams lp = (LayoutParams) child.getLayoutParams();
          int childWidth = child.getMeasuredWidth();
          int childHeight = child.getMeasuredHeight();
          int spacing = k != i ? mHorizontalSpacing : 0;
          // pass? the first one always does
          if (!first && w + spacing + lp.leftMargin + childWidth + lp.rightMargin > maxWidth) {
            // break at top
            break;
          }
          // sum treatment
          w += spacing + childWidth + lp.leftMargin + lp.rightMargin;
          // mantains height
          h = Math.max(h, childHeight + lp.topMargin + lp.bottomMargin);
          // first no more
          first = false;
        }
        // height and max width
        height += h + (i != 0 ? mVerticalSpacing : 0);
        // Rows stack with the vertical spacing between them but not above the first. The content
        // width is the widest row, which can pass maxWidth only when a row's first accepted child
        // does not fit on its own.
        width = Math.max(width, w);
        // next line
        i = k;
      }
    }
    // pass the buffered values
    mMeasuredInnerWidth = width;
    mMeasuredInnerHeight = height;
    // buffer the current datas
    if (maxWidth < width)
      width |= FlowLayout.MEASURED_STATE_TOO_SMALL;
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
      width = (width & MEASURED_STATE_MASK) | maxWidth;
    // Height overflow is only flagged when the parent bounds the height; an UNSPECIFIED height
    // takes the content height as is.
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && maxHeight < height)
      height |= FlowLayout.MEASURED_STATE_TOO_SMALL;
    // Example: AT_MOST with maxHeight 200 and content 260 sets TOO_SMALL and keeps 200 as the
    // size, while content 150 stays 150.
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
      height = (height & MEASURED_STATE_MASK) | maxHeight;
    else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
      height = (height & MEASURED_STATE_MASK) | Math.min((height & MEASURED_SIZE_MASK), maxHeight);
    // space for border width and space
    setMeasuredDimension((width & MEASURED_SIZE_MASK) + getPaddingLeft() + getPaddingRight(), (height & MEASURED_SIZE_MASK) + getPaddingTop() + getPaddingBottom());
  }
  
  /**
   * Measures every non-GONE child with no padding or margin taken off. With exactWidth the column
   * spec is used unchanged; otherwise getChildMeasureSpec combines the spec with lp.width, and the
   * height always combines with lp.height.
   */
  private void measureFlowChildren(final int widthSpec, final int heightSpec, final boolean exactWidth) {
    for (int c = 0; c < getChildCount(); c++) {
      final android.view.View child = getChildAt(c);
      if (child.getVisibility() == android.view.View.GONE)
        continue;
      final android.view.ViewGroup.LayoutParams lp = child.getLayoutParams();
      child.measure(exactWidth ? widthSpec : android.view.ViewGroup.getChildMeasureSpec(widthSpec, 0, lp.width), android.view.ViewGroup.getChildMeasureSpec(heightSpec, 0, lp.height));
    }
  }

  @Override
  protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
    if (getChildCount() > 0) {
      // layout rec
      mLayoutRect.set(getPaddingLeft(), getPaddingTop(), right - left - getPaddingRight(), bottom - top - getPaddingBottom());
      // Gravity.apply shrinks the padded rect to the cached content size, places it by gravity and
      // writes the result back into mLayoutRect. Example: CENTER, a 300 x 400 area with padding 0
      // and content 200 x 100 give left 50, top 150 and width 200. With FILL_HORIZONTAL the width
      // stays the full padded width.
      Gravity.apply(mGravity, mMeasuredInnerWidth, mMeasuredInnerHeight, mLayoutRect, mLayoutRect);
      // laufindex
      int i = 0;
      // anzahl elemente
      int count = getChildCount();
      // element werte
      int childWidth  = getChildAt(0).getMeasuredWidth(); 
      // These sizes, and the EXACTLY specs made from them, matter only in first-element-only mode,
      // where they are reused for every child.
      int childHeight = getChildAt(0).getMeasuredHeight();
      // layout messvorgaben
      int widthSpec  = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
      // Each row starts at y and advances it by its tallest child including margins, plus the
      // vertical spacing.
      int y = mLayoutRect.top;
      // anbauen
      while (i < count) {
        // durchsuchen
        int w = 0;
        int h = 0;
        // erste und letze view
        int k = i;
        boolean first = true;
        for (; k < count; k++) {
          final android.view.View child = getChildAt(k);
          // OHNE view?
          if (child.getVisibility() == android.view.View.GONE)
            continue;
          // werte laden
          if (!mMeasureFirstElementOnly) {
            childWidth  = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
          }
          // mess the child
          LayoutParams lp = (LayoutParams) child.getLayoutParams();
          // pass?
          if (!first && w + childWidth + (k != i ? mHorizontalSpacing : 0) + lp.leftMargin + lp.rightMargin > mLayoutRect.width()) {
            // break at top
            break;
          }
          // sum treatment
          w += childWidth + (k != i ? mHorizontalSpacing : 0) + lp.leftMargin + lp.rightMargin;
          // mantains height
          h = Math.max(h, childHeight + lp.topMargin + lp.bottomMargin);
          first = false;
        }
        // position note
        int gx;
        int dx = 0;
        boolean fill = false;
        // gravity
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
          case Gravity.CENTER_HORIZONTAL:
            gx = mLayoutRect.left + (mLayoutRect.width() - w) / 2;
            break;
          case Gravity.RIGHT:
            gx = mLayoutRect.right - w;
            break;
          case Gravity.FILL_HORIZONTAL:
            // The leftover width is split over k - i children, GONE ones included; k - i is at
            // least 1 because the scan breaks only after accepting a child. Example: width 200,
            // row 170 and 4 children give dx 7, and the remaining 2 px go to the last child
            // through the right-edge rule below.
            dx = (mLayoutRect.width() - w) / (k - i);
            gx = mLayoutRect.left;
            fill = true;
            break;
          default:
            gx = mLayoutRect.left;
            break;
        }
        // nochmals durchsuchen
        for (int l = i; l < k; l++) {
          final android.view.View child = getChildAt(l);
          // OHNE view?
          if (child.getVisibility() == android.view.View.GONE)
            continue;
          // mess the child
          LayoutParams lp = (LayoutParams) child.getLayoutParams();
          // messen wir die größen nochmals?
          if (!mMeasureFirstElementOnly) {
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
          } else if (child.isLayoutRequested()) {
            // In first-element-only mode, a child that requests layout is measured to exactly the
            // first child's size before being placed.
            child.measure(widthSpec, heightSpec);
          }
          // create margins rec, the last filled view reaches the right edge
          final int cl = gx + lp.leftMargin;
          final int ct = y + lp.topMargin;
          final int cr = fill && l + 1 == k ? mLayoutRect.right : gx + lp.leftMargin + childWidth + dx;
          final int cb = y + lp.topMargin + childHeight;
          // Children keep their measured height and are not stretched to the row's height; only
          // fill mode widens them.
          child.layout(cl, ct, cr, cb);
          // increase position
          gx += lp.leftMargin + childWidth + lp.rightMargin + mHorizontalSpacing + dx;
        }
        // pass?
        i = k;
        // increase position
        y += h + mVerticalSpacing;
      }
    }
  }
  
  /**
   * Margin-aware params needed by every child; the constructors serve the XML, default and
   * conversion paths of generateLayoutParams.
   */
  public static class LayoutParams extends MarginLayoutParams {

    public LayoutParams(final Context context, final AttributeSet attrs) {
      super(context, attrs);
    }

    public LayoutParams (final int w, final int h) {
      super(w, h);
    }

    public LayoutParams(final android.view.ViewGroup.LayoutParams source) {
      super(source);
    }

    public LayoutParams(final MarginLayoutParams source) {
      super(source);
    }
  }

}
