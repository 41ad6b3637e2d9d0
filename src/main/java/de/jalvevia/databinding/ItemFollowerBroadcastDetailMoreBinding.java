/*
 * Gives typed access to the views of item_follower_broadcast_detail_more, in the same way as the
 * less counterpart: inflate creates the detached tree and attaches it only on request, and bind
 * resolves the expander text and returns an immutable holder. The more-root field and getRoot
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

public final class ItemFollowerBroadcastDetailMoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  public final TextViewScalable itemDetailListItemExpanderText;

  public final ConstraintLayout itemDetailListItemMoreRoot;

  private ItemFollowerBroadcastDetailMoreBinding(@NonNull ConstraintLayout rootView,
                                                 TextViewScalable itemDetailListItemExpanderText,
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
  public static ItemFollowerBroadcastDetailMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFollowerBroadcastDetailMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is given, it only supplies layout params here; the tree is added to it
    // afterwards, and only if attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_follower_broadcast_detail_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFollowerBroadcastDetailMoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.item_detail_list_item_expander_text;
      // The generic return is cast to TextViewScalable at this assignment, so a view of another
      // class under this id throws ClassCastException instead of reaching the null check.
      TextViewScalable itemDetailListItemExpanderText = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemExpanderText == null) {
        break missingId;
      }

      ConstraintLayout itemDetailListItemMoreRoot = (ConstraintLayout) rootView;

      return new ItemFollowerBroadcastDetailMoreBinding((ConstraintLayout) rootView,
          itemDetailListItemExpanderText, itemDetailListItemMoreRoot);
    }
    // Reached only through the break above; id then names the missing view, and its resource name
    // goes into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
