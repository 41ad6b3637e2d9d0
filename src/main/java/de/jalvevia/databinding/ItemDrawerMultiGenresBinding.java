/*
 * Binds the views of the item_drawer_multi_genres layout, which has the genre row's corner view,
 * divider, icon and title plus a MaterialCheckBox, to typed fields. Its ids match those bound by
 * ItemDrawerGenresBinding, with drawer_genres_item_checkbox added. inflate builds the view tree
 * from item_drawer_multi_genres and delegates to bind. bind resolves the five children in a fixed
 * order and throws a NullPointerException naming the first one that is absent. getRoot returns the
 * layout's ConstraintLayout root.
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

import com.google.android.material.checkbox.MaterialCheckBox;

import de.evlator.tele.ui.ColoredCornerView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class ItemDrawerMultiGenresBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * MaterialCheckBox from the Material Components library, looked up first in bind.
   */
  @NonNull
  public final MaterialCheckBox drawerGenresItemCheckbox;

  @NonNull
  public final ColoredCornerView drawerGenresItemColoredCornerView;

  @NonNull
  public final View drawerGenresItemDivider;

  @NonNull
  public final ImageView drawerGenresItemIcon;

  @NonNull
  public final TextView drawerGenresItemTitle;

  private ItemDrawerMultiGenresBinding(@NonNull ConstraintLayout rootView,
                                       @NonNull MaterialCheckBox drawerGenresItemCheckbox,
                                       @NonNull ColoredCornerView drawerGenresItemColoredCornerView,
                                       @NonNull View drawerGenresItemDivider,
                                       @NonNull ImageView drawerGenresItemIcon,
                                       @NonNull TextView drawerGenresItemTitle) {
    this.rootView = rootView;
    this.drawerGenresItemCheckbox = drawerGenresItemCheckbox;
    this.drawerGenresItemColoredCornerView = drawerGenresItemColoredCornerView;
    this.drawerGenresItemDivider = drawerGenresItemDivider;
    this.drawerGenresItemIcon = drawerGenresItemIcon;
    this.drawerGenresItemTitle = drawerGenresItemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerMultiGenresBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerMultiGenresBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, which bind needs, rather than the
    // parent.
    View root = inflater.inflate(R.layout.item_drawer_multi_genres, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerMultiGenresBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // Five required lookups run in field order, starting with the checkbox. Any one returning null
    // leaves the block with id set to that view's id.
    missingId: {
      id = R.id.drawer_genres_item_checkbox;
      MaterialCheckBox drawerGenresItemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresItemCheckbox == null) {
        break missingId;
      }

      id = R.id.drawer_genres_item_colored_corner_view;
      // The corner view must be of type ColoredCornerView. The result is assigned straight to that
      // type with no explicit cast.
      ColoredCornerView drawerGenresItemColoredCornerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresItemColoredCornerView == null) {
        break missingId;
      }

      id = R.id.drawer_genres_item_divider;
      View drawerGenresItemDivider = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresItemDivider == null) {
        break missingId;
      }

      id = R.id.drawer_genres_item_icon;
      ImageView drawerGenresItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresItemIcon == null) {
        break missingId;
      }

      id = R.id.drawer_genres_item_title;
      TextView drawerGenresItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresItemTitle == null) {
        break missingId;
      }

      // Reached only when all five children were found. The root cast throws ClassCastException if
      // the layout root is not a ConstraintLayout.
      return new ItemDrawerMultiGenresBinding((ConstraintLayout) rootView,
          drawerGenresItemCheckbox, drawerGenresItemColoredCornerView, drawerGenresItemDivider,
          drawerGenresItemIcon, drawerGenresItemTitle);
    }
    // Example: with the checkbox present but the corner view missing, id was last set to
    // R.id.drawer_genres_item_colored_corner_view, so that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
