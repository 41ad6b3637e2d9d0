/*
 * Wraps the item_program_detail_body_part_ad layout: a ConstraintLayout root holding one
 * FrameLayout container. inflate builds the tree and passes it to bind, which looks up the
 * container and either returns the binding or throws NullPointerException with the missing ID's
 * resource name.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.jalvevia.R;

public final class ItemProgramDetailBodyPartAdBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout fragmentProgramDetailBodyPartAdContainer;

  /**
   * The same object as rootView; bind takes it from the root itself instead of looking it up by
   * ID.
   */
  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartAdRoot;

  private ItemProgramDetailBodyPartAdBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout fragmentProgramDetailBodyPartAdContainer,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartAdRoot) {
    this.rootView = rootView;
    this.fragmentProgramDetailBodyPartAdContainer = fragmentProgramDetailBodyPartAdContainer;
    this.fragmentProgramDetailBodyPartAdRoot = fragmentProgramDetailBodyPartAdRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramDetailBodyPartAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramDetailBodyPartAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root, not parent, comes back. Attaching happens
    // only through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramDetailBodyPartAdBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.fragment_program_detail_body_part_ad_container;
      FrameLayout fragmentProgramDetailBodyPartAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartAdContainer == null) {
        break missingId;
      }

      // No ID is stored here, so a root that is not a ConstraintLayout throws ClassCastException
      // rather than the missing-view error, and only once the container has been found.
      ConstraintLayout fragmentProgramDetailBodyPartAdRoot = (ConstraintLayout) rootView;

      return new ItemProgramDetailBodyPartAdBinding((ConstraintLayout) rootView,
          fragmentProgramDetailBodyPartAdContainer, fragmentProgramDetailBodyPartAdRoot);
    }
    // Reached only through the break above, so id here is always the container's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
