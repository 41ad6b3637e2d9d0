/*
 * Binds the fragment_theme layout, whose top view is a ScrollView, to its three radio buttons,
 * their radio group and an inner ConstraintLayout, each in a public final field. inflate creates
 * the tree and hands it to bind. bind checks each ID in order and throws naming the first one
 * missing; otherwise it constructs the binding, so no field is ever null.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.jalvevia.R;

public final class FragmentThemeBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is distinct from fragmentThemeRoot, which is a child looked up by ID.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioButton fragmentThemeRadioButtonDark;

  @NonNull
  public final RadioButton fragmentThemeRadioButtonLight;

  @NonNull
  public final RadioButton fragmentThemeRadioButtonSystem;

  @NonNull
  public final RadioGroup fragmentThemeRadioGroup;

  @NonNull
  public final ConstraintLayout fragmentThemeRoot;

  private FragmentThemeBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton fragmentThemeRadioButtonDark,
      @NonNull RadioButton fragmentThemeRadioButtonLight,
      @NonNull RadioButton fragmentThemeRadioButtonSystem,
      @NonNull RadioGroup fragmentThemeRadioGroup,
      @NonNull ConstraintLayout fragmentThemeRoot) {
    this.rootView = rootView;
    this.fragmentThemeRadioButtonDark = fragmentThemeRadioButtonDark;
    this.fragmentThemeRadioButtonLight = fragmentThemeRadioButtonLight;
    this.fragmentThemeRadioButtonSystem = fragmentThemeRadioButtonSystem;
    this.fragmentThemeRadioGroup = fragmentThemeRadioGroup;
    this.fragmentThemeRoot = fragmentThemeRoot;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThemeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching by hand after inflating keeps the returned root the ScrollView. attachToParent
    // true requires a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_theme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentThemeBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // Setting id before every lookup lets the throw name the first missing view. With only the
      // system radio button absent, id holds fragment_theme_radio_button_system at the break.
      id = R.id.fragment_theme_radio_button_dark;
      RadioButton fragmentThemeRadioButtonDark = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeRadioButtonDark == null) {
        break missingId;
      }

      id = R.id.fragment_theme_radio_button_light;
      RadioButton fragmentThemeRadioButtonLight = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeRadioButtonLight == null) {
        break missingId;
      }

      id = R.id.fragment_theme_radio_button_system;
      RadioButton fragmentThemeRadioButtonSystem = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeRadioButtonSystem == null) {
        break missingId;
      }

      id = R.id.fragment_theme_radio_group;
      RadioGroup fragmentThemeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeRadioGroup == null) {
        break missingId;
      }

      // Searched below rootView like the others, so the ScrollView's own ID does not satisfy this
      // lookup.
      id = R.id.fragment_theme_root;
      ConstraintLayout fragmentThemeRoot = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeRoot == null) {
        break missingId;
      }

      // Cast only after all five lookups succeed. A ViewGroup root that is not a ScrollView throws
      // ClassCastException here.
      return new FragmentThemeBinding((ScrollView) rootView, fragmentThemeRadioButtonDark,
          fragmentThemeRadioButtonLight, fragmentThemeRadioButtonSystem, fragmentThemeRadioGroup,
          fragmentThemeRoot);
    }
    // Converts the missed ID to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
