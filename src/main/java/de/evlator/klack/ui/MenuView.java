/*
 * Accordion-style menu: nested MenuView children collapse with their parent, and expanding one
 * menu collapses every sibling MenuView under the same parent. Whether child 1 is GONE decides the
 * current state. An expansion sets a flag that the next layout pass consumes to scroll the whole
 * menu into view, posting the request with a short delay when a Handler exists.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import de.jalvevia.R;

/**
 * Aufklappbares Menue: das erste Kind schaltet die Sichtbarkeit der uebrigen Kinder um.
 */
public class MenuView extends LinearLayout {

  /**
   * Read from XML once; only onFinishInflate uses it, to decide whether the children start hidden.
   */
  private boolean aInitialExpanded = false;
  /**
   * Set by onExpand and cleared by onCollapse or by the scroll request in onLayout, so one
   * expansion leads to at most one scroll.
   */
  private boolean aJustExpanded;
  private Rect aRect;
  private Runnable aRequestOnScreenRunnable;

  public MenuView(Context aContext) {
    this(aContext, null);
  }

  public MenuView(Context aContext, AttributeSet aAttributeSet) {
    super(aContext, aAttributeSet);
    this.initialize(aContext, aAttributeSet, 0);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public MenuView(Context aContext, AttributeSet aAttributeSet, int aStyleAttributeResource) {
    super(aContext, aAttributeSet, aStyleAttributeResource);
    this.initialize(aContext, aAttributeSet, aStyleAttributeResource);
  }

  private void initialize(Context aContext, AttributeSet aAttributeSet, int aStyleAttributeResource) {
    TypedArray theA = aContext.obtainStyledAttributes(aAttributeSet, R.styleable.MenuView, aStyleAttributeResource, 0);
    // Reads index 7 of the MenuView styleable array as a boolean, default false.
    aInitialExpanded = theA.getBoolean(7, false);
    theA.recycle();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    int theChildCount = getChildCount();

    // With only a header, or no children, there is nothing to toggle, so no click listener is set.
    if (theChildCount > 1) {

      if (!aInitialExpanded) {
        for (int theI = 1; theI < theChildCount; theI++) {
          getChildAt(theI).setVisibility(View.GONE);
        }
      }
      getChildAt(0).setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View aView) {
          MenuView.this.onToggleCollapseExpand();
        }
      });
    }
  }

  private void onToggleCollapseExpand() {

    if (getChildCount() > 1) {

      if (getChildAt(1).getVisibility() == View.GONE) {
        onExpand();
      }
      else {
        onCollapse();
      }
    }
  }

  private void onCollapse() {
    int theChildCount = getChildCount();

    if (theChildCount > 1) {
      aJustExpanded = false;
      // Only acts when child 1 is VISIBLE; an INVISIBLE child 1 counts as not expanded.
      boolean theIsExpanded = getChildAt(1).getVisibility() == VISIBLE;

      if (theIsExpanded) {

        for (int theI = 1; theI < theChildCount; theI++) {
          View theChild = getChildAt(theI);

          // Nested menus are collapsed first, so they are closed as well when this menu is
          // expanded again.
          if (theChild instanceof MenuView) {
            ((MenuView)theChild).onCollapse();
          }
          theChild.setVisibility(View.GONE);
        }

        // The header returns to this menu's own selected state instead of staying highlighted.
        getChildAt(0).setSelected(isSelected());
      }
    }
  }

  private void onExpand() {
    int theChildCount = getChildCount();

    if (theChildCount > 1) {
      boolean theIsCollapsed = getChildAt(1).getVisibility() == View.GONE;

      if (theIsCollapsed) {

        for (int theI = 1; theI < theChildCount; theI++) {
          getChildAt(theI).setVisibility(View.VISIBLE);
        }
      }
      // Set even when already expanded, so a repeated expand still scrolls into view at the next
      // layout.
      aJustExpanded = true;
      getChildAt(0).setSelected(true);
      ViewParent theParent = getParent();

      if (theParent instanceof ViewGroup) {
        ViewGroup p = (ViewGroup)theParent;
        int pcnt = p.getChildCount();

        for (int i = 0; i < pcnt; i++) {
          View c = p.getChildAt(i);

          if ((c != this) && (c instanceof MenuView)) {// alle anderen Geschwister-Menues einklappen
            ((MenuView)c).onCollapse();
          }
        }
      }
    }
  }

  @Override
  public void setSelected(boolean aSelected) {
    super.setSelected(aSelected);

    if (getChildCount() > 0) {
      getChildAt(0).setSelected(aSelected);
    }
  }

  @Override
  protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
    super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);

    if (aJustExpanded) {
      final Handler handler = getHandler();

      if (handler != null) {
        if (aRequestOnScreenRunnable == null) {
          aRequestOnScreenRunnable = new Runnable() {

            @Override
            public void run() {

              if (aJustExpanded) { // what is not again excpanded in between
                aJustExpanded = false;

                if (aRect == null) {
                  aRect = new Rect();
                }
                aRect.set(0, 0, getWidth(), getHeight());
                requestRectangleOnScreen(aRect, false);
              }
            }
          };
        }
        // Removing before posting keeps one pending request: e.g. three layouts within 30 ms lead
        // to a single scroll, from the last post.
        handler.removeCallbacks(aRequestOnScreenRunnable);
        handler.postDelayed(aRequestOnScreenRunnable, 30);
      }
      else {
        // Without a Handler the request is made at once and without animation, using the size from
        // this layout call.
        aJustExpanded = false;

        if (aRect == null) {
          aRect = new Rect();
        }
        aRect.set(0, 0, aRight - aLeft, aBottom - aTop);
        requestRectangleOnScreen(aRect, true);
      }
    }
  }
}
