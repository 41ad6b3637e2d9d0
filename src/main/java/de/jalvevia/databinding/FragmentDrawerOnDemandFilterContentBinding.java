/*
 * Binds the views of fragment_drawer_on_demand_filter_content: a header with a back control and
 * its icon, a title text view and a recycler view, all under a ConstraintLayout root. Either
 * inflate overload inflates the layout and passes its root to bind. bind finds each child by id in
 * a fixed order and builds the binding through the private constructor. The public final fields
 * then give direct access to those views for the life of the binding.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentDrawerOnDemandFilterContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View drawerOnDemandFilterHeader;

  @NonNull
  public final View drawerOnDemandFilterHeaderBtnBack;

  @NonNull
  public final ImageView drawerOnDemandFilterHeaderBtnBackIcon;

  @NonNull
  public final TextView drawerOnDemandFilterHeaderText;

  @NonNull
  public final RecyclerView drawerOnDemandFilterRecyclerView;

  private FragmentDrawerOnDemandFilterContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull View drawerOnDemandFilterHeader, @NonNull View drawerOnDemandFilterHeaderBtnBack,
      @NonNull ImageView drawerOnDemandFilterHeaderBtnBackIcon,
      @NonNull TextView drawerOnDemandFilterHeaderText,
      @NonNull RecyclerView drawerOnDemandFilterRecyclerView) {
    this.rootView = rootView;
    this.drawerOnDemandFilterHeader = drawerOnDemandFilterHeader;
    this.drawerOnDemandFilterHeaderBtnBack = drawerOnDemandFilterHeaderBtnBack;
    this.drawerOnDemandFilterHeaderBtnBackIcon = drawerOnDemandFilterHeaderBtnBackIcon;
    this.drawerOnDemandFilterHeaderText = drawerOnDemandFilterHeaderText;
    this.drawerOnDemandFilterRecyclerView = drawerOnDemandFilterRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object given to bind, not a fresh lookup.
    return rootView;
  }

  @NonNull
  public static FragmentDrawerOnDemandFilterContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a container, so the root comes back detached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerOnDemandFilterContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView separately lets the parent supply
    // layout params even when the caller does not want the view attached. If attachToParent is
    // true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_drawer_on_demand_filter_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerOnDemandFilterContentBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Five lookups run in sequence, and the first null breaks out with id set to the missing view.
    // Example: if the back control is found but its icon is not, id is
    // R.id.drawer_on_demand_filter_header_btn_back_icon. The message then names that entry through
    // getResourceName, in package:id/name form.
    missingId: {
      id = R.id.drawer_on_demand_filter_header;
      View drawerOnDemandFilterHeader = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterHeader == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_filter_header_btn_back;
      View drawerOnDemandFilterHeaderBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterHeaderBtnBack == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_filter_header_btn_back_icon;
      ImageView drawerOnDemandFilterHeaderBtnBackIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterHeaderBtnBackIcon == null) {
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

      // Reached only when all five children were found; the root cast can still throw
      // ClassCastException if the layout root is another view group.
      return new FragmentDrawerOnDemandFilterContentBinding((ConstraintLayout) rootView,
          drawerOnDemandFilterHeader, drawerOnDemandFilterHeaderBtnBack,
          drawerOnDemandFilterHeaderBtnBackIcon, drawerOnDemandFilterHeaderText,
          drawerOnDemandFilterRecyclerView);
    }
    // getResourceName turns the numeric id into a readable name for the error; it runs only on the
    // failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
