/*
 * Binds the item_bc_list_row_single layout, a ListingBroadcastItemView root with five ImageViews,
 * a plain View separator and four TextViewScalable texts. bind looks up the ten children by id in
 * a fixed order, from bc_ic_play to bc_text_title, and creates the binding only if each one is
 * found. The first missing child ends the search with a NullPointerException holding its resource
 * name. The root is cast only when the binding is built, so a root of another type fails with
 * ClassCastException only after all lookups succeed.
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

import de.evlator.tele.ui.ListingBroadcastItemView;
import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemBcListRowSingleBinding implements ViewBinding {
  @NonNull
  private final ListingBroadcastItemView rootView;

  @NonNull
  public final ImageView bcIcPlay;

  @NonNull
  public final ImageView bcIconLive;

  @NonNull
  public final ImageView bcIconRating;

  @NonNull
  public final ImageView bcImageChannel;

  @NonNull
  public final ImageView bcImagePreview;

  /**
   * Typed only as View, so callers need a cast to use any subclass methods.
   */
  @NonNull
  public final View bcImageSeparator;

  @NonNull
  public final TextViewScalable bcTextInfo;

  @NonNull
  public final TextViewScalable bcTextSubtitle;

  @NonNull
  public final TextViewScalable bcTextTime;

  @NonNull
  public final TextViewScalable bcTextTitle;

  /**
   * Only bind calls this, after all ten lookups succeeded, so none of the arguments is null.
   */
  private ItemBcListRowSingleBinding(@NonNull ListingBroadcastItemView rootView,
      @NonNull ImageView bcIcPlay, @NonNull ImageView bcIconLive, @NonNull ImageView bcIconRating,
      @NonNull ImageView bcImageChannel, @NonNull ImageView bcImagePreview,
      @NonNull View bcImageSeparator, @NonNull TextViewScalable bcTextInfo,
      @NonNull TextViewScalable bcTextSubtitle, @NonNull TextViewScalable bcTextTime,
      @NonNull TextViewScalable bcTextTitle) {
    this.rootView = rootView;
    this.bcIcPlay = bcIcPlay;
    this.bcIconLive = bcIconLive;
    this.bcIconRating = bcIconRating;
    this.bcImageChannel = bcImageChannel;
    this.bcImagePreview = bcImagePreview;
    this.bcImageSeparator = bcImageSeparator;
    this.bcTextInfo = bcTextInfo;
    this.bcTextSubtitle = bcTextSubtitle;
    this.bcTextTime = bcTextTime;
    this.bcTextTitle = bcTextTitle;
  }

  @Override
  @NonNull
  public ListingBroadcastItemView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBcListRowSingleBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the view stays detached, and its root gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBcListRowSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true, parent must be non-null, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.item_bc_list_row_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBcListRowSingleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run in this order, and each sets id before its test. If bc_icon_rating and
      // bc_text_time were both absent, the search would stop at bc_icon_rating, and bc_text_time
      // would never be checked.
      id = R.id.bc_ic_play;
      ImageView bcIcPlay = ViewBindings.findChildViewById(rootView, id);
      if (bcIcPlay == null) {
        break missingId;
      }

      id = R.id.bc_icon_live;
      ImageView bcIconLive = ViewBindings.findChildViewById(rootView, id);
      if (bcIconLive == null) {
        break missingId;
      }

      id = R.id.bc_icon_rating;
      ImageView bcIconRating = ViewBindings.findChildViewById(rootView, id);
      if (bcIconRating == null) {
        break missingId;
      }

      id = R.id.bc_image_channel;
      ImageView bcImageChannel = ViewBindings.findChildViewById(rootView, id);
      if (bcImageChannel == null) {
        break missingId;
      }

      id = R.id.bc_image_preview;
      ImageView bcImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (bcImagePreview == null) {
        break missingId;
      }

      id = R.id.bc_image_separator;
      // Fetched as a plain View, so a view of any type with this id is accepted.
      View bcImageSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bcImageSeparator == null) {
        break missingId;
      }

      id = R.id.bc_text_info;
      TextViewScalable bcTextInfo = ViewBindings.findChildViewById(rootView, id);
      if (bcTextInfo == null) {
        break missingId;
      }

      id = R.id.bc_text_subtitle;
      TextViewScalable bcTextSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (bcTextSubtitle == null) {
        break missingId;
      }

      id = R.id.bc_text_time;
      TextViewScalable bcTextTime = ViewBindings.findChildViewById(rootView, id);
      if (bcTextTime == null) {
        break missingId;
      }

      id = R.id.bc_text_title;
      TextViewScalable bcTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (bcTextTitle == null) {
        break missingId;
      }

      // The root cast sits here rather than at the top, so a wrong root type is reported only when
      // every child exists.
      return new ItemBcListRowSingleBinding((ListingBroadcastItemView) rootView, bcIcPlay,
          bcIconLive, bcIconRating, bcImageChannel, bcImagePreview, bcImageSeparator, bcTextInfo,
          bcTextSubtitle, bcTextTime, bcTextTitle);
    }
    // The message uses the full resource name, so it shows the layout's id name rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
