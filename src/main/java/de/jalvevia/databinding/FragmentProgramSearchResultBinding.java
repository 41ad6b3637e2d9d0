/*
 * Holds references to the program search result screen's views: two DrawerView and two
 * FragmentContainerView children, the listing RecyclerView, the app bar and collapsing toolbar
 * parts, a no-result text and a progress indicator. inflate builds the layout and passes its root
 * to bind. bind looks up the eleven required children under the root and calls the private
 * constructor only when all are found. The root ConstraintLayout doubles as searchFragmentRoot, so
 * getRoot and that field return the same view. Any missing child stops binding with a
 * NullPointerException that names its resource.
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

public final class FragmentProgramSearchResultBinding implements ViewBinding {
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
  public final RecyclerView listingRecyclerView;

  @NonNull
  public final AppBarLayout searchAppBarLayout;

  @NonNull
  public final FrameLayout searchCollapsingItemsContainer;

  @NonNull
  public final CollapsingToolbarLayout searchCollapsingToolBar;

  @NonNull
  public final CoordinatorLayout searchCoordinatorLayout;

  /**
   * bind assigns the root itself here rather than a looked-up child, so this always equals
   * rootView.
   */
  @NonNull
  public final ConstraintLayout searchFragmentRoot;

  @NonNull
  public final TextView searchNoResultText;

  @NonNull
  public final CircularProgressIndicator searchProgressView;

  /**
   * Private, so instances exist only through bind, after every view has been found non-null.
   */
  private FragmentProgramSearchResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull DrawerView drawerChannelsDrawer,
      @NonNull FragmentContainerView drawerChannelsFragment,
      @NonNull DrawerView drawerGenresDrawer, @NonNull FragmentContainerView drawerGenresFragment,
      @NonNull RecyclerView listingRecyclerView, @NonNull AppBarLayout searchAppBarLayout,
      @NonNull FrameLayout searchCollapsingItemsContainer,
      @NonNull CollapsingToolbarLayout searchCollapsingToolBar,
      @NonNull CoordinatorLayout searchCoordinatorLayout,
      @NonNull ConstraintLayout searchFragmentRoot, @NonNull TextView searchNoResultText,
      @NonNull CircularProgressIndicator searchProgressView) {
    this.rootView = rootView;
    this.drawerChannelsDrawer = drawerChannelsDrawer;
    this.drawerChannelsFragment = drawerChannelsFragment;
    this.drawerGenresDrawer = drawerGenresDrawer;
    this.drawerGenresFragment = drawerGenresFragment;
    this.listingRecyclerView = listingRecyclerView;
    this.searchAppBarLayout = searchAppBarLayout;
    this.searchCollapsingItemsContainer = searchCollapsingItemsContainer;
    this.searchCollapsingToolBar = searchCollapsingToolBar;
    this.searchCoordinatorLayout = searchCoordinatorLayout;
    this.searchFragmentRoot = searchFragmentRoot;
    this.searchNoResultText = searchNoResultText;
    this.searchProgressView = searchProgressView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProgramSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProgramSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params during inflation, and the root is added in the next step.
    // So attachToParent true needs a non-null parent, or addView fails.
    View root = inflater.inflate(R.layout.fragment_program_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProgramSearchResultBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Lookups run in a fixed order, and each sets id before its null check, so the first missing
    // view is the one reported. For example, if drawer_genres_drawer is absent, the block breaks
    // with id holding it, and the listing, app bar and later views are never searched.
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

      // The R field names follow the layout's ids exactly, including mixed-case ones such as
      // listing_recyclerView and search_progressView. Renaming an id in the layout therefore
      // renames the constant used here.
      id = R.id.listing_recyclerView;
      RecyclerView listingRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (listingRecyclerView == null) {
        break missingId;
      }

      id = R.id.search_app_bar_layout;
      AppBarLayout searchAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchAppBarLayout == null) {
        break missingId;
      }

      id = R.id.search_collapsing_items_container;
      FrameLayout searchCollapsingItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchCollapsingItemsContainer == null) {
        break missingId;
      }

      id = R.id.search_collapsing_tool_bar;
      CollapsingToolbarLayout searchCollapsingToolBar = ViewBindings.findChildViewById(rootView, id);
      if (searchCollapsingToolBar == null) {
        break missingId;
      }

      id = R.id.search_coordinator_layout;
      CoordinatorLayout searchCoordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchCoordinatorLayout == null) {
        break missingId;
      }

      // This cast sits among the lookups, so it is reached only after the first nine children were
      // found. A root that is not a ConstraintLayout throws ClassCastException here unless an
      // earlier lookup has already broken out.
      ConstraintLayout searchFragmentRoot = (ConstraintLayout) rootView;

      id = R.id.search_no_result_text;
      TextView searchNoResultText = ViewBindings.findChildViewById(rootView, id);
      if (searchNoResultText == null) {
        break missingId;
      }

      id = R.id.search_progressView;
      CircularProgressIndicator searchProgressView = ViewBindings.findChildViewById(rootView, id);
      if (searchProgressView == null) {
        break missingId;
      }

      return new FragmentProgramSearchResultBinding((ConstraintLayout) rootView,
          drawerChannelsDrawer, drawerChannelsFragment, drawerGenresDrawer, drawerGenresFragment,
          listingRecyclerView, searchAppBarLayout, searchCollapsingItemsContainer,
          searchCollapsingToolBar, searchCoordinatorLayout, searchFragmentRoot, searchNoResultText,
          searchProgressView);
    }
    // Reached only through a break. getResourceName gives the package:type/entry form, so the
    // message reads like "Missing required view with ID: <package>:id/search_progressView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
