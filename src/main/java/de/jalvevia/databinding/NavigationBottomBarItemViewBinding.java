/*
 * Wraps a parent into which the navigation_bottom_bar_item_view layout is inflated. The layout's
 * own views are not exposed, so the binding only holds that parent as its root. inflate attaches
 * the layout to the parent and then binds the parent.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.jalvevia.R;

public final class NavigationBottomBarItemViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private NavigationBottomBarItemViewBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBottomBarItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.navigation_bottom_bar_item_view, parent);
    return bind(parent);
  }

  @NonNull
  public static NavigationBottomBarItemViewBinding bind(@NonNull View rootView) {
    // bind does no view lookups, so this null check is its only validation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NavigationBottomBarItemViewBinding(rootView);
  }
}
