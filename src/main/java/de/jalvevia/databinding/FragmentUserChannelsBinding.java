/*
 * Binds the fragment_user_channels layout, whose ConstraintLayout root holds a no-result text, a
 * progress indicator and a RecyclerView. Either inflate overload creates the tree and calls bind,
 * which fetches the three children by id in that order. It builds the binding only when all three
 * are present, so no field of a built binding is null. The first absent child stops the search and
 * leads to a NullPointerException carrying its resource name.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentUserChannelsBinding implements ViewBinding {
  /**
   * Same object as fragmentUserChannelsRoot; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fragmentUserChannelsFrameNoResult;

  @NonNull
  public final CircularProgressIndicator fragmentUserChannelsProgressView;

  @NonNull
  public final RecyclerView fragmentUserChannelsRecyclerView;

  @NonNull
  public final ConstraintLayout fragmentUserChannelsRoot;

  private FragmentUserChannelsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentUserChannelsFrameNoResult,
      @NonNull CircularProgressIndicator fragmentUserChannelsProgressView,
      @NonNull RecyclerView fragmentUserChannelsRecyclerView,
      @NonNull ConstraintLayout fragmentUserChannelsRoot) {
    this.rootView = rootView;
    this.fragmentUserChannelsFrameNoResult = fragmentUserChannelsFrameNoResult;
    this.fragmentUserChannelsProgressView = fragmentUserChannelsProgressView;
    this.fragmentUserChannelsRecyclerView = fragmentUserChannelsRecyclerView;
    this.fragmentUserChannelsRoot = fragmentUserChannelsRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes get no params from one and the view
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False always goes to the inflater; attaching happens once, through addView below, and a
    // non-null parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_user_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserChannelsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Each lookup assigns id before its null test, so a break leaves id naming the missing view.
      // For example, if the text view is found but the progress view is absent, the block is left
      // with id equal to R.id.fragment_user_channels_progressView.
      id = R.id.fragment_user_channels_frame_no_result;
      TextView fragmentUserChannelsFrameNoResult = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUserChannelsFrameNoResult == null) {
        break missingId;
      }

      id = R.id.fragment_user_channels_progressView;
      CircularProgressIndicator fragmentUserChannelsProgressView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUserChannelsProgressView == null) {
        break missingId;
      }

      id = R.id.fragment_user_channels_recyclerView;
      RecyclerView fragmentUserChannelsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUserChannelsRecyclerView == null) {
        break missingId;
      }

      // Cast, not looked up: a root of another type throws ClassCastException here, and only after
      // all three lookups have passed.
      ConstraintLayout fragmentUserChannelsRoot = (ConstraintLayout) rootView;

      return new FragmentUserChannelsBinding((ConstraintLayout) rootView,
          fragmentUserChannelsFrameNoResult, fragmentUserChannelsProgressView,
          fragmentUserChannelsRecyclerView, fragmentUserChannelsRoot);
    }
    // getResourceName turns the numeric id into its readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
