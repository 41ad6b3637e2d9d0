/*
 * Binds the main screen layout to typed fields so callers reach its views without repeated id
 * lookups. A binding is obtained either through inflate, which builds the layout and then hands
 * the new root to bind, or through bind directly on a root that already exists. bind looks up
 * every required id in a fixed order, and for the two nested layouts it creates child bindings. It
 * then builds one immutable object holding them all. If any view is missing, no binding is
 * produced and a NullPointerException names the first missing id.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.DrawerView;
import de.jalvevia.R;

public final class ActivityCoreBinding implements ViewBinding {
  /**
   * Root of the layout, handed back by getRoot; its type is ConstraintLayout because bind casts
   * the root it is given to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DrawerView drawerChannelGroupsDrawer;

  @NonNull
  public final FragmentContainerView drawerChannelGroupsFragment;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final DrawerView drawerOnDemandFilterDrawer;

  @NonNull
  public final FragmentContainerView drawerOnDemandFragment;

  @NonNull
  public final FrameLayout frameCmp;

  @NonNull
  public final FrameLayout frameTrailerFullscreen;

  @NonNull
  public final FrameLayout main;

  /**
   * Holds a binding object rather than a view; the views inside the nested navigation drawer
   * layout are reached through that binding's own fields.
   */
  @NonNull
  public final NavigationDrawerBinding navigationDrawer;

  /**
   * Like navigationDrawer, this holds a child binding that bind created for the nested top
   * navigation bar layout.
   */
  @NonNull
  public final NavigationBarTopMainBinding navigationTopMain;

  @NonNull
  public final View parkFocus;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only once every
   * lookup has succeeded, so no public field is ever null.
   */
  private ActivityCoreBinding(@NonNull ConstraintLayout rootView,
      @NonNull DrawerView drawerChannelGroupsDrawer,
      @NonNull FragmentContainerView drawerChannelGroupsFragment,
      @NonNull DrawerLayout drawerLayout, @NonNull DrawerView drawerOnDemandFilterDrawer,
      @NonNull FragmentContainerView drawerOnDemandFragment, @NonNull FrameLayout frameCmp,
      @NonNull FrameLayout frameTrailerFullscreen, @NonNull FrameLayout main,
      @NonNull NavigationDrawerBinding navigationDrawer,
      @NonNull NavigationBarTopMainBinding navigationTopMain, @NonNull View parkFocus) {
    this.rootView = rootView;
    this.drawerChannelGroupsDrawer = drawerChannelGroupsDrawer;
    this.drawerChannelGroupsFragment = drawerChannelGroupsFragment;
    this.drawerLayout = drawerLayout;
    this.drawerOnDemandFilterDrawer = drawerOnDemandFilterDrawer;
    this.drawerOnDemandFragment = drawerOnDemandFragment;
    this.frameCmp = frameCmp;
    this.frameTrailerFullscreen = frameTrailerFullscreen;
    this.main = main;
    this.navigationDrawer = navigationDrawer;
    this.navigationTopMain = navigationTopMain;
    this.parkFocus = parkFocus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the layout's root gets no LayoutParams built from its XML layout
    // attributes and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is wanted: the parent is used only to build
    // LayoutParams, and inflate then returns the layout's own root instead of the parent, which is
    // what bind needs.
    View root = inflater.inflate(R.layout.activity_core, parent, false);
    // When attachToParent is true, parent must be non-null, or addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCoreBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Ids are checked one after another, and the first one missing is the one reported. For
    // example, if drawer_layout is absent but both channel group views exist, id holds
    // R.id.drawer_layout when the break runs.
    missingId: {
      id = R.id.drawer_channel_groups_drawer;
      DrawerView drawerChannelGroupsDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelGroupsDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_channel_groups_fragment;
      FragmentContainerView drawerChannelGroupsFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelGroupsFragment == null) {
        break missingId;
      }

      id = R.id.drawer_layout;
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_filter_drawer;
      DrawerView drawerOnDemandFilterDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFilterDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_on_demand_fragment;
      FragmentContainerView drawerOnDemandFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnDemandFragment == null) {
        break missingId;
      }

      id = R.id.frame_cmp;
      FrameLayout frameCmp = ViewBindings.findChildViewById(rootView, id);
      if (frameCmp == null) {
        break missingId;
      }

      id = R.id.frame_trailer_fullscreen;
      FrameLayout frameTrailerFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (frameTrailerFullscreen == null) {
        break missingId;
      }

      id = R.id.main;
      FrameLayout main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.navigation_drawer;
      View navigationDrawer = ViewBindings.findChildViewById(rootView, id);
      if (navigationDrawer == null) {
        break missingId;
      }
      // The nested binding is built right away, so a view missing inside the included drawer
      // layout throws from NavigationDrawerBinding.bind before the later ids here are checked.
      NavigationDrawerBinding binding_navigationDrawer = NavigationDrawerBinding.bind(navigationDrawer);

      id = R.id.navigation_top_main;
      View navigationTopMain = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMain == null) {
        break missingId;
      }
      NavigationBarTopMainBinding binding_navigationTopMain = NavigationBarTopMainBinding.bind(navigationTopMain);

      id = R.id.park_focus;
      View parkFocus = ViewBindings.findChildViewById(rootView, id);
      if (parkFocus == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed, so a root that is not a ConstraintLayout
      // fails with ClassCastException only when every child was found.
      return new ActivityCoreBinding((ConstraintLayout) rootView, drawerChannelGroupsDrawer,
          drawerChannelGroupsFragment, drawerLayout, drawerOnDemandFilterDrawer,
          drawerOnDemandFragment, frameCmp, frameTrailerFullscreen, main, binding_navigationDrawer,
          binding_navigationTopMain, parkFocus);
    }
    // getResourceName gives the full "package:type/entry" form, so the message ends in something
    // like id/drawer_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
