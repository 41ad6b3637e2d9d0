/*
 * Binds the views of item_quiz_detail_body_part_quiz_disclaimer_and_participate to typed fields.
 * These are a text, a MaterialCheckBox with a Barrier and Group, a button and the ConstraintLayout
 * root. The inflate overloads create the layout and pass its root to bind. bind finds each child
 * by id in order and throws a NullPointerException naming the first missing one. A binding is
 * returned only when every lookup succeeds.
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

import com.google.android.material.checkbox.MaterialCheckBox;

import de.evlator.tele.ui.TextViewScalable;
import de.evlator.widget.TextView;
import de.jalvevia.R;

@SuppressWarnings("all")
public final class ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding implements ViewBinding {
  /**
   * Returned by getRoot and the same object as
   * fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout helper, still required by bind like any other child.
   */
  @NonNull
  public final Barrier fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox;

  @NonNull
  public final TextView fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn;

  /**
   * MaterialCheckBox is a CompoundButton, so its checked state and change listener are reached
   * through this field.
   */
  @NonNull
  public final MaterialCheckBox fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox;

  /**
   * Setting visibility on this ConstraintLayout Group applies it to every view it references.
   */
  @NonNull
  public final Group fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartDisclaimerAndParticipateText;

  /**
   * Private; only bind creates instances, after every child was found. It performs no checks of
   * its own.
   */
  private ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull Barrier fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox,
      @NonNull TextView fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn,
      @NonNull MaterialCheckBox fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox,
      @NonNull Group fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartDisclaimerAndParticipateText) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox = fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox;
    this.fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn = fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn;
    this.fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox = fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox;
    this.fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox = fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox;
    this.fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot = fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot;
    this.fragmentQuizDetailBodyPartDisclaimerAndParticipateText = fragmentQuizDetailBodyPartDisclaimerAndParticipateText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent is given, so layout_ attributes on the layout's root are not resolved at
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params, while attachToRoot false makes inflate return the layout
    // root; addView below attaches it only when asked.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_quiz_disclaimer_and_participate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding bind(
      @NonNull View rootView) {
    // A missing child view breaks out of the block and is reported by its id.
    int id;
    // id is set before each test, so a break leaves the failing id in it. Only the first missing
    // child in this order is reported. For example, if checkbox and text are both absent, the
    // checkbox id is named.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_barrier_checkbox;
      // findChildViewById returns null when no view under rootView carries the id. Assignment
      // casts the result, so a different view class throws ClassCastException.
      Barrier fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn;
      TextView fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_checkbox;
      MaterialCheckBox fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_grp_checkbox;
      Group fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox == null) {
        break missingId;
      }

      // The root is rootView itself. If it is not a ConstraintLayout, the cast throws
      // ClassCastException before the text lookup runs.
      ConstraintLayout fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_text;
      TextViewScalable fragmentQuizDetailBodyPartDisclaimerAndParticipateText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartDisclaimerAndParticipateText == null) {
        break missingId;
      }

      // rootView and the root argument are the same object, so their order doesn't matter. Every
      // other parameter has a distinct type.
      return new ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartDisclaimerAndParticipateBarrierCheckbox,
          fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn,
          fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox,
          fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox,
          fragmentQuizDetailBodyPartDisclaimerAndParticipateRoot,
          fragmentQuizDetailBodyPartDisclaimerAndParticipateText);
    }
    // getResourceName gives the package:type/entry name used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
