/*
 * Binds a dialog with a centered message, a close image, and positive and negative buttons, where
 * each button has a helper text and the buttons sit between two barriers. inflate builds the
 * layout and passes its root to bind. bind resolves eight ids in a fixed order and returns an
 * immutable holder, or throws a NullPointerException that names the first id it could not find.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class DialogWithCenteredTextAndTwoBtnsVerticalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barriers are layout helpers, yet they are still required children found by id like the other
   * views; a missing barrier stops binding.
   */
  @NonNull
  public final Barrier barrierBtnEnd;

  @NonNull
  public final Barrier barrierBtnStart;

  @NonNull
  public final ImageView dialogBtnClose;

  /**
   * Typed only as View, so callers get the plain View API here; the visible label is in
   * dialogBtnNegativeHelper.
   */
  @NonNull
  public final View dialogBtnNegative;

  @NonNull
  public final TextView dialogBtnNegativeHelper;

  /**
   * Also plain View, and its label is in dialogBtnPositiveHelper.
   */
  @NonNull
  public final View dialogBtnPositive;

  @NonNull
  public final TextView dialogBtnPositiveHelper;

  @NonNull
  public final TextView dialogMessage;

  /**
   * Private and reached only from bind after all eight lookups succeed, so every field is
   * non-null.
   */
  private DialogWithCenteredTextAndTwoBtnsVerticalBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierBtnEnd, @NonNull Barrier barrierBtnStart,
      @NonNull ImageView dialogBtnClose, @NonNull View dialogBtnNegative,
      @NonNull TextView dialogBtnNegativeHelper, @NonNull View dialogBtnPositive,
      @NonNull TextView dialogBtnPositiveHelper, @NonNull TextView dialogMessage) {
    this.rootView = rootView;
    this.barrierBtnEnd = barrierBtnEnd;
    this.barrierBtnStart = barrierBtnStart;
    this.dialogBtnClose = dialogBtnClose;
    this.dialogBtnNegative = dialogBtnNegative;
    this.dialogBtnNegativeHelper = dialogBtnNegativeHelper;
    this.dialogBtnPositive = dialogBtnPositive;
    this.dialogBtnPositiveHelper = dialogBtnPositiveHelper;
    this.dialogMessage = dialogMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWithCenteredTextAndTwoBtnsVerticalBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent means no LayoutParams come from the root's XML attributes and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWithCenteredTextAndTwoBtnsVerticalBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, even when a parent is
    // given for LayoutParams.
    View root = inflater.inflate(R.layout.dialog_with_centered_text_and_two_btns_vertical, parent, false);
    // attachToParent true with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWithCenteredTextAndTwoBtnsVerticalBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Checks run barriers first, then close, negative, negative helper, positive, positive helper,
    // and message; for instance, a layout that lacks only dialog_message passes seven checks and
    // fails on the last.
    missingId: {
      id = R.id.barrier_btn_end;
      Barrier barrierBtnEnd = ViewBindings.findChildViewById(rootView, id);
      if (barrierBtnEnd == null) {
        break missingId;
      }

      id = R.id.barrier_btn_start;
      Barrier barrierBtnStart = ViewBindings.findChildViewById(rootView, id);
      if (barrierBtnStart == null) {
        break missingId;
      }

      id = R.id.dialog_btn_close;
      ImageView dialogBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnClose == null) {
        break missingId;
      }

      id = R.id.dialog_btn_negative;
      View dialogBtnNegative = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnNegative == null) {
        break missingId;
      }

      id = R.id.dialog_btn_negative_helper;
      TextView dialogBtnNegativeHelper = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnNegativeHelper == null) {
        break missingId;
      }

      id = R.id.dialog_btn_positive;
      View dialogBtnPositive = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnPositive == null) {
        break missingId;
      }

      id = R.id.dialog_btn_positive_helper;
      TextView dialogBtnPositiveHelper = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnPositiveHelper == null) {
        break missingId;
      }

      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      // The cast happens only after all lookups, so a wrong root type surfaces as
      // ClassCastException here.
      return new DialogWithCenteredTextAndTwoBtnsVerticalBinding((ConstraintLayout) rootView,
          barrierBtnEnd, barrierBtnStart, dialogBtnClose, dialogBtnNegative,
          dialogBtnNegativeHelper, dialogBtnPositive, dialogBtnPositiveHelper, dialogMessage);
    }
    // Produces the full resource name, such as one ending in id/barrier_btn_end, for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
