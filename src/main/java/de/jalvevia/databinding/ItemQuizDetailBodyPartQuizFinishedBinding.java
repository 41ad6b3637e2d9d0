/*
 * Binds the item_quiz_detail_body_part_quiz_finished layout. Its only bound view is its
 * ConstraintLayout root, so bind does no child lookups and has no missing-id error path.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.jalvevia.R;

@SuppressWarnings("all")
public final class ItemQuizDetailBodyPartQuizFinishedBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same object as fragmentQuizDetailBodyPartQuizFinishedRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartQuizFinishedRoot;

  private ItemQuizDetailBodyPartQuizFinishedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartQuizFinishedRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartQuizFinishedRoot = fragmentQuizDetailBodyPartQuizFinishedRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuizFinishedBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuizFinishedBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attachment happens through addView when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_quiz_finished, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartQuizFinishedBinding bind(@NonNull View rootView) {
    // With no child lookups, this is the only null check. Without it, casting null would succeed
    // and a binding with a null root would be returned.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any class other than ConstraintLayout throws ClassCastException here.
    ConstraintLayout fragmentQuizDetailBodyPartQuizFinishedRoot = (ConstraintLayout) rootView;

    return new ItemQuizDetailBodyPartQuizFinishedBinding((ConstraintLayout) rootView,
        fragmentQuizDetailBodyPartQuizFinishedRoot);
  }
}
