/*
 * Wraps the fragment_user_channel_handler layout, whose root FrameLayout is the only view it
 * exposes; bind needs no id lookups, because the exposed container is the root itself.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.jalvevia.R;

public final class FragmentUserChannelHandlerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentUserChannelHandlerChildFragmentContainer;

  private FragmentUserChannelHandlerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fragmentUserChannelHandlerChildFragmentContainer) {
    this.rootView = rootView;
    this.fragmentUserChannelHandlerChildFragmentContainer = fragmentUserChannelHandlerChildFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserChannelHandlerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserChannelHandlerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_user_channel_handler, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserChannelHandlerBinding bind(@NonNull View rootView) {
    // With no child lookups, this check is what rejects a null root with a named message; a
    // non-null root that is not a FrameLayout instead fails the cast below with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout fragmentUserChannelHandlerChildFragmentContainer = (FrameLayout) rootView;

    return new FragmentUserChannelHandlerBinding((FrameLayout) rootView,
        fragmentUserChannelHandlerChildFragmentContainer);
  }
}
