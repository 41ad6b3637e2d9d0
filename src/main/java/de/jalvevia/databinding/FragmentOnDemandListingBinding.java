/*
 * Binds the fragment_on_demand_listing layout to typed fields under a ConstraintLayout root. The
 * fields cover an AppBarLayout with a CollapsingToolbarLayout and a LinearLayoutCompat, a
 * TextView, a CircularProgressIndicator and a RecyclerView. inflate builds the hierarchy and
 * passes its root to bind. bind looks up six child ids in order, throws on the first missing one,
 * and only then calls the private constructor. listingFragmentRoot is the root itself, so it and
 * getRoot() return the same object.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Only bind constructs instances, and only after all lookups succeed, so every public field is
 * non-null.
 */
public final class FragmentOnDemandListingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout listingAppBarLayout;

  @NonNull
  public final LinearLayoutCompat listingCollapsingItemsContainer;

  @NonNull
  public final CollapsingToolbarLayout listingCollapsingToolBar;

  /**
   * Not looked up by id. bind fills it with the cast root view, the same object getRoot() returns.
   */
  @NonNull
  public final ConstraintLayout listingFragmentRoot;

  @NonNull
  public final TextView listingFrameNoResult;

  @NonNull
  public final CircularProgressIndicator listingProgressView;

  @NonNull
  public final RecyclerView listingRecyclerView;

  /**
   * The parameter order must match bind's return statement. Both ConstraintLayout parameters
   * receive the same root view.
   */
  private FragmentOnDemandListingBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout listingAppBarLayout,
      @NonNull LinearLayoutCompat listingCollapsingItemsContainer,
      @NonNull CollapsingToolbarLayout listingCollapsingToolBar,
      @NonNull ConstraintLayout listingFragmentRoot, @NonNull TextView listingFrameNoResult,
      @NonNull CircularProgressIndicator listingProgressView,
      @NonNull RecyclerView listingRecyclerView) {
    this.rootView = rootView;
    this.listingAppBarLayout = listingAppBarLayout;
    this.listingCollapsingItemsContainer = listingCollapsingItemsContainer;
    this.listingCollapsingToolBar = listingCollapsingToolBar;
    this.listingFragmentRoot = listingFragmentRoot;
    this.listingFrameNoResult = listingFrameNoResult;
    this.listingProgressView = listingProgressView;
    this.listingRecyclerView = listingRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnDemandListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnDemandListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies LayoutParams here; attachment, if requested, is done explicitly, and
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_on_demand_listing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnDemandListingBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // and its resource name is reported.
    int id;
    missingId: {
      id = R.id.listing_app_bar_layout;
      // The generic lookup casts to the field's type, so a view of another class under this id
      // raises ClassCastException rather than the missing-view error.
      AppBarLayout listingAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (listingAppBarLayout == null) {
        break missingId;
      }

      id = R.id.listing_collapsing_items_container;
      LinearLayoutCompat listingCollapsingItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (listingCollapsingItemsContainer == null) {
        break missingId;
      }

      id = R.id.listing_collapsing_tool_bar;
      CollapsingToolbarLayout listingCollapsingToolBar = ViewBindings.findChildViewById(rootView, id);
      if (listingCollapsingToolBar == null) {
        break missingId;
      }

      // The cast comes after the first three lookups. A root of another type that passes them
      // throws ClassCastException here.
      ConstraintLayout listingFragmentRoot = (ConstraintLayout) rootView;

      id = R.id.listing_frame_no_result;
      TextView listingFrameNoResult = ViewBindings.findChildViewById(rootView, id);
      if (listingFrameNoResult == null) {
        break missingId;
      }

      id = R.id.listing_progressView;
      CircularProgressIndicator listingProgressView = ViewBindings.findChildViewById(rootView, id);
      if (listingProgressView == null) {
        break missingId;
      }

      id = R.id.listing_recyclerView;
      RecyclerView listingRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (listingRecyclerView == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root appears twice in the arguments,
      // once as the private root and once as listingFragmentRoot.
      return new FragmentOnDemandListingBinding((ConstraintLayout) rootView, listingAppBarLayout,
          listingCollapsingItemsContainer, listingCollapsingToolBar, listingFragmentRoot,
          listingFrameNoResult, listingProgressView, listingRecyclerView);
    }
    // Reached only by a break, and turns the failing id into its resource name for the message.
    // bind therefore never returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
