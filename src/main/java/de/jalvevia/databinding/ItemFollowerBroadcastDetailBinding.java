/*
 * Binds the views of the item_follower_broadcast_detail layout to typed fields. These are four
 * TextViewScalable texts (channel, day, subtitle, time), two constraint Barriers and two helper
 * views. inflate inflates that layout and passes the root to bind. bind can also wrap a root
 * inflated elsewhere. bind requires all eight children under the root and takes the ninth field,
 * itemDetailListItemRoot, from the root itself. The first absent child ends binding with a
 * NullPointerException naming its resource. itemDetailListItemRoot and getRoot return the same
 * ConstraintLayout.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemFollowerBroadcastDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barriers are ConstraintLayout helpers. bind still requires barrier_01 and barrier_02 to exist,
   * so removing one from the layout makes binding throw.
   */
  @NonNull
  public final Barrier barrier01;

  @NonNull
  public final Barrier barrier02;

  @NonNull
  public final TextViewScalable itemDetailListItemChannel;

  @NonNull
  public final TextViewScalable itemDetailListItemDay;

  /**
   * Same object as rootView, because bind assigns both from the layout root.
   */
  @NonNull
  public final ConstraintLayout itemDetailListItemRoot;

  @NonNull
  public final TextViewScalable itemDetailListItemSubtitle;

  @NonNull
  public final TextViewScalable itemDetailListItemTime;

  /**
   * Bound as a plain View. Like the barriers, both layout helpers must be present for bind to
   * succeed.
   */
  @NonNull
  public final View layoutHelper01;

  @NonNull
  public final View layoutHelper02;

  private ItemFollowerBroadcastDetailBinding(@NonNull ConstraintLayout rootView,
                                             @NonNull Barrier barrier01, @NonNull Barrier barrier02,
                                             @NonNull TextViewScalable itemDetailListItemChannel,
                                             @NonNull TextViewScalable itemDetailListItemDay,
                                             @NonNull ConstraintLayout itemDetailListItemRoot,
                                             @NonNull TextViewScalable itemDetailListItemSubtitle,
                                             @NonNull TextViewScalable itemDetailListItemTime,
                                             @NonNull View layoutHelper01,
                                             @NonNull View layoutHelper02) {
    this.rootView = rootView;
    this.barrier01 = barrier01;
    this.barrier02 = barrier02;
    this.itemDetailListItemChannel = itemDetailListItemChannel;
    this.itemDetailListItemDay = itemDetailListItemDay;
    this.itemDetailListItemRoot = itemDetailListItemRoot;
    this.itemDetailListItemSubtitle = itemDetailListItemSubtitle;
    this.itemDetailListItemTime = itemDetailListItemTime;
    this.layoutHelper01 = layoutHelper01;
    this.layoutHelper02 = layoutHelper02;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFollowerBroadcastDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFollowerBroadcastDetailBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, which bind needs. The parent, if
    // given, still supplies layout params.
    View root = inflater.inflate(R.layout.item_follower_broadcast_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFollowerBroadcastDetailBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error below.
    int id;
    // Eight lookups run in field order: barriers, channel, day, subtitle, time, then the two
    // helpers. The first one returning null leaves the block.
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

      id = R.id.item_detail_list_item_channel;
      TextViewScalable itemDetailListItemChannel = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemChannel == null) {
        break missingId;
      }

      id = R.id.item_detail_list_item_day;
      TextViewScalable itemDetailListItemDay = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemDay == null) {
        break missingId;
      }

      // This step sits in field order but does no lookup, so it never breaks out. A root that is
      // not a ConstraintLayout throws ClassCastException here, after the first four lookups have
      // already run.
      ConstraintLayout itemDetailListItemRoot = (ConstraintLayout) rootView;

      id = R.id.item_detail_list_item_subtitle;
      TextViewScalable itemDetailListItemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemSubtitle == null) {
        break missingId;
      }

      id = R.id.item_detail_list_item_time;
      TextViewScalable itemDetailListItemTime = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailListItemTime == null) {
        break missingId;
      }

      id = R.id.layout_helper_01;
      View layoutHelper01 = ViewBindings.findChildViewById(rootView, id);
      if (layoutHelper01 == null) {
        break missingId;
      }

      id = R.id.layout_helper_02;
      View layoutHelper02 = ViewBindings.findChildViewById(rootView, id);
      if (layoutHelper02 == null) {
        break missingId;
      }

      // Reached only when all eight children were found. The root is cast again for rootView, and
      // the earlier cast supplies itemDetailListItemRoot.
      return new ItemFollowerBroadcastDetailBinding((ConstraintLayout) rootView, barrier01, barrier02,
          itemDetailListItemChannel, itemDetailListItemDay, itemDetailListItemRoot,
          itemDetailListItemSubtitle, itemDetailListItemTime, layoutHelper01, layoutHelper02);
    }
    // Example: if every view but layout_helper_02 is found, id was last set to
    // R.id.layout_helper_02 before the break. The message then ends in id/layout_helper_02.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
