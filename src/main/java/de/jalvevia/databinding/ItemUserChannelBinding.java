/*
 * Gives typed access to the divider, the four icons and the title of a user channel row, alongside
 * its ConstraintLayout root. Creation goes through inflate, which builds the row and delegates to
 * bind. bind resolves all six children in declaration order and stops at the first id it cannot
 * find, reporting that id's resource name in a NullPointerException. Nothing is looked up again
 * after construction, so the fields stay fixed for the binding's life.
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

public final class ItemUserChannelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a plain View, so a view of any type with this id satisfies the lookup.
   */
  @NonNull
  public final View itemUserChannelDivider;

  @NonNull
  public final ImageView itemUserChannelIconAdd;

  @NonNull
  public final ImageView itemUserChannelIconChannel;

  @NonNull
  public final ImageView itemUserChannelIconDrag;

  @NonNull
  public final ImageView itemUserChannelIconRemove;

  @NonNull
  public final TextView itemUserChannelTitle;

  private ItemUserChannelBinding(@NonNull ConstraintLayout rootView,
      @NonNull View itemUserChannelDivider, @NonNull ImageView itemUserChannelIconAdd,
      @NonNull ImageView itemUserChannelIconChannel, @NonNull ImageView itemUserChannelIconDrag,
      @NonNull ImageView itemUserChannelIconRemove, @NonNull TextView itemUserChannelTitle) {
    this.rootView = rootView;
    this.itemUserChannelDivider = itemUserChannelDivider;
    this.itemUserChannelIconAdd = itemUserChannelIconAdd;
    this.itemUserChannelIconChannel = itemUserChannelIconChannel;
    this.itemUserChannelIconDrag = itemUserChannelIconDrag;
    this.itemUserChannelIconRemove = itemUserChannelIconRemove;
    this.itemUserChannelTitle = itemUserChannelTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_user_channel, parent, false);
    // addView is called on parent, so parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserChannelBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order. If both the add and remove icons are absent, id is left at the
    // add icon's resource, since the block is left on the first null.
    missingId: {
      id = R.id.item_user_channel_divider;
      View itemUserChannelDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemUserChannelDivider == null) {
        break missingId;
      }

      id = R.id.item_user_channel_icon_add;
      ImageView itemUserChannelIconAdd = ViewBindings.findChildViewById(rootView, id);
      if (itemUserChannelIconAdd == null) {
        break missingId;
      }

      id = R.id.item_user_channel_icon_channel;
      ImageView itemUserChannelIconChannel = ViewBindings.findChildViewById(rootView, id);
      if (itemUserChannelIconChannel == null) {
        break missingId;
      }

      id = R.id.item_user_channel_icon_drag;
      ImageView itemUserChannelIconDrag = ViewBindings.findChildViewById(rootView, id);
      if (itemUserChannelIconDrag == null) {
        break missingId;
      }

      id = R.id.item_user_channel_icon_remove;
      ImageView itemUserChannelIconRemove = ViewBindings.findChildViewById(rootView, id);
      if (itemUserChannelIconRemove == null) {
        break missingId;
      }

      id = R.id.item_user_channel_title;
      TextView itemUserChannelTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemUserChannelTitle == null) {
        break missingId;
      }

      return new ItemUserChannelBinding((ConstraintLayout) rootView, itemUserChannelDivider,
          itemUserChannelIconAdd, itemUserChannelIconChannel, itemUserChannelIconDrag,
          itemUserChannelIconRemove, itemUserChannelTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry form so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
