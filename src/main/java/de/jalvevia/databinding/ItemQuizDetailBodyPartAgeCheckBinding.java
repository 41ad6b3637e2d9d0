/*
 * Binds the item_quiz_detail_body_part_age_check layout, whose root must be a ConstraintLayout, to
 * seven typed references. Both inflate overloads go through bind. bind finds six children by id in
 * a fixed order, casts the root last and throws NullPointerException naming the first id it cannot
 * find. A successful bind yields a binding whose references never change and that keeps no other
 * state.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.evlator.tele.ui.TextViewScalable;
import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Only bind can create an instance, and it does so only after every required view has been found.
 */
public final class ItemQuizDetailBodyPartAgeCheckBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartAgeCheckAgeError;

  @NonNull
  public final Barrier fragmentQuizDetailBodyPartAgeCheckBarrierForHint;

  /**
   * This is de.evlator.widget.TextView, not android.widget.TextView. The view with this id must be
   * of that class, or bind throws ClassCastException.
   */
  @NonNull
  public final TextView fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate;

  /**
   * The constraint Group has its own id and is looked up like a visible view, so it must be
   * present for bind to succeed.
   */
  @NonNull
  public final Group fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate;

  /**
   * Typed as the Material TextInputLayout, so the view with this id must be of that class for bind
   * to succeed.
   */
  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartAgeCheckInputBirthDate;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired;

  /**
   * The same object as rootView, exposed under a public name.
   */
  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartAgeCheckRoot;

  /**
   * Assigns the references as given. Each non-null guarantee comes from the checks in bind.
   */
  private ItemQuizDetailBodyPartAgeCheckBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartAgeCheckAgeError,
      @NonNull Barrier fragmentQuizDetailBodyPartAgeCheckBarrierForHint,
      @NonNull TextView fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate,
      @NonNull Group fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartAgeCheckInputBirthDate,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartAgeCheckRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartAgeCheckAgeError = fragmentQuizDetailBodyPartAgeCheckAgeError;
    this.fragmentQuizDetailBodyPartAgeCheckBarrierForHint = fragmentQuizDetailBodyPartAgeCheckBarrierForHint;
    this.fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate = fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate;
    this.fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate = fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate;
    this.fragmentQuizDetailBodyPartAgeCheckInputBirthDate = fragmentQuizDetailBodyPartAgeCheckInputBirthDate;
    this.fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired = fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired;
    this.fragmentQuizDetailBodyPartAgeCheckRoot = fragmentQuizDetailBodyPartAgeCheckRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartAgeCheckBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, nothing supplies the root's layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartAgeCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the inflated root, which bind casts to
    // ConstraintLayout. With true, the parent would be returned instead.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_age_check, parent, false);
    // Requires a non-null parent when attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartAgeCheckBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so the throw after a break names the view that was not
    // found.
    int id;
    // Breaking out skips the return and reaches the throw, which is the only way bind fails on a
    // missing view.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_age_check_age_error;
      TextViewScalable fragmentQuizDetailBodyPartAgeCheckAgeError = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAgeCheckAgeError == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_age_check_barrier_for_hint;
      Barrier fragmentQuizDetailBodyPartAgeCheckBarrierForHint = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAgeCheckBarrierForHint == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_age_check_btn_send_birth_date;
      TextView fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_age_check_grp_input_birth_date;
      Group fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_age_check_input_birth_date;
      TextInputLayout fragmentQuizDetailBodyPartAgeCheckInputBirthDate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAgeCheckInputBirthDate == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_age_check_reminder_age_required;
      TextViewScalable fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired == null) {
        break missingId;
      }

      // The cast comes after all six lookups, so a missing child is reported before a root of the
      // wrong class would fail here with ClassCastException.
      ConstraintLayout fragmentQuizDetailBodyPartAgeCheckRoot = (ConstraintLayout) rootView;

      // The root is passed twice, for the private rootView and for
      // fragmentQuizDetailBodyPartAgeCheckRoot.
      return new ItemQuizDetailBodyPartAgeCheckBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartAgeCheckAgeError, fragmentQuizDetailBodyPartAgeCheckBarrierForHint,
          fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate,
          fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate,
          fragmentQuizDetailBodyPartAgeCheckInputBirthDate,
          fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired, fragmentQuizDetailBodyPartAgeCheckRoot);
    }
    // For example, if the input layout is missing but earlier views exist, id holds
    // R.id.fragment_quiz_detail_body_part_age_check_input_birth_date. The message ends with
    // id/fragment_quiz_detail_body_part_age_check_input_birth_date, and the reminder lookup never
    // runs.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
