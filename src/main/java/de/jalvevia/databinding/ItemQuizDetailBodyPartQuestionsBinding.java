/*
 * Binds the views of item_quiz_detail_body_part_questions to typed fields. These are an answer
 * RadioGroup, question text and count, next and finish buttons, a background view, a spacer, a
 * ConstraintLayout Barrier and Group, and the root. The two inflate overloads create the layout
 * and pass its root to bind. bind resolves each child by id in a fixed order and throws a
 * NullPointerException naming the first one missing. Only bind calls the private constructor, so a
 * returned binding has every field set.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.evlator.widget.TextView;
import de.jalvevia.R;

@SuppressWarnings("all")
public final class ItemQuizDetailBodyPartQuestionsBinding implements ViewBinding {
  /**
   * Returned by getRoot; holds the same object as fragmentQuizDetailBodyPartQuestionsRoot, since
   * bind passes rootView for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A RadioGroup keeps at most one checked RadioButton among its children. This binding holds only
   * the group, not the individual answer buttons.
   */
  @NonNull
  public final RadioGroup fragmentQuizDetailBodyPartQuestionsAnswerContainer;

  @NonNull
  public final View fragmentQuizDetailBodyPartQuestionsBackgroundContent;

  /**
   * Barrier and Group are ConstraintLayout helpers, yet bind looks them up like ordinary children,
   * so they must exist in the layout with these ids.
   */
  @NonNull
  public final Barrier fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer;

  @NonNull
  public final TextView fragmentQuizDetailBodyPartQuestionsBtnFinish;

  @NonNull
  public final TextView fragmentQuizDetailBodyPartQuestionsBtnNext;

  /**
   * Setting visibility on a ConstraintLayout Group applies it to every view the group references.
   */
  @NonNull
  public final Group fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartQuestionsQuestionCount;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartQuestionsQuestionText;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartQuestionsRoot;

  @NonNull
  public final View fragmentQuizDetailBodyPartQuestionsSpacer;

  /**
   * Private; called only from bind after all lookups succeed. It stores the references without
   * checks.
   */
  private ItemQuizDetailBodyPartQuestionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioGroup fragmentQuizDetailBodyPartQuestionsAnswerContainer,
      @NonNull View fragmentQuizDetailBodyPartQuestionsBackgroundContent,
      @NonNull Barrier fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer,
      @NonNull TextView fragmentQuizDetailBodyPartQuestionsBtnFinish,
      @NonNull TextView fragmentQuizDetailBodyPartQuestionsBtnNext,
      @NonNull Group fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartQuestionsQuestionCount,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartQuestionsQuestionText,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartQuestionsRoot,
      @NonNull View fragmentQuizDetailBodyPartQuestionsSpacer) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartQuestionsAnswerContainer = fragmentQuizDetailBodyPartQuestionsAnswerContainer;
    this.fragmentQuizDetailBodyPartQuestionsBackgroundContent = fragmentQuizDetailBodyPartQuestionsBackgroundContent;
    this.fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer = fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer;
    this.fragmentQuizDetailBodyPartQuestionsBtnFinish = fragmentQuizDetailBodyPartQuestionsBtnFinish;
    this.fragmentQuizDetailBodyPartQuestionsBtnNext = fragmentQuizDetailBodyPartQuestionsBtnNext;
    this.fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer = fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer;
    this.fragmentQuizDetailBodyPartQuestionsQuestionCount = fragmentQuizDetailBodyPartQuestionsQuestionCount;
    this.fragmentQuizDetailBodyPartQuestionsQuestionText = fragmentQuizDetailBodyPartQuestionsQuestionText;
    this.fragmentQuizDetailBodyPartQuestionsRoot = fragmentQuizDetailBodyPartQuestionsRoot;
    this.fragmentQuizDetailBodyPartQuestionsSpacer = fragmentQuizDetailBodyPartQuestionsSpacer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Same instance as fragmentQuizDetailBodyPartQuestionsRoot.
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuestionsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means layout_ attributes on the layout's root get no layout params at
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params; attachToRoot false keeps inflate returning the
    // layout root, and the manual addView attaches it when requested.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_questions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuestionsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block and is reported by its id.
    int id;
    // id is reassigned before each test, so after a break it holds the failing id. Checks run top
    // to bottom and stop at the first missing child. For example, with both next and spacer
    // absent, the next button's id is reported.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_questions_answer_container;
      // findChildViewById returns null when no view under rootView has the id. The result is cast
      // to the variable's type on assignment, so a wrong view class throws ClassCastException.
      RadioGroup fragmentQuizDetailBodyPartQuestionsAnswerContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsAnswerContainer == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_background_content;
      View fragmentQuizDetailBodyPartQuestionsBackgroundContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsBackgroundContent == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_barrier_question_container;
      Barrier fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_btn_finish;
      TextView fragmentQuizDetailBodyPartQuestionsBtnFinish = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsBtnFinish == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_btn_next;
      TextView fragmentQuizDetailBodyPartQuestionsBtnNext = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsBtnNext == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_group_question_container;
      Group fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_question_count;
      TextViewScalable fragmentQuizDetailBodyPartQuestionsQuestionCount = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsQuestionCount == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_questions_question_text;
      TextViewScalable fragmentQuizDetailBodyPartQuestionsQuestionText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsQuestionText == null) {
        break missingId;
      }

      // The root cast sits between the question text and spacer lookups. A root that isn't a
      // ConstraintLayout therefore throws ClassCastException before the spacer is checked.
      ConstraintLayout fragmentQuizDetailBodyPartQuestionsRoot = (ConstraintLayout) rootView;

      // The spacer is the last lookup, so its id is reported only when every earlier child was
      // found.
      id = R.id.fragment_quiz_detail_body_part_questions_spacer;
      View fragmentQuizDetailBodyPartQuestionsSpacer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartQuestionsSpacer == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. The two View parameters, the two
      // TextView buttons and the two TextViewScalable texts share types, so swapping a pair would
      // compile and bind the wrong views.
      return new ItemQuizDetailBodyPartQuestionsBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartQuestionsAnswerContainer,
          fragmentQuizDetailBodyPartQuestionsBackgroundContent,
          fragmentQuizDetailBodyPartQuestionsBarrierQuestionContainer,
          fragmentQuizDetailBodyPartQuestionsBtnFinish, fragmentQuizDetailBodyPartQuestionsBtnNext,
          fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer, fragmentQuizDetailBodyPartQuestionsQuestionCount,
          fragmentQuizDetailBodyPartQuestionsQuestionText, fragmentQuizDetailBodyPartQuestionsRoot,
          fragmentQuizDetailBodyPartQuestionsSpacer);
    }
    // getResourceName yields the package:type/entry name of the failing id for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
