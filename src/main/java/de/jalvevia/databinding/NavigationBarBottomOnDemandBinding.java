/*
 * Binds the on-demand variant of the bottom navigation bar, whose views are inflated directly into
 * a caller's container. inflate attaches the layout to parent and binds parent, so parent is the
 * root this binding returns. bind then looks up an inner ConstraintLayout, two dividers, a top
 * line and three NavigationBottomBarItemView entries in a fixed order. It throws a
 * NullPointerException naming the first id it cannot find.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.NavigationBottomBarItemView;
import de.jalvevia.R;

public final class NavigationBarBottomOnDemandBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Uses the same navigation_bottom_main and divider ids that the main bottom bar binds, so the
   * same field names point at this layout's views.
   */
  @NonNull
  public final ConstraintLayout navigationBottomMain;

  @NonNull
  public final View navigationBottomMainDiv01;

  @NonNull
  public final View navigationBottomMainDiv02;

  @NonNull
  public final View navigationBottomMainTopLine;

  /**
   * The three screen-type fields use the same item view class as the main bottom bar's entries.
   */
  @NonNull
  public final NavigationBottomBarItemView screenTypeHighlightsOnDemand;

  @NonNull
  public final NavigationBottomBarItemView screenTypeOnDemandAll;

  @NonNull
  public final NavigationBottomBarItemView screenTypeOnDemandNew;

  private NavigationBarBottomOnDemandBinding(@NonNull View rootView,
      @NonNull ConstraintLayout navigationBottomMain, @NonNull View navigationBottomMainDiv01,
      @NonNull View navigationBottomMainDiv02, @NonNull View navigationBottomMainTopLine,
      @NonNull NavigationBottomBarItemView screenTypeHighlightsOnDemand,
      @NonNull NavigationBottomBarItemView screenTypeOnDemandAll,
      @NonNull NavigationBottomBarItemView screenTypeOnDemandNew) {
    this.rootView = rootView;
    this.navigationBottomMain = navigationBottomMain;
    this.navigationBottomMainDiv01 = navigationBottomMainDiv01;
    this.navigationBottomMainDiv02 = navigationBottomMainDiv02;
    this.navigationBottomMainTopLine = navigationBottomMainTopLine;
    this.screenTypeHighlightsOnDemand = screenTypeHighlightsOnDemand;
    this.screenTypeOnDemandAll = screenTypeOnDemandAll;
    this.screenTypeOnDemandNew = screenTypeOnDemandNew;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBarBottomOnDemandBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent up front, with a message that is just the parameter name, because the
    // views have no other place to go.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent. The returned view is parent itself, so it is not
    // kept.
    inflater.inflate(R.layout.navigation_bar_bottom_on_demand, parent);

    return bind(parent);
  }

  @NonNull
  public static NavigationBarBottomOnDemandBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups run in order. A layout lacking only screenTypeOnDemandAll passes the first
    // five and leaves id at R.id.screenTypeOnDemandAll when the block is left.
    missingId: {
      id = R.id.navigation_bottom_main;
      ConstraintLayout navigationBottomMain = ViewBindings.findChildViewById(rootView, id);
      if (navigationBottomMain == null) {
        break missingId;
      }

      id = R.id.navigation_bottom_main_div_01;
      View navigationBottomMainDiv01 = ViewBindings.findChildViewById(rootView, id);
      if (navigationBottomMainDiv01 == null) {
        break missingId;
      }

      id = R.id.navigation_bottom_main_div_02;
      View navigationBottomMainDiv02 = ViewBindings.findChildViewById(rootView, id);
      if (navigationBottomMainDiv02 == null) {
        break missingId;
      }

      id = R.id.navigation_bottom_main_top_line;
      View navigationBottomMainTopLine = ViewBindings.findChildViewById(rootView, id);
      if (navigationBottomMainTopLine == null) {
        break missingId;
      }

      id = R.id.screenTypeHighlightsOnDemand;
      NavigationBottomBarItemView screenTypeHighlightsOnDemand = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeHighlightsOnDemand == null) {
        break missingId;
      }

      id = R.id.screenTypeOnDemandAll;
      NavigationBottomBarItemView screenTypeOnDemandAll = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeOnDemandAll == null) {
        break missingId;
      }

      id = R.id.screenTypeOnDemandNew;
      NavigationBottomBarItemView screenTypeOnDemandNew = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeOnDemandNew == null) {
        break missingId;
      }

      return new NavigationBarBottomOnDemandBinding(rootView, navigationBottomMain,
          navigationBottomMainDiv01, navigationBottomMainDiv02, navigationBottomMainTopLine,
          screenTypeHighlightsOnDemand, screenTypeOnDemandAll, screenTypeOnDemandNew);
    }
    // getResourceName yields a package:type/entry name, so the message shows the id's name rather
    // than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
