/*
 * Gives typed access to item_offer_item_detail, whose binding holds an icon image, a price text
 * and the root. inflate builds the tree and attaches it only on request. bind looks up the icon
 * and then the price, throws for the first one missing, and otherwise builds the immutable holder.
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

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemOfferItemDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  public final ImageView itemDetailListItemIcon;

  public final TextViewScalable itemDetailListItemPrice;

  /**
   * Same object as rootView, taken from the root cast in bind instead of a child lookup.
   */
  public final ConstraintLayout itemDetailListItemRoot;

  private ItemOfferItemDetailBinding(@NonNull ConstraintLayout rootView,
                                     ImageView itemDetailListItemIcon,
                                     TextViewScalable itemDetailListItemPrice,
                                     ConstraintLayout itemDetailListItemRoot) {
    this.rootView = rootView;
    this.itemDetailListItemIcon = itemDetailListItemIcon;
    this.itemDetailListItemPrice = itemDetailListItemPrice;
    this.itemDetailListItemRoot = itemDetailListItemRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; parent supplies layout params only, and attachToParent true
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_offer_item_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferItemDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run icon first, then price; if both are missing, the block exits at the icon with id
    // set to its id, so the error names only the icon.
    missingId: {
      id = R.id.item_detail_list_item_icon;
      // The generic result is cast to ImageView on assignment, so a child of a different type
      // under this id throws ClassCastException.
      ImageView itemDetailListItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemIcon == null) {
        break missingId;
      }

      id = R.id.item_detail_list_item_price;
      TextViewScalable itemDetailListItemPrice = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemPrice == null) {
        break missingId;
      }

      ConstraintLayout itemDetailListItemRoot = (ConstraintLayout) rootView;

      return new ItemOfferItemDetailBinding((ConstraintLayout) rootView, itemDetailListItemIcon,
          itemDetailListItemPrice, itemDetailListItemRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
