/*
 * Wraps the item_on_demand_list_single layout in typed references: its root
 * ListingOnDemandItemView and eleven child views, three of them Barriers. Both inflate overloads
 * end in bind, and bind is the only caller of the private constructor. bind either returns a
 * binding whose fields are all non-null and final, or it throws NullPointerException naming the
 * first ID it could not find, so a binding stays tied to one view tree.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.ListingOnDemandItemView;
import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemOnDemandListSingleBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, whose return type is ListingOnDemandItemView so
   * callers need no cast.
   */
  @NonNull
  private final ListingOnDemandItemView rootView;

  /**
   * The three Barriers are required like every other child, so bind fails if the layout drops any
   * of them.
   */
  @NonNull
  public final Barrier barrier01;

  @NonNull
  public final Barrier barrier02;

  @NonNull
  public final Barrier barrier03;

  @NonNull
  public final ImageView bcIcPlay;

  @NonNull
  public final ImageView bcIconHd;

  @NonNull
  public final ImageView bcIconNew;

  @NonNull
  public final ImageView bcIconRating;

  @NonNull
  public final ImageView bcImagePreview;

  /**
   * Typed as plain View, so any view class under this ID passes bind without a ClassCastException.
   */
  @NonNull
  public final View bcImageSeparator;

  @NonNull
  public final TextViewScalable bcTextInfo;

  @NonNull
  public final TextViewScalable bcTextTitle;

  private ItemOnDemandListSingleBinding(@NonNull ListingOnDemandItemView rootView,
      @NonNull Barrier barrier01, @NonNull Barrier barrier02, @NonNull Barrier barrier03,
      @NonNull ImageView bcIcPlay, @NonNull ImageView bcIconHd, @NonNull ImageView bcIconNew,
      @NonNull ImageView bcIconRating, @NonNull ImageView bcImagePreview,
      @NonNull View bcImageSeparator, @NonNull TextViewScalable bcTextInfo,
      @NonNull TextViewScalable bcTextTitle) {
    this.rootView = rootView;
    this.barrier01 = barrier01;
    this.barrier02 = barrier02;
    this.barrier03 = barrier03;
    this.bcIcPlay = bcIcPlay;
    this.bcIconHd = bcIconHd;
    this.bcIconNew = bcIconNew;
    this.bcIconRating = bcIconRating;
    this.bcImagePreview = bcImagePreview;
    this.bcImageSeparator = bcImageSeparator;
    this.bcTextInfo = bcTextInfo;
    this.bcTextTitle = bcTextTitle;
  }

  @Override
  @NonNull
  public ListingOnDemandItemView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOnDemandListSingleBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build LayoutParams for the root from its
    // layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOnDemandListSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so parent only supplies LayoutParams and inflate
    // returns the inflated root rather than parent, which is the view bind must receive.
    View root = inflater.inflate(R.layout.item_on_demand_list_single, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOnDemandListSingleBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this block to the throw, with id still holding the last ID
    // tried. For example, if barrier_01 to barrier_03 resolve but bc_ic_play does not, the message
    // names bc_ic_play.
    missingId: {
      id = R.id.barrier_01;
      Barrier barrier01 = ViewBindings.findChildViewById(rootView, id);
      if (barrier01 == null) {
        break missingId;
      }

      id = R.id.barrier_02;
      Barrier barrier02 = ViewBindings.findChildViewById(rootView, id);
      if (barrier02 == null) {
        break missingId;
      }

      id = R.id.barrier_03;
      Barrier barrier03 = ViewBindings.findChildViewById(rootView, id);
      if (barrier03 == null) {
        break missingId;
      }

      id = R.id.bc_ic_play;
      ImageView bcIcPlay = ViewBindings.findChildViewById(rootView, id);
      if (bcIcPlay == null) {
        break missingId;
      }

      id = R.id.bc_icon_hd;
      ImageView bcIconHd = ViewBindings.findChildViewById(rootView, id);
      if (bcIconHd == null) {
        break missingId;
      }

      id = R.id.bc_icon_new;
      ImageView bcIconNew = ViewBindings.findChildViewById(rootView, id);
      if (bcIconNew == null) {
        break missingId;
      }

      id = R.id.bc_icon_rating;
      ImageView bcIconRating = ViewBindings.findChildViewById(rootView, id);
      if (bcIconRating == null) {
        break missingId;
      }

      id = R.id.bc_image_preview;
      ImageView bcImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (bcImagePreview == null) {
        break missingId;
      }

      id = R.id.bc_image_separator;
      View bcImageSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bcImageSeparator == null) {
        break missingId;
      }

      id = R.id.bc_text_info;
      TextViewScalable bcTextInfo = ViewBindings.findChildViewById(rootView, id);
      if (bcTextInfo == null) {
        break missingId;
      }

      id = R.id.bc_text_title;
      TextViewScalable bcTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (bcTextTitle == null) {
        break missingId;
      }

      // The root cast runs only after all eleven lookups succeed, so a root of another type throws
      // ClassCastException, not the missing-view error.
      return new ItemOnDemandListSingleBinding((ListingOnDemandItemView) rootView, barrier01,
          barrier02, barrier03, bcIcPlay, bcIconHd, bcIconNew, bcIconRating, bcImagePreview,
          bcImageSeparator, bcTextInfo, bcTextTitle);
    }
    // getResourceName turns the numeric ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
