/*
 * Binds the views of fragment_highlights: two drawer views, each paired with a fragment container,
 * a highlight list, a day view, a "today" text button, a no-result text and a progress indicator
 * inside a ConstraintLayout root. The inflate overloads produce the root and pass it to bind. bind
 * resolves nine children by id in a fixed order and passes them, with the root, to the private
 * constructor. The root appears both as getRoot and as fragmentHighlightRoot, because the root
 * view itself carries that id.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.tele.ui.DrawerView;
import de.evlator.tele.ui.highlights.HighlightDayView;
import de.evlator.tele.ui.highlights.HighlightRecyclerView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentHighlightsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DrawerView drawerChannelsDrawer;

  @NonNull
  public final FragmentContainerView drawerChannelsFragment;

  @NonNull
  public final DrawerView drawerGenresDrawer;

  @NonNull
  public final FragmentContainerView drawerGenresFragment;

  @NonNull
  public final HighlightRecyclerView fragmentHighlightBroadcastView;

  @NonNull
  public final TextView fragmentHighlightBtnToday;

  @NonNull
  public final HighlightDayView fragmentHighlightDayView;

  @NonNull
  public final TextView fragmentHighlightFrameNoResult;

  @NonNull
  public final CircularProgressIndicator fragmentHighlightProgressView;

  @NonNull
  public final ConstraintLayout fragmentHighlightRoot;

  private FragmentHighlightsBinding(@NonNull ConstraintLayout rootView,
      @NonNull DrawerView drawerChannelsDrawer,
      @NonNull FragmentContainerView drawerChannelsFragment,
      @NonNull DrawerView drawerGenresDrawer, @NonNull FragmentContainerView drawerGenresFragment,
      @NonNull HighlightRecyclerView fragmentHighlightBroadcastView,
      @NonNull TextView fragmentHighlightBtnToday,
      @NonNull HighlightDayView fragmentHighlightDayView,
      @NonNull TextView fragmentHighlightFrameNoResult,
      @NonNull CircularProgressIndicator fragmentHighlightProgressView,
      @NonNull ConstraintLayout fragmentHighlightRoot) {
    this.rootView = rootView;
    this.drawerChannelsDrawer = drawerChannelsDrawer;
    this.drawerChannelsFragment = drawerChannelsFragment;
    this.drawerGenresDrawer = drawerGenresDrawer;
    this.drawerGenresFragment = drawerGenresFragment;
    this.fragmentHighlightBroadcastView = fragmentHighlightBroadcastView;
    this.fragmentHighlightBtnToday = fragmentHighlightBtnToday;
    this.fragmentHighlightDayView = fragmentHighlightDayView;
    this.fragmentHighlightFrameNoResult = fragmentHighlightFrameNoResult;
    this.fragmentHighlightProgressView = fragmentHighlightProgressView;
    this.fragmentHighlightRoot = fragmentHighlightRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the view given to bind, the same object stored in fragmentHighlightRoot.
    return rootView;
  }

  @NonNull
  public static FragmentHighlightsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root comes back detached and without layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHighlightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params for the
    // root while leaving the choice to attach to the caller. When attachToParent is true, parent
    // must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_highlights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHighlightsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The nine lookups run top to bottom, and the first null jumps past the return to the throw
    // with id still set. Example: if both drawers and their containers are found but the broadcast
    // list is not, id is R.id.fragment_highlight_broadcast_view, and the message ends with
    // "id/fragment_highlight_broadcast_view". A later missing view, such as the today button, is
    // not reported in that case because the lookups stop at the first failure.
    missingId: {
      // The channels drawer and its fragment container are checked first, then the genres pair;
      // each pair is found independently by id.
      id = R.id.drawer_channels_drawer;
      DrawerView drawerChannelsDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_channels_fragment;
      FragmentContainerView drawerChannelsFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerChannelsFragment == null) {
        break missingId;
      }

      id = R.id.drawer_genres_drawer;
      DrawerView drawerGenresDrawer = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresDrawer == null) {
        break missingId;
      }

      id = R.id.drawer_genres_fragment;
      FragmentContainerView drawerGenresFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresFragment == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_view;
      // A view with this id must be a HighlightRecyclerView; any other class throws
      // ClassCastException here rather than producing the missing-view message.
      HighlightRecyclerView fragmentHighlightBroadcastView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastView == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_btn_today;
      TextView fragmentHighlightBtnToday = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBtnToday == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_day_view;
      HighlightDayView fragmentHighlightDayView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightDayView == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_frame_no_result;
      TextView fragmentHighlightFrameNoResult = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightFrameNoResult == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_progressView;
      CircularProgressIndicator fragmentHighlightProgressView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightProgressView == null) {
        break missingId;
      }

      // The root itself carries the id this field stands for, so it is cast instead of being
      // looked up among its children.
      ConstraintLayout fragmentHighlightRoot = (ConstraintLayout) rootView;

      // Built only after all nine lookups succeed; the root cast throws ClassCastException if the
      // layout root is not a ConstraintLayout.
      return new FragmentHighlightsBinding((ConstraintLayout) rootView, drawerChannelsDrawer,
          drawerChannelsFragment, drawerGenresDrawer, drawerGenresFragment,
          fragmentHighlightBroadcastView, fragmentHighlightBtnToday, fragmentHighlightDayView,
          fragmentHighlightFrameNoResult, fragmentHighlightProgressView, fragmentHighlightRoot);
    }
    // getResourceName converts the id left by the failed lookup into its package:id/name form for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
