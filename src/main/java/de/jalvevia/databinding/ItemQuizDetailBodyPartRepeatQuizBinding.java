/*
 * Binds the item_quiz_detail_body_part_repeat_quiz layout: one button and the ConstraintLayout
 * root. The inflate overloads create the layout and call bind. bind looks up the button by id and
 * throws a NullPointerException naming that id when it is missing. Otherwise bind returns a
 * binding whose root and root field are the same view.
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

@SuppressWarnings("all")
public final class ItemQuizDetailBodyPartRepeatQuizBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Never null on a returned binding, because bind throws before construction when the button is
   * missing. The type is de.evlator.widget.TextView.
   */
  @NonNull
  public final TextView fragmentQuizDetailBodyPartRepeatQuizBtn;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartRepeatQuizRoot;

  private ItemQuizDetailBodyPartRepeatQuizBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentQuizDetailBodyPartRepeatQuizBtn,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartRepeatQuizRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartRepeatQuizBtn = fragmentQuizDetailBodyPartRepeatQuizBtn;
    this.fragmentQuizDetailBodyPartRepeatQuizRoot = fragmentQuizDetailBodyPartRepeatQuizRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartRepeatQuizBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the layout root's layout_ attributes unresolved at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartRepeatQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params while inflate still returns the layout root; addView attaches
    // it only when requested.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_repeat_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartRepeatQuizBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block and is reported by its id.
    int id;
    // With a single required child, the missing-view path can only report the button id.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_repeat_quiz_btn;
      // findChildViewById returns null when no view under rootView has this id.
      TextView fragmentQuizDetailBodyPartRepeatQuizBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartRepeatQuizBtn == null) {
        break missingId;
      }

      // A root that isn't a ConstraintLayout throws ClassCastException here rather than the
      // missing-view exception.
      ConstraintLayout fragmentQuizDetailBodyPartRepeatQuizRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartRepeatQuizBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartRepeatQuizBtn, fragmentQuizDetailBodyPartRepeatQuizRoot);
    }
    // getResourceName turns the id into its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
