/*
 * Binds the seven views of the navigation_bar_top_time layout, which are inflated directly into a
 * supplied parent that then serves as the binding's root. inflate attaches the layout's contents
 * to the parent and passes that parent to bind. bind looks up three TextViews, three plain Views
 * and one ImageView by ID in a fixed order and keeps them in public final fields. If any lookup
 * finds nothing, bind throws rather than build the binding.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class NavigationBarTopTimeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView timeNightTime;

  @NonNull
  public final View timeNightTimeUnderline;

  @NonNull
  public final TextView timeNow;

  @NonNull
  public final View timeNowUnderline;

  @NonNull
  public final ImageView timeOtherDateTime;

  @NonNull
  public final TextView timePrimeTime;

  @NonNull
  public final View timePrimeTimeUnderline;

  private NavigationBarTopTimeBinding(@NonNull View rootView, @NonNull TextView timeNightTime,
      @NonNull View timeNightTimeUnderline, @NonNull TextView timeNow,
      @NonNull View timeNowUnderline, @NonNull ImageView timeOtherDateTime,
      @NonNull TextView timePrimeTime, @NonNull View timePrimeTimeUnderline) {
    this.rootView = rootView;
    this.timeNightTime = timeNightTime;
    this.timeNightTimeUnderline = timeNightTimeUnderline;
    this.timeNow = timeNow;
    this.timeNowUnderline = timeNowUnderline;
    this.timeOtherDateTime = timeOtherDateTime;
    this.timePrimeTime = timePrimeTime;
    this.timePrimeTimeUnderline = timePrimeTimeUnderline;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBarTopTimeBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected explicitly because the annotation alone does not stop it at run
    // time.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing parent as root attaches the inflated children to it. The inflater's return value is
    // dropped because bind searches parent.
    inflater.inflate(R.layout.navigation_bar_top_time, parent);
    return bind(parent);
  }

  @NonNull
  public static NavigationBarTopTimeBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so breaking out leaves id naming the first view not
    // found. The order is timeNightTime, timeNightTimeUnderline, timeNow, timeNowUnderline,
    // timeOtherDateTime, timePrimeTime, then timePrimeTimeUnderline.
    missingId: {
      id = R.id.timeNightTime;
      TextView timeNightTime = ViewBindings.findChildViewById(rootView, id);
      if (timeNightTime == null) {
        break missingId;
      }

      id = R.id.timeNightTimeUnderline;
      View timeNightTimeUnderline = ViewBindings.findChildViewById(rootView, id);
      if (timeNightTimeUnderline == null) {
        break missingId;
      }

      id = R.id.timeNow;
      TextView timeNow = ViewBindings.findChildViewById(rootView, id);
      if (timeNow == null) {
        break missingId;
      }

      id = R.id.timeNowUnderline;
      View timeNowUnderline = ViewBindings.findChildViewById(rootView, id);
      if (timeNowUnderline == null) {
        break missingId;
      }

      id = R.id.timeOtherDateTime;
      // The lookup's generic result is assigned to an ImageView. If the view with this ID is of
      // another type, the assignment throws ClassCastException rather than the missing-view
      // exception.
      ImageView timeOtherDateTime = ViewBindings.findChildViewById(rootView, id);
      if (timeOtherDateTime == null) {
        break missingId;
      }

      id = R.id.timePrimeTime;
      TextView timePrimeTime = ViewBindings.findChildViewById(rootView, id);
      if (timePrimeTime == null) {
        break missingId;
      }

      id = R.id.timePrimeTimeUnderline;
      View timePrimeTimeUnderline = ViewBindings.findChildViewById(rootView, id);
      if (timePrimeTimeUnderline == null) {
        break missingId;
      }

      return new NavigationBarTopTimeBinding(rootView, timeNightTime, timeNightTimeUnderline,
          timeNow, timeNowUnderline, timeOtherDateTime, timePrimeTime, timePrimeTimeUnderline);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message points to
    // the layout entry that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
