/*
 * Temporarily detaches views from their parent ViewGroups and later reattaches them at their
 * former positions. parkViews and parkView remove the views and record each one's parent and child
 * index as an Element on a stack inside a ViewParkData. Calling restore pops that stack and
 * reinserts the views. Because entries are undone in reverse removal order, every recorded index
 * is valid again at the moment its view is re-added. Both park methods return null when nothing
 * was removed.
 */
package de.evlator.ui.util;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.util.Log;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ViewParkingUtils {
  private ViewParkingUtils() {
  }

  /**
   * Matching views without a ViewGroup parent are skipped, and a view whose removal throws is
   * logged and left in place.
   */
  public static ViewParkData parkViews(View rootView, Class<? extends View> viewClass) {
    Map<ViewGroup, Deque<View>> parents = null;

    // Collect all views
    for (View view: ViewUtil.findViewsByClass(rootView, viewClass)) {

      if (view.getParent() instanceof ViewGroup) {
        // Group by parent
        ViewGroup parent = (ViewGroup)view.getParent();

        if (parents == null) {
          parents = new HashMap<ViewGroup, Deque<View>>();
        }

        Deque<View> views = parents.get(parent);

        if (views == null) {
          views = new LinkedList<View>();
          parents.put(parent, views);
        }

        // Backwards order
        views.push(view);
      }
    }

    if (parents != null) {
      Deque<Element> elements = null;

      for (Map.Entry<ViewGroup, Deque<View>> entry: parents.entrySet()) {
        ViewGroup parent = entry.getKey();
        Deque<View> views = entry.getValue();

        while (!views.isEmpty()) {
          View view = views.pop();

          try {
            int index = parent.indexOfChild(view);

            // The index is taken after earlier siblings from this parent were already removed, so
            // it matches the layout that restore rebuilds just before re-adding this view.
            // Example: with children A,B,C, A is removed at 0, then C at 1. Restore adds C at 1,
            // giving B,C, then A at 0, giving A,B,C.
            parent.removeViewAt(index);

            Element element = new Element();

            element.parent = parent;
            element.view = view;
            element.index = index;

            if (elements == null) {
              // Puts them all in the correct order
              elements = new LinkedList<>();
            }

            elements.push(element);
          }
          catch (Throwable ex) {
            Log.e(ViewParkingUtils.class, ex);
          }
        }
      }

      if (elements != null && !elements.isEmpty()) {
        return new ViewParkData(elements);
      }
    }

    return null;
  }

  /** Can be called safely with parent == null. */
  public static ViewParkData parkView(View view) {
    // A null parent fails the instanceof check, so the method returns null.
    if (view.getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) view.getParent();

      try {
        int index = parent.indexOfChild(view);

        parent.removeViewAt(index);

        Element element = new Element();

        element.parent = parent;
        element.view = view;
        element.index = index;

        Deque<Element> elements = new LinkedList<>();

        elements.push(element);

        return new ViewParkData(elements);
      }
      catch (Throwable ex) {
        Log.e(ViewParkingUtils.class, ex);
      }
    }

    return null;
  }

  public static class ViewParkData implements Iterable<View> {
    private Deque<Element> elements;

    private ViewParkData(Deque<Element> elements) {
      this.elements = elements;
    }

    /**
     * Each parked view is re-added with its own current layout params. Afterwards the data is
     * emptied, so a second call does nothing.
     */
    public void restore() {
      if (elements != null && !elements.isEmpty()) {
        while (!elements.isEmpty()) {
          Element e = elements.pop();

          try {
            e.parent.addView(e.view, e.index, e.view.getLayoutParams());
          }
          catch (Throwable ex) {
            Log.e(this, ex);
          }
        }

        elements = null;
      }
      else {
        elements = null;
      }
    }

    @Override
    public Iterator<View> iterator() {
      if (elements != null && !elements.isEmpty()) {
        // Iteration yields the most recently removed view first.
        return new ViewParkDataIterator(elements.iterator());
      }
      else {
        return Collections.<View>emptyList().iterator();
      }
    }
  }

  public static class ViewParkDataIterator implements Iterator<View> {
    private Iterator<Element> elementIterator;

    ViewParkDataIterator(Iterator<Element> elementIterator) {
      this.elementIterator = elementIterator;
    }

    @Override
    public boolean hasNext() {
      return elementIterator.hasNext();
    }

    @Override
    public View next() {
      return elementIterator.next().view;
    }

    /**
     * Removal is ignored, so iterating cannot alter what restore re-adds.
     */
    @Override
    public void remove() {
    }
  }

  private static class Element {
    ViewGroup parent;
    /**
     * Position within parent at the moment of removal.
     */
    int index;
    View view;
  }
}
