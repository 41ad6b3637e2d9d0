/*
 * Binds the views of the item_drawer_on_demand_filter layout (clear, extras and title text views
 * and a divider) to typed fields. inflate inflates that layout and passes the root to bind, which
 * can also be called directly. bind requires all four children under the root and throws a
 * NullPointerException naming the first absent one. getRoot returns the ConstraintLayout root.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class ItemDrawerOnDemandFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * itemClear, itemExtras and itemTitle are all the same widget TextView type. Only their ids tell
   * them apart.
   */
  @NonNull
  public final TextView itemClear;

  @NonNull
  public final View itemDivider;

  @NonNull
  public final TextView itemExtras;

  @NonNull
  public final TextView itemTitle;

  private ItemDrawerOnDemandFilterBinding(@NonNull ConstraintLayout rootView,
                                          @NonNull TextView itemClear, @NonNull View itemDivider,
                                          @NonNull TextView itemExtras, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemClear = itemClear;
    this.itemDivider = itemDivider;
    this.itemExtras = itemExtras;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerOnDemandFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerOnDemandFilterBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root and can be passed to bind.
    View root = inflater.inflate(R.layout.item_drawer_on_demand_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerOnDemandFilterBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // Children are checked in field order: clear, divider, extras, title. The first null stops the
    // lookups.
    missingId: {
      id = R.id.item_clear;
      TextView itemClear = ViewBindings.findChildViewById(rootView, id);
      if (itemClear == null) {
        break missingId;
      }

      id = R.id.item_divider;
      View itemDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemDivider == null) {
        break missingId;
      }

      id = R.id.item_extras;
      TextView itemExtras = ViewBindings.findChildViewById(rootView, id);
      if (itemExtras == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // The root cast happens only after every child lookup succeeded. A root of another type
      // throws ClassCastException here.
      return new ItemDrawerOnDemandFilterBinding((ConstraintLayout) rootView, itemClear, itemDivider,
          itemExtras, itemTitle);
    }
    // Only one id is reported even when several views are missing, because the block exits on the
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
