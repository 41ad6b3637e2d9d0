/*
 * Binds the item_drawer_channels layout, a ConstraintLayout root with a divider, an icon and a
 * title. bind looks up the three children by id in that order. It returns a binding whose fields
 * are all non-null, or throws a NullPointerException naming the first child that is missing.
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

public final class ItemDrawerChannelsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so a view of any type with this id satisfies the lookup.
   */
  @NonNull
  public final View drawerChannelsItemDivider;

  @NonNull
  public final ImageView drawerChannelsItemIcon;

  @NonNull
  public final TextView drawerChannelsItemTitle;

  private ItemDrawerChannelsBinding(@NonNull ConstraintLayout rootView,
      @NonNull View drawerChannelsItemDivider, @NonNull ImageView drawerChannelsItemIcon,
      @NonNull TextView drawerChannelsItemTitle) {
    this.rootView = rootView;
    this.drawerChannelsItemDivider = drawerChannelsItemDivider;
    this.drawerChannelsItemIcon = drawerChannelsItemIcon;
    this.drawerChannelsItemTitle = drawerChannelsItemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from one and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any parent here only shapes the layout params; attaching is left to addView so it is done
    // once, and a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.item_drawer_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerChannelsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Order decides the error: with the divider present but the icon and title missing, id ends
      // as R.id.drawer_channels_item_icon and the title is never looked up.
      id = R.id.drawer_channels_item_divider;
      View drawerChannelsItemDivider = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsItemDivider == null) {
        break missingId;
      }

      id = R.id.drawer_channels_item_icon;
      ImageView drawerChannelsItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsItemIcon == null) {
        break missingId;
      }

      id = R.id.drawer_channels_item_title;
      TextView drawerChannelsItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsItemTitle == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after all three lookups pass, and it throws
      // ClassCastException for a root of another type.
      return new ItemDrawerChannelsBinding((ConstraintLayout) rootView, drawerChannelsItemDivider,
          drawerChannelsItemIcon, drawerChannelsItemTitle);
    }
    // getResourceName resolves the id in the root's resources to its full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
