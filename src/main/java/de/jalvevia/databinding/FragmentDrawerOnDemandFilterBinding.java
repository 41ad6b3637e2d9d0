/*
 * Binds the views of the layout fragment_drawer_on_demand_filter, whose root is a ConstraintLayout
 * holding a header view, two text views and a recycler view. Both inflate overloads end in bind,
 * which resolves each child by id once and hands them all to the private constructor. Callers then
 * read the public final fields and never search the view tree again.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentDrawerOnDemandFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View drawerOnDemandFilterHeader;

  @NonNull
  public final TextView drawerOnDemandFilterHeaderBtnDone;

  @NonNull
  public final TextView drawerOnDemandFilterHeaderText;

  @NonNull
  public final RecyclerView drawerOnDemandFilterRecyclerView;

  private FragmentDrawerOnDemandFilterBinding(@NonNull ConstraintLayout rootView,
      @NonNull View drawerOnDemandFilterHeader,
      @NonNull TextView drawerOnDemandFilterHeaderBtnDone,
      @NonNull TextView drawerOnDemandFilterHeaderText,
      @NonNull RecyclerView drawerOnDemandFilterRecyclerView) {
    this.rootView = rootView;
    this.drawerOnDemandFilterHeader = drawerOnDemandFilterHeader;
    this.drawerOnDemandFilterHeaderBtnDone = drawerOnDemandFilterHeaderBtnDone;
    this.drawerOnDemandFilterHeaderText = drawerOnDemandFilterHeaderText;
    this.drawerOnDemandFilterRecyclerView = drawerOnDemandFilterRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerOnDemandFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot derive layout params from a container, and the root
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerOnDemandFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to the addView call below. When attachToParent is true, parent must be non-null or
    // parent.addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_drawer_on_demand_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerOnDemandFilterBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks to the throw below with id still holding that view's id, so the
    // lookup order decides which id is named when several views are missing. Example: if the
    // header exists but the done button does not, the message ends with
    // "id/drawer_on_demand_filter_header_btn_done", prefixed by the package name.
    missingId: {
      id = R.id.drawer_on_demand_filter_header;
      View drawerOnDemandFilterHeader = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterHeader == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_filter_header_btn_done;
      TextView drawerOnDemandFilterHeaderBtnDone = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterHeaderBtnDone == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_filter_header_text;
      TextView drawerOnDemandFilterHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterHeaderText == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_filter_recycler_view;
      RecyclerView drawerOnDemandFilterRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterRecyclerView == null) {
        break missingId;
      }

      // The root is cast only after every child has been found, so a root that is not a
      // ConstraintLayout raises ClassCastException rather than the missing-view error.
      return new FragmentDrawerOnDemandFilterBinding((ConstraintLayout) rootView,
          drawerOnDemandFilterHeader, drawerOnDemandFilterHeaderBtnDone,
          drawerOnDemandFilterHeaderText, drawerOnDemandFilterRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
