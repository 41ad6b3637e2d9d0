/*
 * Gives typed access to the views of the item_quiz_detail_body_part_analyze_item layout, one
 * question with its answer. inflate builds the views and hands the root to bind. bind looks up the
 * answer and question texts by id and returns the binding, or throws with the name of the first id
 * not found. All fields are final and set only by the private constructor.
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

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

/**
 * Binds item_quiz_detail_body_part_analyze_item: one answered question, plus the ConstraintLayout
 * root.
 */
public final class ItemQuizDetailBodyPartAnalyzeItemBinding implements ViewBinding {
  /**
   * Holds the same view as fragmentQuizDetailBodyPartAnalyzeItemRoot; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartAnalyzeItemAnswer;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartAnalyzeItemQuestion;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartAnalyzeItemRoot;

  private ItemQuizDetailBodyPartAnalyzeItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartAnalyzeItemAnswer,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartAnalyzeItemQuestion,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartAnalyzeItemRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartAnalyzeItemAnswer = fragmentQuizDetailBodyPartAnalyzeItemAnswer;
    this.fragmentQuizDetailBodyPartAnalyzeItemQuestion = fragmentQuizDetailBodyPartAnalyzeItemQuestion;
    this.fragmentQuizDetailBodyPartAnalyzeItemRoot = fragmentQuizDetailBodyPartAnalyzeItemRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartAnalyzeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartAnalyzeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The root is added after inflation, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_analyze_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartAnalyzeItemBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block leaves id at the view that was missing. The answer is checked before
    // the question, so when both are absent the answer's id is named.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_analyze_item_answer;
      // findChildViewById returns null instead of throwing when the id is not found under
      // rootView.
      TextViewScalable fragmentQuizDetailBodyPartAnalyzeItemAnswer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAnalyzeItemAnswer == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_analyze_item_question;
      TextViewScalable fragmentQuizDetailBodyPartAnalyzeItemQuestion = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAnalyzeItemQuestion == null) {
        break missingId;
      }

      // The root is the passed view itself, so it is cast rather than looked up.
      ConstraintLayout fragmentQuizDetailBodyPartAnalyzeItemRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartAnalyzeItemBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartAnalyzeItemAnswer,
          fragmentQuizDetailBodyPartAnalyzeItemQuestion, fragmentQuizDetailBodyPartAnalyzeItemRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
