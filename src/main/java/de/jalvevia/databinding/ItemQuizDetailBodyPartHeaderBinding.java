/*
 * Wraps an inflated header layout in typed fields. `inflate` builds the view tree from the layout
 * resource and passes it to `bind`. `bind` looks up the image, subtitle and title by ID and keeps
 * them with the root. The root is cast to ConstraintLayout and stored both as `getRoot()` and as
 * the `...Root` field, so the two refer to one object. `bind` stops at the first view it can't
 * find and throws NullPointerException naming that ID. A layout lacking any of the three views
 * therefore fails when it is bound, not later when a field is used.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

/**
 * Binds item_quiz_detail_body_part_header: the quiz image with title and subtitle, plus the
 * ConstraintLayout root.
 */
public final class ItemQuizDetailBodyPartHeaderBinding implements ViewBinding {
  /**
   * Same object as fragmentQuizDetailBodyPartHeaderRoot, because `bind` passes the cast rootView
   * for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView fragmentQuizDetailBodyPartHeaderImage;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartHeaderRoot;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartHeaderSubtitle;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartHeaderTitle;

  private ItemQuizDetailBodyPartHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView fragmentQuizDetailBodyPartHeaderImage,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartHeaderRoot,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartHeaderSubtitle,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartHeaderTitle) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartHeaderImage = fragmentQuizDetailBodyPartHeaderImage;
    this.fragmentQuizDetailBodyPartHeaderRoot = fragmentQuizDetailBodyPartHeaderRoot;
    this.fragmentQuizDetailBodyPartHeaderSubtitle = fragmentQuizDetailBodyPartHeaderSubtitle;
    this.fragmentQuizDetailBodyPartHeaderTitle = fragmentQuizDetailBodyPartHeaderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the layout root's layout_* attributes, since it
    // has no parent to build LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutParams match its type. Attaching is left to `addView`
    // below, so the View returned here is the layout root and not the parent.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_header, parent, false);
    if (attachToParent) {
      // A caller asking to attach must pass a non-null parent; a null one fails here with
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: a failed lookup breaks out while `id` still holds the ID being searched for,
    // and the code after the block turns it into the message.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_header_image;
      ImageView fragmentQuizDetailBodyPartHeaderImage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartHeaderImage == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_header_subtitle;
      TextViewScalable fragmentQuizDetailBodyPartHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_header_title;
      TextViewScalable fragmentQuizDetailBodyPartHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartHeaderTitle == null) {
        break missingId;
      }

      // The root is the ConstraintLayout itself, not a child found by ID; a root of another type
      // throws ClassCastException here.
      ConstraintLayout fragmentQuizDetailBodyPartHeaderRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartHeaderBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartHeaderImage, fragmentQuizDetailBodyPartHeaderRoot,
          fragmentQuizDetailBodyPartHeaderSubtitle, fragmentQuizDetailBodyPartHeaderTitle);
    }
    // Reached only through a break. getResourceName gives the package:type/entry form, e.g.
    // de.jalvevia:id/fragment_quiz_detail_body_part_header_title when the title is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
