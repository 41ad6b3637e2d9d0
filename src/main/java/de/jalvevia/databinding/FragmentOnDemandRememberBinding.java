/*
 * Binds the fragment_on_demand_remember layout, which holds the same listing_ ids as the listing
 * binding plus two DrawerView and two FragmentContainerView children. inflate creates the
 * hierarchy and delegates to bind, so both paths end in the same checks. bind looks up the four
 * drawer ids first and then the listing ids, throwing with the name of the first id it cannot
 * find. The root is cast to ConstraintLayout and stored both privately and as listingFragmentRoot,
 * and only a complete set of views reaches the private constructor.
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
 * Instances come only from bind, so each public field refers to a view that was present under its
 * id when bind ran.
 */
public final class FragmentOnDemandRememberBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the imported DrawerView. bind's lookup casts to it, so the layout must use that class
   * or a subclass under this id.
   */
  @NonNull
  public final DrawerView drawerChannelsDrawer;

  /**
   * The binding exposes the container view, not any fragment placed in it. Reaching that fragment
   * goes through a FragmentManager using this view's id.
   */
  @NonNull
  public final FragmentContainerView drawerChannelsFragment;

  @NonNull
  public final DrawerView drawerGenresDrawer;

  @NonNull
  public final FragmentContainerView drawerGenresFragment;

  /**
   * These fields share names and ids with the listing binding, so code that only touches them
   * reads the same way against either layout.
   */
  @NonNull
  public final AppBarLayout listingAppBarLayout;

  @NonNull
  public final LinearLayoutCompat listingCollapsingItemsContainer;

  @NonNull
  public final CollapsingToolbarLayout listingCollapsingToolBar;

  @NonNull
  public final ConstraintLayout listingFragmentRoot;

  @NonNull
  public final TextView listingFrameNoResult;

  @NonNull
  public final CircularProgressIndicator listingProgressView;

  @NonNull
  public final RecyclerView listingRecyclerView;

  /**
   * Many parameters share types, such as the two DrawerView and the two FragmentContainerView
   * parameters. The argument order in bind's return must match this list exactly, or views land in
   * the wrong fields without any compile error.
   */
  private FragmentOnDemandRememberBinding(@NonNull ConstraintLayout rootView,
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

  @NonNull
  public static FragmentOnDemandRememberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnDemandRememberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that attachment is explicit. When attachToParent is true,
    // parent must be non-null or addView throws, and the view is added before bind can fail.
    View root = inflater.inflate(R.layout.fragment_on_demand_remember, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnDemandRememberBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // and its resource name is reported.
    int id;
    missingId: {
      // The drawer lookups come first. A layout missing both a drawer id and a listing id is
      // reported by the drawer id; for example, with drawer_genres_fragment and
      // listing_recyclerView both absent, the message names drawer_genres_fragment.
      id = R.id.drawer_channels_drawer;
      DrawerView drawerChannelsDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_channels_fragment;
      // The generic lookup casts to FragmentContainerView, so a different view class under this id
      // throws ClassCastException instead of the missing-view error.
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

      // Taken by cast rather than lookup. A root that is not a ConstraintLayout passes the seven
      // earlier checks and throws ClassCastException here.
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

      // Reached only when all eleven lookups returned a view. The root is passed twice, as the
      // private root and as listingFragmentRoot.
      return new FragmentOnDemandRememberBinding((ConstraintLayout) rootView,
          drawerChannelsDrawer, drawerChannelsFragment, drawerGenresDrawer, drawerGenresFragment,
          listingAppBarLayout, listingCollapsingItemsContainer, listingCollapsingToolBar,
          listingFragmentRoot, listingFrameNoResult, listingProgressView, listingRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only by a break. The message carries the resource name of the first missing id, so
    // bind never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
