/*
 * Gives typed access to the views of the item_quiz_detail_body_part_content layout, the quiz text
 * and its extra text. inflate builds the views and passes the root to bind. bind finds both texts
 * by id and constructs the binding, or throws naming the first missing id. The fields are final
 * and assigned only in the private constructor.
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
 * Binds item_quiz_detail_body_part_content: the quiz text and its extra text, plus the
 * ConstraintLayout root.
 */
public final class ItemQuizDetailBodyPartContentBinding implements ViewBinding {
  /**
   * The same ConstraintLayout as fragmentQuizDetailBodyPartContentRoot; both come from the one
   * cast in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartContentRoot;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartContentTextContent;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartContentTextExtra;

  private ItemQuizDetailBodyPartContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartContentRoot,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartContentTextContent,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartContentTextExtra) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartContentRoot = fragmentQuizDetailBodyPartContentRoot;
    this.fragmentQuizDetailBodyPartContentTextContent = fragmentQuizDetailBodyPartContentTextContent;
    this.fragmentQuizDetailBodyPartContentTextExtra = fragmentQuizDetailBodyPartContentTextExtra;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must add the root to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false. A true attachToParent adds the root afterwards, and then
    // parent must not be null.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartContentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that after a break it still names the view that was not
    // found; the content text is checked first.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_content_text_content;
      TextViewScalable fragmentQuizDetailBodyPartContentTextContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartContentTextContent == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_content_text_extra;
      TextViewScalable fragmentQuizDetailBodyPartContentTextExtra = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartContentTextExtra == null) {
        break missingId;
      }

      ConstraintLayout fragmentQuizDetailBodyPartContentRoot = (ConstraintLayout) rootView;

      // The root field comes second here, ahead of the two texts. This matches the constructor's
      // parameter order rather than the lookup order.
      return new ItemQuizDetailBodyPartContentBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartContentRoot, fragmentQuizDetailBodyPartContentTextContent,
          fragmentQuizDetailBodyPartContentTextExtra);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
