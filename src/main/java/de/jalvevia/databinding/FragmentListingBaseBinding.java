/*
 * Gives callers direct references to the views of the fragment_listing_base layout: two drawer and
 * fragment-container pairs, an app bar with a collapsing toolbar, a recycler list, a progress
 * indicator and a no-result text. inflate builds the tree and passes its root to bind. bind checks
 * each required id, casts the root and fills the private constructor. Any missing id ends in an
 * exception instead of a partly filled binding.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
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

/**
 * Instances come only from bind, so all fields refer to views of one tree that bind has checked.
 */
public final class FragmentListingBaseBinding implements ViewBinding {
  /**
   * Returned by getRoot; listingFragmentRoot refers to the same object.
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
  public final AppBarLayout listingAppBarLayout;

  @NonNull
  public final LinearLayoutCompat listingCollapsingItemsContainer;

  @NonNull
  public final CollapsingToolbarLayout listingCollapsingToolBar;

  /**
   * Taken from the root itself, not from an id lookup, so it always equals getRoot().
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
   * Argument order must match the call in bind. The two DrawerView and the two
   * FragmentContainerView parameters share types, so swapping them compiles but binds the channels
   * views to the genres fields or the reverse.
   */
  private FragmentListingBaseBinding(@NonNull ConstraintLayout rootView,
      @NonNull DrawerView drawerChannelsDrawer,
      @NonNull FragmentContainerView drawerChannelsFragment,
      @NonNull DrawerView drawerGenresDrawer,
      @NonNull FragmentContainerView drawerGenresFragment,
      @NonNull AppBarLayout listingAppBarLayout,
      @NonNull LinearLayoutCompat listingCollapsingItemsContainer,
      @NonNull CollapsingToolbarLayout listingCollapsingToolBar,
      @NonNull ConstraintLayout listingFragmentRoot, @NonNull TextView listingFrameNoResult,
      @NonNull CircularProgressIndicator listingProgressView,
      @NonNull RecyclerView listingRecyclerView) {
    this.rootView = rootView;
    this.drawerChannelsDrawer = drawerChannelsDrawer;
    this.drawerChannelsFragment = drawerChannelsFragment;
    this.drawerGenresDrawer = drawerGenresDrawer;
    this.drawerGenresFragment = drawerGenresFragment;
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

  /**
   * Inflates with no parent, so the root's layout_ attributes stay unapplied until a container
   * adopts it.
   */
  @NonNull
  public static FragmentListingBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListingBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the layout's own root comes back. parent only shapes its
    // LayoutParams, and attaching happens separately.
    View root = inflater.inflate(R.layout.fragment_listing_base, parent, false);
    // attachToParent true needs a non-null parent; otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws while the root is already inside parent.
    return bind(root);
  }

  /**
   * rootView must be the root of fragment_listing_base. Lookups run in the order below, and only
   * the first absent id is reported. A found view of the wrong class, such as a plain TextView
   * where de.evlator.widget.TextView is declared, throws ClassCastException on assignment instead.
   */
  @NonNull
  public static FragmentListingBaseBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out of the block and is reported by its id.
    int id;
    // A break leaves id set to the id whose lookup just returned null.
    missingId: {
      id = R.id.drawer_channels_drawer;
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

      id = R.id.listing_app_bar_layout;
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

      // A root that is not a ConstraintLayout throws ClassCastException here, after the seven
      // lookups above have passed and before the last three run. The root is cast because
      // findChildViewById does not match rootView itself.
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

      // Reached only when every lookup succeeded; repeating the cast of rootView is safe because
      // the one above already passed.
      return new FragmentListingBaseBinding((ConstraintLayout) rootView, drawerChannelsDrawer,
          drawerChannelsFragment, drawerGenresDrawer, drawerGenresFragment, listingAppBarLayout,
          listingCollapsingItemsContainer, listingCollapsingToolBar, listingFragmentRoot,
          listingFrameNoResult, listingProgressView, listingRecyclerView);
    }
    // Converts the failing id into its package:type/entry resource name for the message, for
    // example one ending in id/listing_recyclerView when that list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
