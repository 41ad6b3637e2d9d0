/*
 * Binds the item_offer_item_detail_more layout, the counterpart of the less layout. inflate builds
 * the tree and attaches it only on request. bind finds the expander text, throws a
 * NullPointerException naming its id when it is absent, and otherwise returns an immutable holder.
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

public final class ItemOfferItemDetailMoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  public final TextView itemDetailListItemExpanderText;

  /**
   * Refers to the same ConstraintLayout as rootView.
   */
  public final ConstraintLayout itemDetailListItemMoreRoot;

  private ItemOfferItemDetailMoreBinding(@NonNull ConstraintLayout rootView,
                                         TextView itemDetailListItemExpanderText,
                                         ConstraintLayout itemDetailListItemMoreRoot) {
    this.rootView = rootView;
    this.itemDetailListItemExpanderText = itemDetailListItemExpanderText;
    this.itemDetailListItemMoreRoot = itemDetailListItemMoreRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferItemDetailMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferItemDetailMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; the inflater never attaches, and the next step adds the
    // tree when attachToParent is true, where a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.item_offer_item_detail_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferItemDetailMoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A null lookup breaks out of this block with id unchanged, skipping construction and falling
    // through to the throw.
    missingId: {
      id = R.id.item_detail_list_item_expander_text;
      TextView itemDetailListItemExpanderText = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemExpanderText == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's top view is not a
      // ConstraintLayout.
      ConstraintLayout itemDetailListItemMoreRoot = (ConstraintLayout) rootView;

      return new ItemOfferItemDetailMoreBinding((ConstraintLayout) rootView,
          itemDetailListItemExpanderText, itemDetailListItemMoreRoot);
    }
    // getResourceName renders the id as package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
