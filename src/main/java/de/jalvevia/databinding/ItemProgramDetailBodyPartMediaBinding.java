/*
 * Wraps the item_program_detail_body_part_media layout: a ConstraintLayout root with two
 * ImageViews, an AspectRatioView and a FrameLayout for a trailer player. inflate builds the tree
 * and passes it to bind, which looks up each child in field order. bind returns a binding with all
 * fields non-null, or throws NullPointerException naming the first missing ID. The Root field and
 * getRoot hold the same ConstraintLayout.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.AspectRatioView;
import de.jalvevia.R;

public final class ItemProgramDetailBodyPartMediaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartMediaBackground;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartMediaImage;

  /**
   * Required like the other children. If the layout omits this ID, bind fails even though the
   * binding's users may never touch the field.
   */
  @NonNull
  public final AspectRatioView fragmentProgramDetailBodyPartMediaLayoutHelper1;

  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartMediaRoot;

  /**
   * Non-null once bound, so code using it as a container can add children without a null check.
   */
  @NonNull
  public final FrameLayout fragmentProgramDetailBodyPartMediaTrailerPlayerContainer;

  private ItemProgramDetailBodyPartMediaBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView fragmentProgramDetailBodyPartMediaBackground,
      @NonNull ImageView fragmentProgramDetailBodyPartMediaImage,
      @NonNull AspectRatioView fragmentProgramDetailBodyPartMediaLayoutHelper1,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartMediaRoot,
      @NonNull FrameLayout fragmentProgramDetailBodyPartMediaTrailerPlayerContainer) {
    this.rootView = rootView;
    this.fragmentProgramDetailBodyPartMediaBackground = fragmentProgramDetailBodyPartMediaBackground;
    this.fragmentProgramDetailBodyPartMediaImage = fragmentProgramDetailBodyPartMediaImage;
    this.fragmentProgramDetailBodyPartMediaLayoutHelper1 = fragmentProgramDetailBodyPartMediaLayoutHelper1;
    this.fragmentProgramDetailBodyPartMediaRoot = fragmentProgramDetailBodyPartMediaRoot;
    this.fragmentProgramDetailBodyPartMediaTrailerPlayerContainer = fragmentProgramDetailBodyPartMediaTrailerPlayerContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramDetailBodyPartMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attachment, so the caller must add the returned root to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramDetailBodyPartMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent serves only for LayoutParams. attachToRoot false keeps the returned view as the
    // inflated root that bind expects.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_media, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramDetailBodyPartMediaBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one is reported by its ID.
    int id;
    // Lookups run background, image, layout helper, root cast, then trailer container. If the
    // image is missing, id holds the _media_image ID at the break, and the later views are never
    // checked.
    missingId: {
      id = R.id.fragment_program_detail_body_part_media_background;
      ImageView fragmentProgramDetailBodyPartMediaBackground = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaBackground == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_media_image;
      ImageView fragmentProgramDetailBodyPartMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaImage == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_media_layout_helper_1;
      AspectRatioView fragmentProgramDetailBodyPartMediaLayoutHelper1 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaLayoutHelper1 == null) {
        break missingId;
      }

      // No ID lookup happens here, so id keeps the layout-helper ID. A non-ConstraintLayout root
      // throws ClassCastException at this step rather than the missing-view NullPointerException.
      ConstraintLayout fragmentProgramDetailBodyPartMediaRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_program_detail_body_part_media_trailer_player_container;
      FrameLayout fragmentProgramDetailBodyPartMediaTrailerPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaTrailerPlayerContainer == null) {
        break missingId;
      }

      // Reached only after all four lookups returned non-null, so the private constructor never
      // receives null.
      return new ItemProgramDetailBodyPartMediaBinding((ConstraintLayout) rootView,
          fragmentProgramDetailBodyPartMediaBackground, fragmentProgramDetailBodyPartMediaImage,
          fragmentProgramDetailBodyPartMediaLayoutHelper1, fragmentProgramDetailBodyPartMediaRoot,
          fragmentProgramDetailBodyPartMediaTrailerPlayerContainer);
    }
    // getResourceName maps the numeric ID to its full resource name for the message, which makes a
    // missing view identifiable without the R class at hand.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
