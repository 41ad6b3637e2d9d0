/*
 * Binds a small progress dialog made of a message text and a circular progress indicator. inflate
 * builds the layout and passes the root to bind. bind finds both views by id and returns a holder
 * with them, or throws a NullPointerException that names the missing one.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class DialogProgressTextOnlyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final CircularProgressIndicator dialogProgress;

  /**
   * Reached only from bind once both views exist, so neither field is ever null.
   */
  private DialogProgressTextOnlyBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dialogMessage, @NonNull CircularProgressIndicator dialogProgress) {
    this.rootView = rootView;
    this.dialogMessage = dialogMessage;
    this.dialogProgress = dialogProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressTextOnlyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressTextOnlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies LayoutParams only; attaching, if asked, is done by addView, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_progress_text_only, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressTextOnlyBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // The message is checked before the progress indicator, so if both are missing only
    // dialog_message appears in the error.
    missingId: {
      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialog_progress;
      CircularProgressIndicator dialogProgress = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgress == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException at this point.
      return new DialogProgressTextOnlyBinding((ConstraintLayout) rootView, dialogMessage,
          dialogProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
