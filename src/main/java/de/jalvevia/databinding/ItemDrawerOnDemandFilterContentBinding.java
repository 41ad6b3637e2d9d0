/*
 * Binds the views of the item_drawer_on_demand_filter_content layout (divider, icon and title) to
 * typed fields. inflate inflates that layout and delegates to bind. bind can also wrap an existing
 * root. bind requires all three children and throws a NullPointerException with the first absent
 * view's resource name. getRoot returns the layout's ConstraintLayout root.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class ItemDrawerOnDemandFilterContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound as a plain View, so any view type with the item_divider id satisfies the lookup.
   */
  @NonNull
  public final View itemDivider;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemTitle;

  private ItemDrawerOnDemandFilterContentBinding(@NonNull ConstraintLayout rootView,
                                                 @NonNull View itemDivider, @NonNull ImageView itemIcon,
                                                 @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemDivider = itemDivider;
    this.itemIcon = itemIcon;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerOnDemandFilterContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerOnDemandFilterContentBinding inflate(@NonNull LayoutInflater inflater,
                                                               @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root, which bind then binds.
    View root = inflater.inflate(R.layout.item_drawer_on_demand_filter_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerOnDemandFilterContentBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // Lookups run divider, icon, title. id keeps the id of the lookup that returned null.
    missingId: {
      id = R.id.item_divider;
      View itemDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemDivider == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // Reached only with all three children found. The root cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ItemDrawerOnDemandFilterContentBinding((ConstraintLayout) rootView, itemDivider,
          itemIcon, itemTitle);
    }
    // For example, a layout that lacks item_icon reports that name, even if item_title is also
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
