/*
 * Holds direct references to the views of the program detail page layout, so callers reach them
 * without searching the hierarchy again. Instances come only from inflate or bind. inflate builds
 * the layout and hands its root to bind. bind finds each required child, throws if one is absent,
 * and then calls the private constructor. The root ConstraintLayout is exposed twice: getRoot and
 * the public page root field return the same object.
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

public final class FragmentProgramDetailPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not found by id. bind fills it with the cast root itself, so it is always the same view as
   * rootView.
   */
  @NonNull
  public final ConstraintLayout fragmentProgramDetailPageRoot;

  @NonNull
  public final CircularProgressIndicator fragmentProgramDetailProgressView;

  @NonNull
  public final RecyclerView fragmentProgramDetailRecyclerView;

  /**
   * Private, so every instance is built by bind and holds views that have all been found non-null.
   */
  private FragmentProgramDetailPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentProgramDetailPageRoot,
      @NonNull CircularProgressIndicator fragmentProgramDetailProgressView,
      @NonNull RecyclerView fragmentProgramDetailRecyclerView) {
    this.rootView = rootView;
    this.fragmentProgramDetailPageRoot = fragmentProgramDetailPageRoot;
    this.fragmentProgramDetailProgressView = fragmentProgramDetailProgressView;
    this.fragmentProgramDetailRecyclerView = fragmentProgramDetailRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProgramDetailPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProgramDetailPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root that suit the
    // parent's type. Attaching happens in the next step, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_program_detail_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProgramDetailPageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Each lookup stores its id before the null check, so a break leaves id naming the first
    // missing view in lookup order. For example, if the progress view is absent, the recycler view
    // is never searched. The root is cast rather than looked up, so a root that is not a
    // ConstraintLayout throws ClassCastException before any lookup runs.
    missingId: {
      ConstraintLayout fragmentProgramDetailPageRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_program_detail_progress_view;
      CircularProgressIndicator fragmentProgramDetailProgressView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailProgressView == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_recycler_view;
      RecyclerView fragmentProgramDetailRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailRecyclerView == null) {
        break missingId;
      }

      return new FragmentProgramDetailPageBinding((ConstraintLayout) rootView,
          fragmentProgramDetailPageRoot, fragmentProgramDetailProgressView,
          fragmentProgramDetailRecyclerView);
    }
    // Reached only through a break. getResourceName turns the stored id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
