/*
 * Holds typed references to the views of the fragment_tv_planer layout, so callers can reach them
 * without repeating id lookups. Either inflate overload builds the view tree and passes its root
 * to bind. bind looks up each required child by id in a fixed order and stops at the first one
 * that is absent, which ends in a NullPointerException carrying that id's resource name. Otherwise
 * the private constructor sets every field once, and it never changes afterwards. The root must be
 * a ConstraintLayout, and that one object backs both getRoot and fragmentTvPlanerRoot.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.tele.ui.DrawerView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentTvPlanerBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind also stores this very object in fragmentTvPlanerRoot, so the
   * two are interchangeable.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DrawerView drawerChannelsDrawer;

  @NonNull
  public final FragmentContainerView drawerChannelsFragment;

  @NonNull
  public final DrawerView drawerGenresDrawer;

  @NonNull
  public final FragmentContainerView drawerGenresFragment;

  @NonNull
  public final AppBarLayout fragmentTvPlanerAppBarLayout;

  @NonNull
  public final FrameLayout fragmentTvPlanerCollapsingItemsContainer;

  @NonNull
  public final CollapsingToolbarLayout fragmentTvPlanerCollapsingToolBar;

  @NonNull
  public final CoordinatorLayout fragmentTvPlanerCoordinatorLayout;

  @NonNull
  public final TextView fragmentTvPlanerFrameNoResult;

  @NonNull
  public final CircularProgressIndicator fragmentTvPlanerProgressView;

  @NonNull
  public final ConstraintLayout fragmentTvPlanerRoot;

  @NonNull
  public final RecyclerView listingRecyclerView;

  /**
   * Only bind calls this, and only after each child has been found, so no argument reaches it as
   * null.
   */
  private FragmentTvPlanerBinding(@NonNull ConstraintLayout rootView,
      @NonNull DrawerView drawerChannelsDrawer, @NonNull FragmentContainerView drawerChannelsFragment,
      @NonNull DrawerView drawerGenresDrawer, @NonNull FragmentContainerView drawerGenresFragment,
      @NonNull AppBarLayout fragmentTvPlanerAppBarLayout,
      @NonNull FrameLayout fragmentTvPlanerCollapsingItemsContainer,
      @NonNull CollapsingToolbarLayout fragmentTvPlanerCollapsingToolBar,
      @NonNull CoordinatorLayout fragmentTvPlanerCoordinatorLayout,
      @NonNull TextView fragmentTvPlanerFrameNoResult,
      @NonNull CircularProgressIndicator fragmentTvPlanerProgressView,
      @NonNull ConstraintLayout fragmentTvPlanerRoot, @NonNull RecyclerView listingRecyclerView) {
    this.rootView = rootView;
    this.drawerChannelsDrawer = drawerChannelsDrawer;
    this.drawerChannelsFragment = drawerChannelsFragment;
    this.drawerGenresDrawer = drawerGenresDrawer;
    this.drawerGenresFragment = drawerGenresFragment;
    this.fragmentTvPlanerAppBarLayout = fragmentTvPlanerAppBarLayout;
    this.fragmentTvPlanerCollapsingItemsContainer = fragmentTvPlanerCollapsingItemsContainer;
    this.fragmentTvPlanerCollapsingToolBar = fragmentTvPlanerCollapsingToolBar;
    this.fragmentTvPlanerCoordinatorLayout = fragmentTvPlanerCoordinatorLayout;
    this.fragmentTvPlanerFrameNoResult = fragmentTvPlanerFrameNoResult;
    this.fragmentTvPlanerProgressView = fragmentTvPlanerProgressView;
    this.fragmentTvPlanerRoot = fragmentTvPlanerRoot;
    this.listingRecyclerView = listingRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvPlanerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the new view gets no layout params from a parent and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvPlanerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach; a non-null parent only supplies layout params for the
    // root, and attaching is done once, by addView below.
    View root = inflater.inflate(R.layout.fragment_tv_planer, parent, false);
    // A true flag needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvPlanerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Every break must follow an assignment to id, or the read of id after the block will not
    // compile; keep that order when adding or removing a lookup.
    missingId: {
      id = R.id.drawer_channels_drawer;
      // findChildViewById searches the views beneath rootView rather than rootView itself, and
      // yields null when nothing with that id is found there.
      DrawerView drawerChannelsDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_channels_fragment;
      FragmentContainerView drawerChannelsFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsFragment == null) {
        break missingId;
      }

      id = R.id.drawer_genres_drawer;
      DrawerView drawerGenresDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_genres_fragment;
      FragmentContainerView drawerGenresFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresFragment == null) {
        break missingId;
      }

      id = R.id.fragment_tv_planer_app_bar_layout;
      AppBarLayout fragmentTvPlanerAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTvPlanerAppBarLayout == null) {
        break missingId;
      }

      id = R.id.fragment_tv_planer_collapsing_items_container;
      FrameLayout fragmentTvPlanerCollapsingItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTvPlanerCollapsingItemsContainer == null) {
        break missingId;
      }

      id = R.id.fragment_tv_planer_collapsing_tool_bar;
      CollapsingToolbarLayout fragmentTvPlanerCollapsingToolBar = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTvPlanerCollapsingToolBar == null) {
        break missingId;
      }

      id = R.id.fragment_tv_planer_coordinator_layout;
      CoordinatorLayout fragmentTvPlanerCoordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTvPlanerCoordinatorLayout == null) {
        break missingId;
      }

      id = R.id.fragment_tv_planer_frame_no_result;
      TextView fragmentTvPlanerFrameNoResult = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTvPlanerFrameNoResult == null) {
        break missingId;
      }

      id = R.id.fragment_tv_planer_progress_view;
      CircularProgressIndicator fragmentTvPlanerProgressView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTvPlanerProgressView == null) {
        break missingId;
      }

      // The root is cast rather than looked up; if it is not a ConstraintLayout, this throws
      // ClassCastException before listing_recyclerView is even checked.
      ConstraintLayout fragmentTvPlanerRoot = (ConstraintLayout) rootView;

      // Checked last, so when this and an earlier view are both missing, the message names the
      // earlier one; with the progress view absent, for example, the search ends there and this id
      // is never tried.
      id = R.id.listing_recyclerView;
      RecyclerView listingRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (listingRecyclerView == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root is passed twice, once as rootView
      // and once as fragmentTvPlanerRoot.
      return new FragmentTvPlanerBinding((ConstraintLayout) rootView, drawerChannelsDrawer,
          drawerChannelsFragment, drawerGenresDrawer, drawerGenresFragment,
          fragmentTvPlanerAppBarLayout, fragmentTvPlanerCollapsingItemsContainer,
          fragmentTvPlanerCollapsingToolBar, fragmentTvPlanerCoordinatorLayout,
          fragmentTvPlanerFrameNoResult, fragmentTvPlanerProgressView, fragmentTvPlanerRoot,
          listingRecyclerView);
    }
    // Yields the full name in the form package:type/entry, e.g. "de.jalvevia:id/listing_recyclerView".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get an exception instead of a binding with a null field, so a layout that drops a
    // required view fails as soon as bind runs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
