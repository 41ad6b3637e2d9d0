/*
 * Binds a dialog with a message, a close image, and positive and negative buttons with helper
 * texts, arranged between two barriers. inflate builds the layout and then calls bind on the root.
 * bind resolves eight ids one after another and returns an immutable holder. If a view is absent,
 * it throws a NullPointerException naming the first id that was not found.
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

public final class DialogWithTextAndTwoBtnsVerticalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barriers are required like any other child; bind fails if either one is absent from the
   * layout.
   */
  @NonNull
  public final Barrier barrierBtnEnd;

  @NonNull
  public final Barrier barrierBtnStart;

  @NonNull
  public final ImageView dialogBtnClose;

  /**
   * Exposed only as View; the text shown for this button belongs to dialogBtnNegativeHelper.
   */
  @NonNull
  public final View dialogBtnNegative;

  @NonNull
  public final TextView dialogBtnNegativeHelper;

  /**
   * Plain View as well, with its text in dialogBtnPositiveHelper.
   */
  @NonNull
  public final View dialogBtnPositive;

  @NonNull
  public final TextView dialogBtnPositiveHelper;

  @NonNull
  public final TextView dialogMessage;

  /**
   * Only bind creates instances, and only after every lookup succeeded, so the fields never hold
   * null.
   */
  private DialogWithTextAndTwoBtnsVerticalBinding(@NonNull ConstraintLayout rootView,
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
  public static DialogWithTextAndTwoBtnsVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's XML layout attributes yield no LayoutParams and the view is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWithTextAndTwoBtnsVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the return value is the layout root and not the parent; parent
    // is used only for LayoutParams.
    View root = inflater.inflate(R.layout.dialog_with_text_and_two_btns_vertical, parent, false);
    // A null parent combined with attachToParent true makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWithTextAndTwoBtnsVerticalBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // The first missing id in this order wins: if both dialog_btn_close and dialog_message are
    // absent, only dialog_btn_close is reported.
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

      // A root that is not a ConstraintLayout throws ClassCastException here, after all children
      // were found.
      return new DialogWithTextAndTwoBtnsVerticalBinding((ConstraintLayout) rootView, barrierBtnEnd,
          barrierBtnStart, dialogBtnClose, dialogBtnNegative, dialogBtnNegativeHelper,
          dialogBtnPositive, dialogBtnPositiveHelper, dialogMessage);
    }
    // Maps the id to its "package:id/name" string so the error names the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
