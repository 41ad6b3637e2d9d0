/*
 * Holds typed references to the views of the item_program_detail_body_part_rating layout, so
 * callers don't repeat id lookups. Both inflate overloads build the view tree and pass its root to
 * bind, which can also be called on a tree inflated elsewhere. bind looks up eight required
 * children by id in a fixed order. It stops at the first one that is absent and throws
 * NullPointerException naming that id. On success the private constructor stores each reference
 * once, and the root also fills the description-root field.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

/**
 * Instances come only from bind, because the constructor is private. Every field is final and
 * non-null, and bind keeps that true by refusing to construct when any lookup fails.
 */
public final class ItemProgramDetailBodyPartRatingBinding implements ViewBinding {
  /**
   * getRoot returns this view to satisfy ViewBinding. bind passes the same object here and to
   * fragmentProgramDetailBodyPartDescriptionRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartDescriptionRoot;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartRatingActionIcon;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartRatingActionLabel;

  @NonNull
  public final Barrier fragmentProgramDetailBodyPartRatingBarrier01;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartRatingFunIcon;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartRatingFunLabel;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartRatingLevelIcon;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartRatingLevelLabel;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartRatingThrillIcon;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartRatingThrillLabel;

  private ItemProgramDetailBodyPartRatingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartDescriptionRoot,
      @NonNull ImageView fragmentProgramDetailBodyPartRatingActionIcon,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartRatingActionLabel,
      @NonNull Barrier fragmentProgramDetailBodyPartRatingBarrier01,
      @NonNull ImageView fragmentProgramDetailBodyPartRatingFunIcon,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartRatingFunLabel,
      @NonNull ImageView fragmentProgramDetailBodyPartRatingLevelIcon,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartRatingLevelLabel,
      @NonNull ImageView fragmentProgramDetailBodyPartRatingThrillIcon,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartRatingThrillLabel) {
    this.rootView = rootView;
    this.fragmentProgramDetailBodyPartDescriptionRoot = fragmentProgramDetailBodyPartDescriptionRoot;
    this.fragmentProgramDetailBodyPartRatingActionIcon = fragmentProgramDetailBodyPartRatingActionIcon;
    this.fragmentProgramDetailBodyPartRatingActionLabel = fragmentProgramDetailBodyPartRatingActionLabel;
    this.fragmentProgramDetailBodyPartRatingBarrier01 = fragmentProgramDetailBodyPartRatingBarrier01;
    this.fragmentProgramDetailBodyPartRatingFunIcon = fragmentProgramDetailBodyPartRatingFunIcon;
    this.fragmentProgramDetailBodyPartRatingFunLabel = fragmentProgramDetailBodyPartRatingFunLabel;
    this.fragmentProgramDetailBodyPartRatingLevelIcon = fragmentProgramDetailBodyPartRatingLevelIcon;
    this.fragmentProgramDetailBodyPartRatingLevelLabel = fragmentProgramDetailBodyPartRatingLevelLabel;
    this.fragmentProgramDetailBodyPartRatingThrillIcon = fragmentProgramDetailBodyPartRatingThrillIcon;
    this.fragmentProgramDetailBodyPartRatingThrillLabel = fragmentProgramDetailBodyPartRatingThrillLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramDetailBodyPartRatingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so no parent supplies layout parameters for the inflated root, and the
    // view stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramDetailBodyPartRatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attachToParent is true. With true, LayoutInflater returns
    // the parent instead of the inflated view, and bind would then search and cast the wrong view.
    // Passing the parent still lets it build layout parameters for the new root.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_rating, parent, false);
    // A true attachToParent needs a non-null parent. With null, addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramDetailBodyPartRatingBinding bind(@NonNull View rootView) {
    // Set to each id just before its lookup, so after a break it still holds the id that was not
    // found, which the throw reports.
    int id;
    // Every break leaves this block and skips the return, landing on the throw. The block ends in
    // a return, so control reaches the throw only through a break.
    missingId: {
      // The cast comes before any lookup, so a root that is not a ConstraintLayout fails here with
      // ClassCastException before any child is checked.
      ConstraintLayout fragmentProgramDetailBodyPartDescriptionRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_program_detail_body_part_rating_action_icon;
      // The assignment target sets the result type. Null means no view with this id was found
      // under rootView; a view of another class fails with ClassCastException.
      ImageView fragmentProgramDetailBodyPartRatingActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingActionIcon == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_action_label;
      TextViewScalable fragmentProgramDetailBodyPartRatingActionLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingActionLabel == null) {
        break missingId;
      }

      // The Barrier is looked up by id like the visible views, and its absence stops binding the
      // same way.
      id = R.id.fragment_program_detail_body_part_rating_barrier_01;
      Barrier fragmentProgramDetailBodyPartRatingBarrier01 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingBarrier01 == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_fun_icon;
      ImageView fragmentProgramDetailBodyPartRatingFunIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingFunIcon == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_fun_label;
      TextViewScalable fragmentProgramDetailBodyPartRatingFunLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingFunLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_level_icon;
      ImageView fragmentProgramDetailBodyPartRatingLevelIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingLevelIcon == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_level_label;
      TextViewScalable fragmentProgramDetailBodyPartRatingLevelLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingLevelLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_thrill_icon;
      ImageView fragmentProgramDetailBodyPartRatingThrillIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingThrillIcon == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_rating_thrill_label;
      TextViewScalable fragmentProgramDetailBodyPartRatingThrillLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartRatingThrillLabel == null) {
        break missingId;
      }

      // The root is passed twice, once for the private rootView and once for the named root field,
      // so both refer to one object.
      return new ItemProgramDetailBodyPartRatingBinding((ConstraintLayout) rootView,
          fragmentProgramDetailBodyPartDescriptionRoot, fragmentProgramDetailBodyPartRatingActionIcon,
          fragmentProgramDetailBodyPartRatingActionLabel, fragmentProgramDetailBodyPartRatingBarrier01,
          fragmentProgramDetailBodyPartRatingFunIcon, fragmentProgramDetailBodyPartRatingFunLabel,
          fragmentProgramDetailBodyPartRatingLevelIcon, fragmentProgramDetailBodyPartRatingLevelLabel,
          fragmentProgramDetailBodyPartRatingThrillIcon, fragmentProgramDetailBodyPartRatingThrillLabel);
    }
    // Only the first missing id in lookup order is reported. If the fun icon and the thrill label
    // are both absent, bind stops at the fun icon, and the message ends with
    // id/fragment_program_detail_body_part_rating_fun_icon.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
