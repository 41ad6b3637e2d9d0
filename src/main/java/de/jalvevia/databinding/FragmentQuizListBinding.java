/*
 * Holds references to the quiz list screen's views: a no-result text, a RecyclerView and the root
 * ConstraintLayout. inflate builds the layout and passes its root to bind. bind finds both
 * children and then calls the private constructor, or throws a NullPointerException naming the
 * first one missing. The root field and getRoot return the same view.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentQuizListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fragmentQuizListFrameNoResult;

  @NonNull
  public final RecyclerView fragmentQuizListRecyclerView;

  /**
   * bind assigns the root itself here, so this always equals rootView.
   */
  @NonNull
  public final ConstraintLayout fragmentQuizListRoot;

  /**
   * Private, so every instance comes from bind with both children already found non-null.
   */
  private FragmentQuizListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentQuizListFrameNoResult,
      @NonNull RecyclerView fragmentQuizListRecyclerView,
      @NonNull ConstraintLayout fragmentQuizListRoot) {
    this.rootView = rootView;
    this.fragmentQuizListFrameNoResult = fragmentQuizListFrameNoResult;
    this.fragmentQuizListRecyclerView = fragmentQuizListRecyclerView;
    this.fragmentQuizListRoot = fragmentQuizListRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuizListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuizListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params during inflation. Attaching happens next, so
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_quiz_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuizListBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Both lookups run before the root cast, unlike the detail page bindings. A missing child is
    // therefore reported by id before a wrong root type could raise ClassCastException. Each id is
    // stored before its null check, so a break leaves id naming the missing view.
    missingId: {
      id = R.id.fragment_quiz_list_frame_no_result;
      TextView fragmentQuizListFrameNoResult = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizListFrameNoResult == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_list_recyclerView;
      RecyclerView fragmentQuizListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizListRecyclerView == null) {
        break missingId;
      }

      ConstraintLayout fragmentQuizListRoot = (ConstraintLayout) rootView;

      return new FragmentQuizListBinding((ConstraintLayout) rootView, fragmentQuizListFrameNoResult,
          fragmentQuizListRecyclerView, fragmentQuizListRoot);
    }
    // Reached only through a break. getResourceName turns the stored id into its
    // package:type/entry name, which the message reports.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
