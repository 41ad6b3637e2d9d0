/*
 * Binds the views of the item_drawer_channels_search layout to typed fields, so callers reach them
 * without their own lookups. The inflate overloads inflate that layout and hand the new root to
 * bind. Callers that already hold an inflated root can call bind directly. bind checks that each
 * required child exists and throws with the missing view's resource name if one does not. The
 * container field and getRoot return the same ConstraintLayout, because bind takes both from the
 * layout root.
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

import de.evlator.widget.EditText;
import de.jalvevia.R;

public final class ItemDrawerChannelsSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind assigns both from the layout root and does no separate
   * lookup.
   */
  @NonNull
  public final ConstraintLayout drawerChannelsItemSearchContainer;

  @NonNull
  public final EditText drawerChannelsItemSearchEditText;

  @NonNull
  public final ImageView drawerChannelsItemSearchIcon;

  private ItemDrawerChannelsSearchBinding(@NonNull ConstraintLayout rootView,
                                          @NonNull ConstraintLayout drawerChannelsItemSearchContainer,
                                          @NonNull EditText drawerChannelsItemSearchEditText,
                                          @NonNull ImageView drawerChannelsItemSearchIcon) {
    this.rootView = rootView;
    this.drawerChannelsItemSearchContainer = drawerChannelsItemSearchContainer;
    this.drawerChannelsItemSearchEditText = drawerChannelsItemSearchEditText;
    this.drawerChannelsItemSearchIcon = drawerChannelsItemSearchIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflated root is not attached to anything and gets no layout
   * params from a parent.
   */
  @NonNull
  public static ItemDrawerChannelsSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because parent.addView is
   * called on it.
   */
  @NonNull
  public static ItemDrawerChannelsSearchBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
    // Inflating with the parent but attachToRoot false lets the parent supply layout params, while
    // this method does the attaching itself.
    View root = inflater.inflate(R.layout.item_drawer_channels_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerChannelsSearchBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      // The cast throws ClassCastException if the layout root is not a ConstraintLayout. This step
      // has no lookup, so it can never break out of the block.
      ConstraintLayout drawerChannelsItemSearchContainer = (ConstraintLayout) rootView;

      id = R.id.drawer_channels_item_search_edit_text;
      EditText drawerChannelsItemSearchEditText = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsItemSearchEditText == null) {
        break missingId;
      }

      id = R.id.drawer_channels_item_search_icon;
      ImageView drawerChannelsItemSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsItemSearchIcon == null) {
        break missingId;
      }

      return new ItemDrawerChannelsSearchBinding((ConstraintLayout) rootView,
          drawerChannelsItemSearchContainer, drawerChannelsItemSearchEditText,
          drawerChannelsItemSearchIcon);
    }
    // Only the first missing view in check order is reported. If both children are absent, the
    // message names the edit text's id, because the block is left before the icon is looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
