/*
 * Gives typed access to the views of the item_quiz_detail_body_part_analyze layout. Either inflate
 * method turns the layout into views and passes the root to bind. bind looks up the answers
 * container, the count text and the grade text by id, then builds the binding or throws naming the
 * first id it did not find. The fields are set once in the private constructor and never change
 * afterwards.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

/**
 * Binds item_quiz_detail_body_part_analyze: the result count, the grade and the container for the
 * answer rows, plus the ConstraintLayout root.
 */
public final class ItemQuizDetailBodyPartAnalyzeBinding implements ViewBinding {
  /**
   * Same object as fragmentQuizDetailBodyPartAnalyzeRoot, since bind casts the one root view for
   * both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat fragmentQuizDetailBodyPartAnalyzeContainerAnswers;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartAnalyzeGrade;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartAnalyzeRoot;

  private ItemQuizDetailBodyPartAnalyzeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat fragmentQuizDetailBodyPartAnalyzeContainerAnswers,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartAnalyzeGrade,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartAnalyzeRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartAnalyzeContainerAnswers = fragmentQuizDetailBodyPartAnalyzeContainerAnswers;
    this.fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount = fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount;
    this.fragmentQuizDetailBodyPartAnalyzeGrade = fragmentQuizDetailBodyPartAnalyzeGrade;
    this.fragmentQuizDetailBodyPartAnalyzeRoot = fragmentQuizDetailBodyPartAnalyzeRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartAnalyzeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater gives the root no layout params until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartAnalyzeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the root is added by hand afterwards, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_analyze, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartAnalyzeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the view it wanted.
    // Lookups run in the order below, so only the first absent view is reported.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_analyze_container_answers;
      LinearLayoutCompat fragmentQuizDetailBodyPartAnalyzeContainerAnswers = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAnalyzeContainerAnswers == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_analyze_correct_answer_count;
      TextViewScalable fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_analyze_grade;
      TextViewScalable fragmentQuizDetailBodyPartAnalyzeGrade = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartAnalyzeGrade == null) {
        break missingId;
      }

      // The root needs no lookup because it is the view passed in. It is cast instead, so a root
      // of another type fails with ClassCastException rather than the missing-id message.
      ConstraintLayout fragmentQuizDetailBodyPartAnalyzeRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartAnalyzeBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartAnalyzeContainerAnswers,
          fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount,
          fragmentQuizDetailBodyPartAnalyzeGrade, fragmentQuizDetailBodyPartAnalyzeRoot);
    }
    // Reached only through a break; getResourceName turns the saved id into its full
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
