/*
 * Gives typed access to the network-down dialog layout: a ConstraintLayout root holding a title, a
 * message, a neutral button and a separator. Both inflate overloads pass the inflated root to
 * bind. bind looks up the four children in a fixed order and throws at the first one that is
 * absent, so a built instance has all fields set. The separator is typed only as View, so callers
 * get no text methods on it.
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

public final class FragmentDialogNetworkDownBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView dialogBtnNeutral;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final View dialogTitleSeparator;

  private FragmentDialogNetworkDownBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dialogBtnNeutral, @NonNull TextView dialogMessage,
      @NonNull TextView dialogTitle, @NonNull View dialogTitleSeparator) {
    this.rootView = rootView;
    this.dialogBtnNeutral = dialogBtnNeutral;
    this.dialogMessage = dialogMessage;
    this.dialogTitle = dialogTitle;
    this.dialogTitleSeparator = dialogTitleSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogNetworkDownBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogNetworkDownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching, when asked for, is done by the
    // addView call below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_dialog_network_down, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogNetworkDownBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // The search stops at the first gap. For example, if dialog_message and dialog_title are both
    // absent, the exception names only dialog_message, because it is looked up first.
    missingId: {
      id = R.id.dialog_btn_neutral;
      TextView dialogBtnNeutral = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnNeutral == null) {
        break missingId;
      }

      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.dialog_title_separator;
      View dialogTitleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitleSeparator == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentDialogNetworkDownBinding((ConstraintLayout) rootView, dialogBtnNeutral,
          dialogMessage, dialogTitle, dialogTitleSeparator);
    }
    // Only a break reaches this line, and it reports the id that was being looked up when the
    // search failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
