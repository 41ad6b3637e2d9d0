/*
 * Binds the four text views of a test broadcast data row, held in fields named id, position,
 * startTime and title, to a ConstraintLayout root. inflate creates the row and hands it to bind,
 * which finds each child by id in order and throws on the first one missing.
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

public final class ItemViewTestBroadcastDataBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Shares its name with the int local in bind, which is why bind keeps the looked-up view in id_.
   */
  @NonNull
  public final TextView id;

  @NonNull
  public final TextView position;

  @NonNull
  public final TextView startTime;

  @NonNull
  public final TextView title;

  private ItemViewTestBroadcastDataBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView id, @NonNull TextView position, @NonNull TextView startTime,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.id = id;
    this.position = position;
    this.startTime = startTime;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemViewTestBroadcastDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemViewTestBroadcastDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_view_test_broadcast_data, parent, false);
    // The inflated row is added by hand so that inflate's return value stays the row itself rather
    // than parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemViewTestBroadcastDataBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The int id is set before each lookup so that the error path below can name whichever view
      // came back null.
      id = R.id.id;
      TextView id_ = ViewBindings.findChildViewById(rootView, id);
      if (id_ == null) {
        break missingId;
      }

      id = R.id.position;
      TextView position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemViewTestBroadcastDataBinding((ConstraintLayout) rootView, id_, position,
          startTime, title);
    }
    // Only reached through a break, so id is the resource whose view came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
