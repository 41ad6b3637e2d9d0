/*
 * Holds direct references to the quiz detail page's views: its root ConstraintLayout, a progress
 * indicator and a RecyclerView. inflate builds the layout and hands its root to bind. bind casts
 * the root, looks up the two children, and either calls the private constructor or throws with the
 * missing view's resource name. getRoot and the public page root field return the same object.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.jalvevia.R;

public final class FragmentQuizDetailPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled by bind with the cast root itself, never by a lookup, so it is the same view as
   * rootView.
   */
  @NonNull
  public final ConstraintLayout fragmentQuizDetailPageRoot;

  @NonNull
  public final CircularProgressIndicator fragmentQuizDetailProgressView;

  @NonNull
  public final RecyclerView fragmentQuizDetailRecyclerView;

  /**
   * Private, so only bind creates instances, and only after both children were found non-null.
   */
  private FragmentQuizDetailPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentQuizDetailPageRoot,
      @NonNull CircularProgressIndicator fragmentQuizDetailProgressView,
      @NonNull RecyclerView fragmentQuizDetailRecyclerView) {
    this.rootView = rootView;
    this.fragmentQuizDetailPageRoot = fragmentQuizDetailPageRoot;
    this.fragmentQuizDetailProgressView = fragmentQuizDetailProgressView;
    this.fragmentQuizDetailRecyclerView = fragmentQuizDetailRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuizDetailPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuizDetailPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params, and the actual attach happens below. A true
    // attachToParent therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_quiz_detail_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuizDetailPageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // The cast runs first, so a root of the wrong type throws ClassCastException before any
    // lookup. After that, the progress view is looked up before the recycler view. Because id is
    // set before each null check, a missing progress view is reported even if the recycler view is
    // missing too.
    missingId: {
      ConstraintLayout fragmentQuizDetailPageRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_quiz_detail_progress_view;
      CircularProgressIndicator fragmentQuizDetailProgressView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailProgressView == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_recycler_view;
      RecyclerView fragmentQuizDetailRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailRecyclerView == null) {
        break missingId;
      }

      return new FragmentQuizDetailPageBinding((ConstraintLayout) rootView,
          fragmentQuizDetailPageRoot, fragmentQuizDetailProgressView,
          fragmentQuizDetailRecyclerView);
    }
    // Reached only through a break. getResourceName gives the id's package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
