/*
 * Binds the item_offer_item_detail_less layout. inflate creates the tree, attaches it only on
 * request, and hands it to bind, which resolves the expander text and wraps it with the root in an
 * immutable holder. The less-root field and getRoot both return the root view passed to bind.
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

/**
 * Holds the views of item_offer_item_detail_less. Its expander text is a
 * de.evlator.widget.TextView, unlike the follower variants.
 */
public final class ItemOfferItemDetailLessBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Non-null on any built holder, since bind throws before construction when the lookup fails.
   */
  public final TextView itemDetailListItemExpanderText;

  public final ConstraintLayout itemDetailListItemLessRoot;

  private ItemOfferItemDetailLessBinding(@NonNull ConstraintLayout rootView,
                                         TextView itemDetailListItemExpanderText,
                                         ConstraintLayout itemDetailListItemLessRoot) {
    this.rootView = rootView;
    this.itemDetailListItemExpanderText = itemDetailListItemExpanderText;
    this.itemDetailListItemLessRoot = itemDetailListItemLessRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferItemDetailLessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferItemDetailLessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false, so the inflater only reads parent's layout params; adding to parent happens
    // next and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_offer_item_detail_less, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferItemDetailLessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.item_detail_list_item_expander_text;
      // Assigning to the de.evlator TextView type casts the result, so a child of another class
      // under this id throws ClassCastException.
      TextView itemDetailListItemExpanderText = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemExpanderText == null) {
        break missingId;
      }

      ConstraintLayout itemDetailListItemLessRoot = (ConstraintLayout) rootView;

      return new ItemOfferItemDetailLessBinding((ConstraintLayout) rootView,
          itemDetailListItemExpanderText, itemDetailListItemLessRoot);
    }
    // Runs only after the break; id holds the expander text id, the only lookup in this method.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
