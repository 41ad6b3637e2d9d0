/*
 * Wraps the item_program_detail_body_part_item_list layout: a ConstraintLayout root with a
 * progress indicator, a RecyclerView and a title. inflate builds the tree and hands it to bind,
 * which finds each child by ID and returns a binding with every field non-null. Otherwise bind
 * throws NullPointerException naming the first missing ID. The Root field and getRoot refer to the
 * same view.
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

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemProgramDetailBodyPartItemListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The view under this ID must be a CircularProgressIndicator or a subclass. Otherwise the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CircularProgressIndicator fragmentProgramDetailBodyPartItemListProgress;

  @NonNull
  public final RecyclerView fragmentProgramDetailBodyPartItemListRecycleView;

  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartItemListRoot;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartItemListTitle;

  private ItemProgramDetailBodyPartItemListBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator fragmentProgramDetailBodyPartItemListProgress,
      @NonNull RecyclerView fragmentProgramDetailBodyPartItemListRecycleView,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartItemListRoot,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartItemListTitle) {
    this.rootView = rootView;
    this.fragmentProgramDetailBodyPartItemListProgress = fragmentProgramDetailBodyPartItemListProgress;
    this.fragmentProgramDetailBodyPartItemListRecycleView = fragmentProgramDetailBodyPartItemListRecycleView;
    this.fragmentProgramDetailBodyPartItemListRoot = fragmentProgramDetailBodyPartItemListRoot;
    this.fragmentProgramDetailBodyPartItemListTitle = fragmentProgramDetailBodyPartItemListTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramDetailBodyPartItemListBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramDetailBodyPartItemListBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so inflate returns the inflated root for bind
    // instead of parent.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_item_list, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramDetailBodyPartItemListBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one is reported by its ID.
    int id;
    // Progress is tried first, then the RecyclerView, then the root cast, then the title. If the
    // RecyclerView is missing, id holds its ID at the break and the title is never searched.
    missingId: {
      id = R.id.fragment_program_detail_body_part_item_list_progress;
      CircularProgressIndicator fragmentProgramDetailBodyPartItemListProgress = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartItemListProgress == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_item_list_recycle_view;
      RecyclerView fragmentProgramDetailBodyPartItemListRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartItemListRecycleView == null) {
        break missingId;
      }

      // Taken from the root, not by ID. A root of another type throws ClassCastException here,
      // after progress and RecyclerView were found but before the title lookup.
      ConstraintLayout fragmentProgramDetailBodyPartItemListRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_program_detail_body_part_item_list_title;
      TextViewScalable fragmentProgramDetailBodyPartItemListTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartItemListTitle == null) {
        break missingId;
      }

      // Every argument has passed its null check or is the root itself, which matches the
      // constructor's @NonNull parameters.
      return new ItemProgramDetailBodyPartItemListBinding((ConstraintLayout) rootView,
          fragmentProgramDetailBodyPartItemListProgress, fragmentProgramDetailBodyPartItemListRecycleView,
          fragmentProgramDetailBodyPartItemListRoot, fragmentProgramDetailBodyPartItemListTitle);
    }
    // Only the break above leads here, so id always names a child that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
