/*
 * Binds the radion_button_quiz_question_answer layout, whose single view is a RadioButton that
 * serves as the root and has no child views to look up. Both inflate overloads inflate without
 * attaching, optionally add the view to a parent, and finish in bind.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.jalvevia.R;

public final class RadionButtonQuizQuestionAnswerBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private RadionButtonQuizQuestionAnswerBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static RadionButtonQuizQuestionAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadionButtonQuizQuestionAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated RadioButton itself is returned. A true attachToParent
    // needs a non-null parent for the addView call below.
    View root = inflater.inflate(R.layout.radion_button_quiz_question_answer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadionButtonQuizQuestionAnswerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if rootView is not a RadioButton, so bind accepts only a
    // root of that type.
    return new RadionButtonQuizQuestionAnswerBinding((RadioButton) rootView);
  }
}
