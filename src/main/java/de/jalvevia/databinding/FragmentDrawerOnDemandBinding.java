/*
 * Wraps the on-demand drawer layout, whose FrameLayout root is also the container exposed for
 * child fragments. bind does no id lookups. It checks the view for null and casts it, so the root
 * and the container field are the same object. The inflate overloads inflate the layout and pass
 * the result to bind.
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

public final class FragmentDrawerOnDemandBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same instance as rootView, so adding views here adds them to the root returned by getRoot.
   */
  @NonNull
  public final FrameLayout drawerOnDemandChildFragmentContainer;

  private FragmentDrawerOnDemandBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout drawerOnDemandChildFragmentContainer) {
    this.rootView = rootView;
    this.drawerOnDemandChildFragmentContainer = drawerOnDemandChildFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerOnDemandBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerOnDemandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because addView is called on it below.
    View root = inflater.inflate(R.layout.fragment_drawer_on_demand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerOnDemandBinding bind(@NonNull View rootView) {
    // With no child lookups, this null check is the only validation. It fails with the message
    // "rootView" instead of naming a missing id.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A view that is not a FrameLayout fails here with ClassCastException.
    FrameLayout drawerOnDemandChildFragmentContainer = (FrameLayout) rootView;

    return new FragmentDrawerOnDemandBinding((FrameLayout) rootView,
        drawerOnDemandChildFragmentContainer);
  }
}
