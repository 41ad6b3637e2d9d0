/*
 * Wraps the program handler layout, whose root FrameLayout also serves as the container field for
 * child fragments, so there are no children to look up. inflate builds the layout and passes its
 * root to bind, which only checks for null and casts.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.jalvevia.R;

public final class FragmentProgramHandlerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout programHandlerChildFragmentContainer;

  private FragmentProgramHandlerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout programHandlerChildFragmentContainer) {
    this.rootView = rootView;
    this.programHandlerChildFragmentContainer = programHandlerChildFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProgramHandlerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProgramHandlerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout params come from parent, but the view is attached only in the next step. Calling
    // this with attachToParent true and a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_program_handler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProgramHandlerBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would touch rootView before the cast. This check gives a
    // null argument a message that names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root and the container are one object. A root of any other type throws
    // ClassCastException here.
    FrameLayout programHandlerChildFragmentContainer = (FrameLayout) rootView;

    return new FragmentProgramHandlerBinding((FrameLayout) rootView,
        programHandlerChildFragmentContainer);
  }
}
