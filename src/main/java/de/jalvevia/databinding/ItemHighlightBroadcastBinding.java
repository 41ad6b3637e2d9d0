/*
 * Gives typed access to the twelve child views of item_highlight_broadcast: two plain views, a
 * flags container, four images and five scalable text views. inflate builds the tree, attaches it
 * only on request, and passes it to bind. bind looks up each child by id in a fixed order, stops
 * at the first one not found and reports that id in a NullPointerException. Only when all twelve
 * are present does it build the holder, whose fields are final, so each lookup runs once per bind
 * call.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class ItemHighlightBroadcastBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind takes it from the cast of the view passed in, not from a child
   * lookup.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so any view class under this id is accepted; the same holds for the text
   * background field.
   */
  @NonNull
  public final View fragmentHighlightBroadcastItemChainHorizontalSpacer;

  @NonNull
  public final TextViewScalable fragmentHighlightBroadcastItemDivider;

  /**
   * Declared as LinearLayout, so the id must resolve to a LinearLayout or a subclass, otherwise
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout fragmentHighlightBroadcastItemFlagsContainer;

  @NonNull
  public final ImageView fragmentHighlightBroadcastItemIconLive;

  @NonNull
  public final ImageView fragmentHighlightBroadcastItemIconPlay;

  @NonNull
  public final ImageView fragmentHighlightBroadcastItemIconRating;

  @NonNull
  public final ImageView fragmentHighlightBroadcastItemImage;

  @NonNull
  public final TextViewScalable fragmentHighlightBroadcastItemInfo;

  @NonNull
  public final TextViewScalable fragmentHighlightBroadcastItemSubTitle;

  @NonNull
  public final View fragmentHighlightBroadcastItemTextBackground;

  @NonNull
  public final TextViewScalable fragmentHighlightBroadcastItemTime;

  @NonNull
  public final TextViewScalable fragmentHighlightBroadcastItemTitle;

  /**
   * Private, so bind is the only way to construct the holder, and it passes only lookups that were
   * checked for null.
   */
  private ItemHighlightBroadcastBinding(@NonNull ConstraintLayout rootView,
      @NonNull View fragmentHighlightBroadcastItemChainHorizontalSpacer,
      @NonNull TextViewScalable fragmentHighlightBroadcastItemDivider,
      @NonNull LinearLayout fragmentHighlightBroadcastItemFlagsContainer,
      @NonNull ImageView fragmentHighlightBroadcastItemIconLive,
      @NonNull ImageView fragmentHighlightBroadcastItemIconPlay,
      @NonNull ImageView fragmentHighlightBroadcastItemIconRating,
      @NonNull ImageView fragmentHighlightBroadcastItemImage,
      @NonNull TextViewScalable fragmentHighlightBroadcastItemInfo,
      @NonNull TextViewScalable fragmentHighlightBroadcastItemSubTitle,
      @NonNull View fragmentHighlightBroadcastItemTextBackground,
      @NonNull TextViewScalable fragmentHighlightBroadcastItemTime,
      @NonNull TextViewScalable fragmentHighlightBroadcastItemTitle) {
    this.rootView = rootView;
    this.fragmentHighlightBroadcastItemChainHorizontalSpacer = fragmentHighlightBroadcastItemChainHorizontalSpacer;
    this.fragmentHighlightBroadcastItemDivider = fragmentHighlightBroadcastItemDivider;
    this.fragmentHighlightBroadcastItemFlagsContainer = fragmentHighlightBroadcastItemFlagsContainer;
    this.fragmentHighlightBroadcastItemIconLive = fragmentHighlightBroadcastItemIconLive;
    this.fragmentHighlightBroadcastItemIconPlay = fragmentHighlightBroadcastItemIconPlay;
    this.fragmentHighlightBroadcastItemIconRating = fragmentHighlightBroadcastItemIconRating;
    this.fragmentHighlightBroadcastItemImage = fragmentHighlightBroadcastItemImage;
    this.fragmentHighlightBroadcastItemInfo = fragmentHighlightBroadcastItemInfo;
    this.fragmentHighlightBroadcastItemSubTitle = fragmentHighlightBroadcastItemSubTitle;
    this.fragmentHighlightBroadcastItemTextBackground = fragmentHighlightBroadcastItemTextBackground;
    this.fragmentHighlightBroadcastItemTime = fragmentHighlightBroadcastItemTime;
    this.fragmentHighlightBroadcastItemTitle = fragmentHighlightBroadcastItemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHighlightBroadcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHighlightBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the inflater never attaches; parent, if given, only
    // provides layout params, and the next step decides on attaching.
    View root = inflater.inflate(R.layout.item_highlight_broadcast, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the same tree whether or not it was attached, so the holder is identical in
    // both cases.
    return bind(root);
  }

  @NonNull
  public static ItemHighlightBroadcastBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every check breaks out of this labeled block on null, leaving id set to the id just
    // searched, so the throw after the block reports exactly that one. The order of the lookups
    // decides which id is named when several are missing: if both the image and the title are
    // absent, the image is found missing first and only it is named.
    missingId: {
      id = R.id.fragment_highlight_broadcast_item_chain_horizontal_spacer;
      // Each assignment casts the generic result to the declared type, so a child of the wrong
      // class throws ClassCastException here, before the null check.
      View fragmentHighlightBroadcastItemChainHorizontalSpacer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemChainHorizontalSpacer == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_divider;
      TextViewScalable fragmentHighlightBroadcastItemDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemDivider == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_flags_container;
      LinearLayout fragmentHighlightBroadcastItemFlagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemFlagsContainer == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_icon_live;
      ImageView fragmentHighlightBroadcastItemIconLive = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemIconLive == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_icon_play;
      ImageView fragmentHighlightBroadcastItemIconPlay = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemIconPlay == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_icon_rating;
      ImageView fragmentHighlightBroadcastItemIconRating = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemIconRating == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_image;
      ImageView fragmentHighlightBroadcastItemImage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemImage == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_info;
      TextViewScalable fragmentHighlightBroadcastItemInfo = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemInfo == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_subTitle;
      TextViewScalable fragmentHighlightBroadcastItemSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemSubTitle == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_text_background;
      View fragmentHighlightBroadcastItemTextBackground = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemTextBackground == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_time;
      TextViewScalable fragmentHighlightBroadcastItemTime = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemTime == null) {
        break missingId;
      }

      id = R.id.fragment_highlight_broadcast_item_title;
      TextViewScalable fragmentHighlightBroadcastItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHighlightBroadcastItemTitle == null) {
        break missingId;
      }

      // All twelve lookups have succeeded at this point; the cast of rootView throws
      // ClassCastException if the layout's top view is not a ConstraintLayout.
      return new ItemHighlightBroadcastBinding((ConstraintLayout) rootView,
          fragmentHighlightBroadcastItemChainHorizontalSpacer,
          fragmentHighlightBroadcastItemDivider, fragmentHighlightBroadcastItemFlagsContainer,
          fragmentHighlightBroadcastItemIconLive, fragmentHighlightBroadcastItemIconPlay,
          fragmentHighlightBroadcastItemIconRating, fragmentHighlightBroadcastItemImage,
          fragmentHighlightBroadcastItemInfo, fragmentHighlightBroadcastItemSubTitle,
          fragmentHighlightBroadcastItemTextBackground, fragmentHighlightBroadcastItemTime,
          fragmentHighlightBroadcastItemTitle);
    }
    // getResourceName yields the full package:type/entry name of the missing id, which is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
