/*
 * Gives typed access to the single child of the item_quiz_detail_body_part_disclaimer layout. That
 * child is a button of type de.evlator.widget.TextView, so the pit* attributes and link handling
 * of that class apply to it. bind finds the button by id and builds the binding, or throws naming
 * the id when it is absent.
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

import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Binds item_quiz_detail_body_part_disclaimer: the button that opens the quiz terms, plus the
 * ConstraintLayout root.
 */
public final class ItemQuizDetailBodyPartDisclaimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as de.evlator.widget.TextView, so setOnURLClickListener and setTranslation can be called
   * on it directly.
   */
  @NonNull
  public final TextView fragmentQuizDetailBodyPartDisclaimerBtn;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartDisclaimerRoot;

  private ItemQuizDetailBodyPartDisclaimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentQuizDetailBodyPartDisclaimerBtn,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartDisclaimerRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartDisclaimerBtn = fragmentQuizDetailBodyPartDisclaimerBtn;
    this.fragmentQuizDetailBodyPartDisclaimerRoot = fragmentQuizDetailBodyPartDisclaimerRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When asked, the root is attached by addView after inflation, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartDisclaimerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_disclaimer_btn;
      // This is the only lookup. A null result breaks out with id set to the button's id, which
      // the exception then names.
      TextView fragmentQuizDetailBodyPartDisclaimerBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartDisclaimerBtn == null) {
        break missingId;
      }

      ConstraintLayout fragmentQuizDetailBodyPartDisclaimerRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartDisclaimerBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartDisclaimerBtn, fragmentQuizDetailBodyPartDisclaimerRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the missing view: package, type and entry.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
