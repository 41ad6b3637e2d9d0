/*
 * Binds the item_bc_list_row_multi layout, whose root is a ListingBroadcastRowView exposed both as
 * the root and as bcListRow. bind casts the root first, then looks up the drag slider image and
 * its FadeFrameLayout container by id. It throws a NullPointerException with the resource name of
 * the first of these not found.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.ListingBroadcastRowView;
import de.evlator.widget.FadeFrameLayout;
import de.jalvevia.R;

public final class ItemBcListRowMultiBinding implements ViewBinding {
  @NonNull
  private final ListingBroadcastRowView rootView;

  @NonNull
  public final ListingBroadcastRowView bcListRow;

  @NonNull
  public final ImageView bcListRowDragSlider;

  @NonNull
  public final FadeFrameLayout bcListRowDragSliderContainer;

  private ItemBcListRowMultiBinding(@NonNull ListingBroadcastRowView rootView,
      @NonNull ListingBroadcastRowView bcListRow, @NonNull ImageView bcListRowDragSlider,
      @NonNull FadeFrameLayout bcListRowDragSliderContainer) {
    this.rootView = rootView;
    this.bcListRow = bcListRow;
    this.bcListRowDragSlider = bcListRowDragSlider;
    this.bcListRowDragSliderContainer = bcListRowDragSliderContainer;
  }

  @Override
  @NonNull
  public ListingBroadcastRowView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBcListRowMultiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBcListRowMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below so it happens exactly once; the parent only contributes
    // layout params, and a true flag requires it to be non-null.
    View root = inflater.inflate(R.layout.item_bc_list_row_multi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBcListRowMultiBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // This cast comes before id is first set, which compiles only because it never breaks out of
      // the block; a root of another type throws ClassCastException here rather than the
      // NullPointerException below.
      ListingBroadcastRowView bcListRow = (ListingBroadcastRowView) rootView;

      // If the slider is missing, the container is never checked, so the message names only
      // bc_list_row_drag_slider.
      id = R.id.bc_list_row_drag_slider;
      ImageView bcListRowDragSlider = ViewBindings.findChildViewById(rootView, id);
      if (bcListRowDragSlider == null) {
        break missingId;
      }

      id = R.id.bc_list_row_drag_slider_container;
      FadeFrameLayout bcListRowDragSliderContainer = ViewBindings.findChildViewById(rootView, id);
      if (bcListRowDragSliderContainer == null) {
        break missingId;
      }

      return new ItemBcListRowMultiBinding((ListingBroadcastRowView) rootView, bcListRow,
          bcListRowDragSlider, bcListRowDragSliderContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
