/*
 * Gives typed access to the views of the item_follower_broadcast_detail_less layout. The inflate
 * overloads build the view tree and pass it to bind, which finds the one required expander text
 * view and wraps it with the root in an immutable holder. getRoot and the public less-root field
 * return the same ConstraintLayout.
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

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemFollowerBroadcastDetailLessBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Set only by bind after its lookup succeeded, so it is never null on a constructed holder.
   */
  public final TextViewScalable itemDetailListItemExpanderText;

  public final ConstraintLayout itemDetailListItemLessRoot;

  private ItemFollowerBroadcastDetailLessBinding(@NonNull ConstraintLayout rootView,
                                                 TextViewScalable itemDetailListItemExpanderText,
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
  public static ItemFollowerBroadcastDetailLessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFollowerBroadcastDetailLessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false lets parent lend its layout params while the tree stays
    // detached; attaching happens in the next step, where attachToParent true with a null parent
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.item_follower_broadcast_detail_less, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFollowerBroadcastDetailLessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out of this block with id still holding the id it searched for, which
    // the code after the block turns into the error message.
    missingId: {
      id = R.id.item_detail_list_item_expander_text;
      TextViewScalable itemDetailListItemExpanderText = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemExpanderText == null) {
        break missingId;
      }

      // The root doubles as this field; the cast throws ClassCastException if the layout's top
      // view is not a ConstraintLayout.
      ConstraintLayout itemDetailListItemLessRoot = (ConstraintLayout) rootView;

      return new ItemFollowerBroadcastDetailLessBinding((ConstraintLayout) rootView,
          itemDetailListItemExpanderText, itemDetailListItemLessRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
