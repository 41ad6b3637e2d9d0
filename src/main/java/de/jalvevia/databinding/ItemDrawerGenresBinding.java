/*
 * Binds the views of the item_drawer_genres layout (corner view, divider, icon and title) to typed
 * fields on one object. inflate produces a root from that layout and passes it to bind; a root
 * inflated elsewhere can go to bind directly. bind looks up each child under the root in a fixed
 * order. The first child that is absent stops the lookups and becomes a NullPointerException
 * carrying its resource name. The root itself is exposed only through getRoot.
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

import de.evlator.tele.ui.ColoredCornerView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class ItemDrawerGenresBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ColoredCornerView drawerGenresItemColoredCornerView;

  @NonNull
  public final View drawerGenresItemDivider;

  @NonNull
  public final ImageView drawerGenresItemIcon;

  @NonNull
  public final TextView drawerGenresItemTitle;

  private ItemDrawerGenresBinding(@NonNull ConstraintLayout rootView,
                                  @NonNull ColoredCornerView drawerGenresItemColoredCornerView,
                                  @NonNull View drawerGenresItemDivider,
                                  @NonNull ImageView drawerGenresItemIcon,
                                  @NonNull TextView drawerGenresItemTitle) {
    this.rootView = rootView;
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
  public static ItemDrawerGenresBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerGenresBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout root itself. The
    // optional attach then happens on the next step.
    View root = inflater.inflate(R.layout.item_drawer_genres, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerGenresBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // Lookups run in field order: corner view, divider, icon, title. id always holds the id of the
    // lookup that failed when the block is left.
    missingId: {
      id = R.id.drawer_genres_item_colored_corner_view;
      ColoredCornerView drawerGenresItemColoredCornerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresItemColoredCornerView == null) {
        break missingId;
      }

      id = R.id.drawer_genres_item_divider;
      // The divider is bound as a plain View, so no cast to a narrower widget type is needed for
      // it.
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

      // The root is cast only here, after all four children were found. A root that is not a
      // ConstraintLayout fails with ClassCastException rather than the missing-view error.
      return new ItemDrawerGenresBinding((ConstraintLayout) rootView,
          drawerGenresItemColoredCornerView, drawerGenresItemDivider, drawerGenresItemIcon,
          drawerGenresItemTitle);
    }
    // getResourceName returns the package-qualified name. For example, a missing title gives a
    // message ending in id/drawer_genres_item_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
