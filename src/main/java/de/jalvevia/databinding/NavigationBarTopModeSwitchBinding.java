/*
 * Binds the views of the navigation_bar_top_mode_switch layout, whose contents are inflated
 * straight into a caller-supplied parent rather than under a root of their own. inflate adds the
 * layout's views to that parent and hands the parent to bind. bind looks up eight required child
 * views by ID in a fixed order and stores them, together with the parent as root, in final fields.
 * Callers reach the widgets through the public fields and the container through getRoot. A missing
 * view makes bind throw instead of returning a partly filled binding.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.SplitterView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class NavigationBarTopModeSwitchBinding implements ViewBinding {
  /**
   * Holds the view passed to bind. When the binding comes from inflate this is the caller's
   * parent, not a view from the layout file, so getRoot returns that parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ConstraintLayout navigationTopModeSwitch;

  @NonNull
  public final SplitterView navigationTopModeSwitchBackground;

  @NonNull
  public final View navigationTopModeSwitchBtnOnDemand;

  @NonNull
  public final View navigationTopModeSwitchBtnTvProgram;

  @NonNull
  public final TextView navigationTopModeSwitchCounterOnDemand;

  @NonNull
  public final TextView navigationTopModeSwitchCounterTvProgram;

  @NonNull
  public final TextView navigationTopModeSwitchTextOnDemand;

  @NonNull
  public final TextView navigationTopModeSwitchTextTvProgram;

  private NavigationBarTopModeSwitchBinding(@NonNull View rootView,
      @NonNull ConstraintLayout navigationTopModeSwitch,
      @NonNull SplitterView navigationTopModeSwitchBackground,
      @NonNull View navigationTopModeSwitchBtnOnDemand,
      @NonNull View navigationTopModeSwitchBtnTvProgram,
      @NonNull TextView navigationTopModeSwitchCounterOnDemand,
      @NonNull TextView navigationTopModeSwitchCounterTvProgram,
      @NonNull TextView navigationTopModeSwitchTextOnDemand,
      @NonNull TextView navigationTopModeSwitchTextTvProgram) {
    this.rootView = rootView;
    this.navigationTopModeSwitch = navigationTopModeSwitch;
    this.navigationTopModeSwitchBackground = navigationTopModeSwitchBackground;
    this.navigationTopModeSwitchBtnOnDemand = navigationTopModeSwitchBtnOnDemand;
    this.navigationTopModeSwitchBtnTvProgram = navigationTopModeSwitchBtnTvProgram;
    this.navigationTopModeSwitchCounterOnDemand = navigationTopModeSwitchCounterOnDemand;
    this.navigationTopModeSwitchCounterTvProgram = navigationTopModeSwitchCounterTvProgram;
    this.navigationTopModeSwitchTextOnDemand = navigationTopModeSwitchTextOnDemand;
    this.navigationTopModeSwitchTextTvProgram = navigationTopModeSwitchTextTvProgram;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBarTopModeSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not checked at run time, so this explicit test makes a null
    // parent fail here with the message "parent" before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, this overload attaches the inflated views to
    // parent. The returned view is not kept because bind searches parent itself.
    inflater.inflate(R.layout.navigation_bar_top_mode_switch, parent);
    return bind(parent);
  }

  @NonNull
  public static NavigationBarTopModeSwitchBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up. When a lookup fails the labeled block is left with
    // id still naming that view, which the error message after the block relies on.
    int id;
    missingId: {
      id = R.id.navigation_top_mode_switch;
      ConstraintLayout navigationTopModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitch == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_background;
      SplitterView navigationTopModeSwitchBackground = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchBackground == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_btn_on_demand;
      View navigationTopModeSwitchBtnOnDemand = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchBtnOnDemand == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_btn_tv_program;
      View navigationTopModeSwitchBtnTvProgram = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchBtnTvProgram == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_counter_on_demand;
      TextView navigationTopModeSwitchCounterOnDemand = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchCounterOnDemand == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_counter_tv_program;
      TextView navigationTopModeSwitchCounterTvProgram = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchCounterTvProgram == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_text_on_demand;
      TextView navigationTopModeSwitchTextOnDemand = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchTextOnDemand == null) {
        break missingId;
      }

      id = R.id.navigation_top_mode_switch_text_tv_program;
      TextView navigationTopModeSwitchTextTvProgram = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopModeSwitchTextTvProgram == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded, so every view field of the binding is
      // non-null.
      return new NavigationBarTopModeSwitchBinding(rootView, navigationTopModeSwitch,
          navigationTopModeSwitchBackground, navigationTopModeSwitchBtnOnDemand,
          navigationTopModeSwitchBtnTvProgram, navigationTopModeSwitchCounterOnDemand,
          navigationTopModeSwitchCounterTvProgram, navigationTopModeSwitchTextOnDemand,
          navigationTopModeSwitchTextTvProgram);
    }
    // Example: if the first four views are found but navigation_top_mode_switch_counter_on_demand
    // is not, id still holds that ID and the exception reads "Missing required view with ID: "
    // followed by its full resource name. The later views are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
