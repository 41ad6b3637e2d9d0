/*
 * Gives typed access to the channels drawer layout: one RecyclerView under a ConstraintLayout
 * root. Both inflate overloads end in bind, which looks the list up by id and either returns the
 * instance or throws, naming the missing id.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.jalvevia.R;

public final class FragmentDrawerChannelsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView drawerChannelsRecyclerView;

  private FragmentDrawerChannelsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView drawerChannelsRecyclerView) {
    this.rootView = rootView;
    this.drawerChannelsRecyclerView = drawerChannelsRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that attaching happens only through the explicit addView below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_drawer_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerChannelsBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // With a single lookup, a failure always names R.id.drawer_channels_recycler_view.
    missingId: {
      id = R.id.drawer_channels_recycler_view;
      RecyclerView drawerChannelsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsRecyclerView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new FragmentDrawerChannelsBinding((ConstraintLayout) rootView,
          drawerChannelsRecyclerView);
    }
    // Reached only when the list was not found under the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
