/*
 * Keeps direct references to the image and the two scalable text views of the quiz list item
 * layout, found once when the binding is built. Both inflate overloads end in bind. bind looks up
 * each required child by id in a fixed order and either builds the binding or throws a
 * NullPointerException naming the first absent view.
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

public final class ItemQuizListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemQuizListImage;

  @NonNull
  public final TextViewScalable itemQuizListSubtitle;

  @NonNull
  public final TextViewScalable itemQuizListTitle;

  private ItemQuizListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView itemQuizListImage, @NonNull TextViewScalable itemQuizListSubtitle,
      @NonNull TextViewScalable itemQuizListTitle) {
    this.rootView = rootView;
    this.itemQuizListImage = itemQuizListImage;
    this.itemQuizListSubtitle = itemQuizListSubtitle;
    this.itemQuizListTitle = itemQuizListTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params from the
    // parent but still return the inflated view itself. Attaching is done by hand afterwards, so
    // the returned root is the item view and not parent. When attachToParent is true, parent must
    // be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.item_quiz_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizListBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the resource that
    // was not found, which skips the return. For example, a missing subtitle leaves id at
    // R.id.item_quiz_list_subtitle, and the message below names it.
    missingId: {
      id = R.id.item_quiz_list_image;
      ImageView itemQuizListImage = ViewBindings.findChildViewById(rootView, id);
      if (itemQuizListImage == null) {
        break missingId;
      }

      id = R.id.item_quiz_list_subtitle;
      TextViewScalable itemQuizListSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemQuizListSubtitle == null) {
        break missingId;
      }

      id = R.id.item_quiz_list_title;
      TextViewScalable itemQuizListTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemQuizListTitle == null) {
        break missingId;
      }

      // The cast requires the layout root handed to bind to be a ConstraintLayout.
      return new ItemQuizListBinding((ConstraintLayout) rootView, itemQuizListImage,
          itemQuizListSubtitle, itemQuizListTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
