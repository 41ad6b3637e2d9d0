/*
 * Gives typed access to the channel groups drawer: a header view, a done button and header text,
 * and a RecyclerView under a ConstraintLayout root. The inflate overloads create the layout and
 * call bind, or a caller may bind a view that is already inflated. bind finds the four children in
 * a fixed order and either returns a fully populated instance or throws, naming the first view it
 * could not find.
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

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentDrawerChannelGroupsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View drawerChannelGroupsHeader;

  @NonNull
  public final TextView drawerChannelGroupsHeaderBtnDone;

  @NonNull
  public final TextView drawerChannelGroupsHeaderText;

  /**
   * bind only locates this list. Nothing here sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView drawerChannelGroupsRecyclerView;

  private FragmentDrawerChannelGroupsBinding(@NonNull ConstraintLayout rootView,
      @NonNull View drawerChannelGroupsHeader,
      @NonNull TextView drawerChannelGroupsHeaderBtnDone,
      @NonNull TextView drawerChannelGroupsHeaderText,
      @NonNull RecyclerView drawerChannelGroupsRecyclerView) {
    this.rootView = rootView;
    this.drawerChannelGroupsHeader = drawerChannelGroupsHeader;
    this.drawerChannelGroupsHeaderBtnDone = drawerChannelGroupsHeaderBtnDone;
    this.drawerChannelGroupsHeaderText = drawerChannelGroupsHeaderText;
    this.drawerChannelGroupsRecyclerView = drawerChannelGroupsRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerChannelGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the layout detached, with no parent to take layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerChannelGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is not left to the inflater. It is done below when attachToParent is true, and
    // that needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_drawer_channel_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerChannelGroupsBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Order is header, done button, header text, recycler view. If the header is missing, the
    // break comes at once with id at R.id.drawer_channel_groups_header, and the later three are
    // not searched for.
    missingId: {
      id = R.id.drawer_channel_groups_header;
      View drawerChannelGroupsHeader = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelGroupsHeader == null) {
        break missingId;
      }

      id = R.id.drawer_channel_groups_header_btn_done;
      TextView drawerChannelGroupsHeaderBtnDone = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelGroupsHeaderBtnDone == null) {
        break missingId;
      }

      id = R.id.drawer_channel_groups_header_text;
      TextView drawerChannelGroupsHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelGroupsHeaderText == null) {
        break missingId;
      }

      id = R.id.drawer_channel_groups_recycler_view;
      RecyclerView drawerChannelGroupsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelGroupsRecyclerView == null) {
        break missingId;
      }

      // All four views were found. A root that is not a ConstraintLayout fails the cast with
      // ClassCastException.
      return new FragmentDrawerChannelGroupsBinding((ConstraintLayout) rootView,
          drawerChannelGroupsHeader, drawerChannelGroupsHeaderBtnDone, drawerChannelGroupsHeaderText,
          drawerChannelGroupsRecyclerView);
    }
    // The message carries the resource name of the id in use when the search stopped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
