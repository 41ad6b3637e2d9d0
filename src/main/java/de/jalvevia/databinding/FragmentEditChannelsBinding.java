/*
 * Binds the views of fragment_edit_channels: a divider, a search field, a no-result text, a
 * circular progress indicator and a recycler view inside a ConstraintLayout root. Both inflate
 * overloads delegate to bind, which looks each child up once and hands them to the private
 * constructor. The root layout is exposed twice, as getRoot and as the fragmentEditChannelsRoot
 * field, because the root view itself carries the id that field represents. Callers use these
 * fields directly instead of searching the tree.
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

import de.evlator.widget.EditText;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentEditChannelsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View fragmentEditChannelDivider;

  @NonNull
  public final EditText fragmentEditChannelSearchEditText;

  @NonNull
  public final TextView fragmentEditChannelsFrameNoResult;

  @NonNull
  public final CircularProgressIndicator fragmentEditChannelsProgressView;

  @NonNull
  public final RecyclerView fragmentEditChannelsRecyclerView;

  @NonNull
  public final ConstraintLayout fragmentEditChannelsRoot;

  private FragmentEditChannelsBinding(@NonNull ConstraintLayout rootView,
      @NonNull View fragmentEditChannelDivider,
      @NonNull EditText fragmentEditChannelSearchEditText,
      @NonNull TextView fragmentEditChannelsFrameNoResult,
      @NonNull CircularProgressIndicator fragmentEditChannelsProgressView,
      @NonNull RecyclerView fragmentEditChannelsRecyclerView,
      @NonNull ConstraintLayout fragmentEditChannelsRoot) {
    this.rootView = rootView;
    this.fragmentEditChannelDivider = fragmentEditChannelDivider;
    this.fragmentEditChannelSearchEditText = fragmentEditChannelSearchEditText;
    this.fragmentEditChannelsFrameNoResult = fragmentEditChannelsFrameNoResult;
    this.fragmentEditChannelsProgressView = fragmentEditChannelsProgressView;
    this.fragmentEditChannelsRecyclerView = fragmentEditChannelsRecyclerView;
    this.fragmentEditChannelsRoot = fragmentEditChannelsRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root passed to bind, which is also the object stored in
    // fragmentEditChannelsRoot.
    return rootView;
  }

  @NonNull
  public static FragmentEditChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so no container layout params are generated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout params; attachment is done explicitly
    // by addView so that bind always receives the layout's own root. A true attachToParent with a
    // null parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_edit_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditChannelsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run in the order divider, search field, no-result text, progress indicator and
    // recycler view, and the first null breaks here with id naming that view. Example: with only
    // the progress indicator missing, id is R.id.fragment_edit_channels_progressView, and the
    // thrown message ends with "id/fragment_edit_channels_progressView".
    missingId: {
      id = R.id.fragment_edit_channel_divider;
      View fragmentEditChannelDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditChannelDivider == null) {
        break missingId;
      }

      id = R.id.fragment_edit_channel_search_edit_text;
      // The field is typed as de.evlator.widget.EditText. A view with this id of any other class
      // throws ClassCastException at this assignment rather than being reported as missing.
      EditText fragmentEditChannelSearchEditText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditChannelSearchEditText == null) {
        break missingId;
      }

      id = R.id.fragment_edit_channels_frame_no_result;
      TextView fragmentEditChannelsFrameNoResult = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditChannelsFrameNoResult == null) {
        break missingId;
      }

      id = R.id.fragment_edit_channels_progressView;
      // A view with this id that is not a CircularProgressIndicator fails with ClassCastException
      // at this assignment instead of being reported as missing.
      CircularProgressIndicator fragmentEditChannelsProgressView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditChannelsProgressView == null) {
        break missingId;
      }

      id = R.id.fragment_edit_channels_recyclerView;
      RecyclerView fragmentEditChannelsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditChannelsRecyclerView == null) {
        break missingId;
      }

      // No lookup is done here: the root view is the view with this id, so it is cast and reused
      // rather than searched for among its own children.
      ConstraintLayout fragmentEditChannelsRoot = (ConstraintLayout) rootView;

      // The same root object fills both the rootView and fragmentEditChannelsRoot parameters.
      return new FragmentEditChannelsBinding((ConstraintLayout) rootView,
          fragmentEditChannelDivider, fragmentEditChannelSearchEditText,
          fragmentEditChannelsFrameNoResult, fragmentEditChannelsProgressView,
          fragmentEditChannelsRecyclerView, fragmentEditChannelsRoot);
    }
    // Reached only through a break, with id left at the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
