/*
 * Wraps the item_program_detail_body_part_description layout: a ConstraintLayout root, three
 * TextViewScalable children and a divider. inflate builds the tree and passes it to bind, the only
 * caller of the private constructor. bind checks the children in field order and throws
 * NullPointerException naming the first absent ID, so a returned binding has no null field.
 * getRoot and fragmentProgramDetailBodyPartDescriptionRoot return the same ConstraintLayout.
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

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemProgramDetailBodyPartDescriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartDescriptionLess;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartDescriptionMore;

  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartDescriptionRoot;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartDescriptionText;

  /**
   * Typed as plain View, so the divider may be any view class in the layout.
   */
  @NonNull
  public final View fragmentProgramDetailBodyPartDivider;

  private ItemProgramDetailBodyPartDescriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartDescriptionLess,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartDescriptionMore,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartDescriptionRoot,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartDescriptionText,
      @NonNull View fragmentProgramDetailBodyPartDivider) {
    this.rootView = rootView;
    this.fragmentProgramDetailBodyPartDescriptionLess = fragmentProgramDetailBodyPartDescriptionLess;
    this.fragmentProgramDetailBodyPartDescriptionMore = fragmentProgramDetailBodyPartDescriptionMore;
    this.fragmentProgramDetailBodyPartDescriptionRoot = fragmentProgramDetailBodyPartDescriptionRoot;
    this.fragmentProgramDetailBodyPartDescriptionText = fragmentProgramDetailBodyPartDescriptionText;
    this.fragmentProgramDetailBodyPartDivider = fragmentProgramDetailBodyPartDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramDetailBodyPartDescriptionBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramDetailBodyPartDescriptionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets LayoutParams. attachToRoot stays false so the
    // inflated root, not parent, reaches bind.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_description, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramDetailBodyPartDescriptionBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one is reported by its ID.
    int id;
    // Order matters here. The root cast sits between the _more and _text lookups. If less and more
    // resolve but the root is not a ConstraintLayout, ClassCastException is thrown before _text or
    // the divider is ever checked.
    missingId: {
      id = R.id.fragment_program_detail_body_part_description_less;
      TextViewScalable fragmentProgramDetailBodyPartDescriptionLess = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartDescriptionLess == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_description_more;
      TextViewScalable fragmentProgramDetailBodyPartDescriptionMore = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartDescriptionMore == null) {
        break missingId;
      }

      // Not a lookup: this field is the root itself, and id is left unchanged because no child is
      // searched.
      ConstraintLayout fragmentProgramDetailBodyPartDescriptionRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_program_detail_body_part_description_text;
      TextViewScalable fragmentProgramDetailBodyPartDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartDescriptionText == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_divider;
      View fragmentProgramDetailBodyPartDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartDivider == null) {
        break missingId;
      }

      // This repeats the cast above on the same object, so rootView and
      // fragmentProgramDetailBodyPartDescriptionRoot are identical references.
      return new ItemProgramDetailBodyPartDescriptionBinding((ConstraintLayout) rootView,
          fragmentProgramDetailBodyPartDescriptionLess, fragmentProgramDetailBodyPartDescriptionMore,
          fragmentProgramDetailBodyPartDescriptionRoot, fragmentProgramDetailBodyPartDescriptionText,
          fragmentProgramDetailBodyPartDivider);
    }
    // id is the ID whose lookup last returned null. For example, when only the divider is missing,
    // it is the _divider ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
