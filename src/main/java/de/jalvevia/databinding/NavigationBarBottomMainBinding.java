/*
 * Wraps a bottom navigation bar whose views are inflated straight into a caller's container rather
 * than under a root of their own. inflate adds the layout to parent and binds parent itself, so
 * the binding's root is that container. bind collects an inner ConstraintLayout, three dividers, a
 * top line and four NavigationBottomBarItemView entries by id. The lookups run in a fixed order,
 * and the first missing one aborts with a NullPointerException naming it, so every field of a
 * built binding is non-null.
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

public final class NavigationBarBottomMainBinding implements ViewBinding {
  /**
   * Typed as View rather than ConstraintLayout because it is whatever container the views were
   * added to.
   */
  @NonNull
  private final View rootView;

  /**
   * A child ConstraintLayout found by id, separate from the root container.
   */
  @NonNull
  public final ConstraintLayout navigationBottomMain;

  @NonNull
  public final View navigationBottomMainDiv01;

  @NonNull
  public final View navigationBottomMainDiv02;

  @NonNull
  public final View navigationBottomMainDiv03;

  @NonNull
  public final View navigationBottomMainTopLine;

  @NonNull
  public final NavigationBottomBarItemView screenTypeChannels;

  @NonNull
  public final NavigationBottomBarItemView screenTypeGenres;

  @NonNull
  public final NavigationBottomBarItemView screenTypeHighlights;

  @NonNull
  public final NavigationBottomBarItemView screenTypeProgram;

  private NavigationBarBottomMainBinding(@NonNull View rootView,
      @NonNull ConstraintLayout navigationBottomMain, @NonNull View navigationBottomMainDiv01,
      @NonNull View navigationBottomMainDiv02, @NonNull View navigationBottomMainDiv03,
      @NonNull View navigationBottomMainTopLine,
      @NonNull NavigationBottomBarItemView screenTypeChannels,
      @NonNull NavigationBottomBarItemView screenTypeGenres,
      @NonNull NavigationBottomBarItemView screenTypeHighlights,
      @NonNull NavigationBottomBarItemView screenTypeProgram) {
    this.rootView = rootView;
    this.navigationBottomMain = navigationBottomMain;
    this.navigationBottomMainDiv01 = navigationBottomMainDiv01;
    this.navigationBottomMainDiv02 = navigationBottomMainDiv02;
    this.navigationBottomMainDiv03 = navigationBottomMainDiv03;
    this.navigationBottomMainTopLine = navigationBottomMainTopLine;
    this.screenTypeChannels = screenTypeChannels;
    this.screenTypeGenres = screenTypeGenres;
    this.screenTypeHighlights = screenTypeHighlights;
    this.screenTypeProgram = screenTypeProgram;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only this two-argument form exists, because the views are always added to an existing
   * container.
   */
  @NonNull
  public static NavigationBarBottomMainBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly even though the parameter is annotated @NonNull, since the annotation
    // alone does not stop a null at run time. The message is just the parameter name.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the result to parent and returns parent, so the return
    // value is dropped and parent is passed to bind.
    inflater.inflate(R.layout.navigation_bar_bottom_main, parent);

    // bind searches below parent, so every required id must resolve inside that container.
    return bind(parent);
  }

  @NonNull
  public static NavigationBarBottomMainBinding bind(@NonNull View rootView) {
    // id tracks the current lookup so the code after the block knows which of the nine views was
    // missing. For example, if only screenTypeGenres is absent, the first six lookups pass and id
    // ends at R.id.screenTypeGenres.
    int id;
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

      id = R.id.navigation_bottom_main_div_03;
      View navigationBottomMainDiv03 = ViewBindings.findChildViewById(rootView, id);
      if (navigationBottomMainDiv03 == null) {
        break missingId;
      }

      id = R.id.navigation_bottom_main_top_line;
      View navigationBottomMainTopLine = ViewBindings.findChildViewById(rootView, id);
      if (navigationBottomMainTopLine == null) {
        break missingId;
      }

      id = R.id.screenTypeChannels;
      NavigationBottomBarItemView screenTypeChannels = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeChannels == null) {
        break missingId;
      }

      id = R.id.screenTypeGenres;
      NavigationBottomBarItemView screenTypeGenres = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeGenres == null) {
        break missingId;
      }

      id = R.id.screenTypeHighlights;
      NavigationBottomBarItemView screenTypeHighlights = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeHighlights == null) {
        break missingId;
      }

      id = R.id.screenTypeProgram;
      NavigationBottomBarItemView screenTypeProgram = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeProgram == null) {
        break missingId;
      }

      // No cast here, unlike the root-owning bindings, since rootView may be any container type.
      return new NavigationBarBottomMainBinding(rootView, navigationBottomMain,
          navigationBottomMainDiv01, navigationBottomMainDiv02, navigationBottomMainDiv03,
          navigationBottomMainTopLine, screenTypeChannels, screenTypeGenres, screenTypeHighlights,
          screenTypeProgram);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
