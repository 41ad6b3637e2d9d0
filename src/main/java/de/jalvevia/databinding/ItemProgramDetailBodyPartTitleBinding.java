/*
 * Binds the item_program_detail_body_part_title layout to fourteen public typed references: three
 * text views, five image views, three linear containers, two barriers and the root. Both inflate
 * overloads end in bind, which looks up thirteen children by id in a fixed order. bind throws
 * NullPointerException naming the first id it cannot find. The root is cast to ConstraintLayout
 * partway through that order and again when the binding is built. A finished binding holds fixed
 * references and no other state.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

/**
 * Every field is final and set once by the private constructor, which only bind calls, so a
 * binding never later points at a different view.
 */
public final class ItemProgramDetailBodyPartTitleBinding implements ViewBinding {
  /**
   * Backs getRoot, and holds the same object that bind passes as
   * fragmentProgramDetailBodyPartTitleRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Its resource id is barrier_01, without the prefix the other ids carry. It is still required,
   * and binding fails without it like any other child.
   */
  @NonNull
  public final Barrier barrier01;

  /**
   * Typed as LinearLayoutCompat, so the view with this id must be that class or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayoutCompat fragmentProgramDetailBodyPartMediaBtnRemember;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartMediaBtnRememberIcon;

  @NonNull
  public final LinearLayoutCompat fragmentProgramDetailBodyPartMediaBtnShare;

  @NonNull
  public final Barrier fragmentProgramDetailBodyPartTitleBarrierBtns;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartTitleChannelIcon;

  /**
   * The facts container and the three fact items below are found by their own ids. Each item must
   * be in the inflated tree for bind to succeed.
   */
  @NonNull
  public final LinearLayoutCompat fragmentProgramDetailBodyPartTitleFactsContainer;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartTitleFactsItemLive;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartTitleFactsItemNew;

  @NonNull
  public final ImageView fragmentProgramDetailBodyPartTitleFactsItemRating;

  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartTitleRoot;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartTitleTextInfo;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartTitleTextSubtitle;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartTitleTextTitle;

  /**
   * Takes the root twice, as rootView and as fragmentProgramDetailBodyPartTitleRoot, and bind
   * passes the same view for both.
   */
  private ItemProgramDetailBodyPartTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier01, @NonNull LinearLayoutCompat fragmentProgramDetailBodyPartMediaBtnRemember,
      @NonNull ImageView fragmentProgramDetailBodyPartMediaBtnRememberIcon,
      @NonNull LinearLayoutCompat fragmentProgramDetailBodyPartMediaBtnShare,
      @NonNull Barrier fragmentProgramDetailBodyPartTitleBarrierBtns,
      @NonNull ImageView fragmentProgramDetailBodyPartTitleChannelIcon,
      @NonNull LinearLayoutCompat fragmentProgramDetailBodyPartTitleFactsContainer,
      @NonNull ImageView fragmentProgramDetailBodyPartTitleFactsItemLive,
      @NonNull ImageView fragmentProgramDetailBodyPartTitleFactsItemNew,
      @NonNull ImageView fragmentProgramDetailBodyPartTitleFactsItemRating,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartTitleRoot,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartTitleTextInfo,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartTitleTextSubtitle,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartTitleTextTitle) {
    this.rootView = rootView;
    this.barrier01 = barrier01;
    this.fragmentProgramDetailBodyPartMediaBtnRemember = fragmentProgramDetailBodyPartMediaBtnRemember;
    this.fragmentProgramDetailBodyPartMediaBtnRememberIcon = fragmentProgramDetailBodyPartMediaBtnRememberIcon;
    this.fragmentProgramDetailBodyPartMediaBtnShare = fragmentProgramDetailBodyPartMediaBtnShare;
    this.fragmentProgramDetailBodyPartTitleBarrierBtns = fragmentProgramDetailBodyPartTitleBarrierBtns;
    this.fragmentProgramDetailBodyPartTitleChannelIcon = fragmentProgramDetailBodyPartTitleChannelIcon;
    this.fragmentProgramDetailBodyPartTitleFactsContainer = fragmentProgramDetailBodyPartTitleFactsContainer;
    this.fragmentProgramDetailBodyPartTitleFactsItemLive = fragmentProgramDetailBodyPartTitleFactsItemLive;
    this.fragmentProgramDetailBodyPartTitleFactsItemNew = fragmentProgramDetailBodyPartTitleFactsItemNew;
    this.fragmentProgramDetailBodyPartTitleFactsItemRating = fragmentProgramDetailBodyPartTitleFactsItemRating;
    this.fragmentProgramDetailBodyPartTitleRoot = fragmentProgramDetailBodyPartTitleRoot;
    this.fragmentProgramDetailBodyPartTitleTextInfo = fragmentProgramDetailBodyPartTitleTextInfo;
    this.fragmentProgramDetailBodyPartTitleTextSubtitle = fragmentProgramDetailBodyPartTitleTextSubtitle;
    this.fragmentProgramDetailBodyPartTitleTextTitle = fragmentProgramDetailBodyPartTitleTextTitle;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout. This holds because bind has already
   * cast the root before constructing.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramDetailBodyPartTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so no parent supplies the root's layout parameters and the inflated view
    // is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramDetailBodyPartTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that the returned view is the layout's own root rather
    // than the parent. bind depends on that to search and cast the right view. The parent is still
    // used to build layout parameters.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_title, parent, false);
    // attachToParent true needs a non-null parent. A null parent makes addView throw
    // NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramDetailBodyPartTitleBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so when a break fires it names the lookup that failed.
    int id;
    // Any break jumps past the return to the throw at the end of the method.
    missingId: {
      // barrier_01 is checked first, so if it is among several missing views, it is the one
      // reported.
      id = R.id.barrier_01;
      Barrier barrier01 = ViewBindings.findChildViewById(rootView, id);
      if (barrier01 == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_media_btn_remember;
      LinearLayoutCompat fragmentProgramDetailBodyPartMediaBtnRemember = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaBtnRemember == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_media_btn_remember_icon;
      ImageView fragmentProgramDetailBodyPartMediaBtnRememberIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaBtnRememberIcon == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_media_btn_share;
      LinearLayoutCompat fragmentProgramDetailBodyPartMediaBtnShare = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMediaBtnShare == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_barrier_btns;
      Barrier fragmentProgramDetailBodyPartTitleBarrierBtns = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleBarrierBtns == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_channel_icon;
      ImageView fragmentProgramDetailBodyPartTitleChannelIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleChannelIcon == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_facts_container;
      LinearLayoutCompat fragmentProgramDetailBodyPartTitleFactsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleFactsContainer == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_facts_item_live;
      ImageView fragmentProgramDetailBodyPartTitleFactsItemLive = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleFactsItemLive == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_facts_item_new;
      ImageView fragmentProgramDetailBodyPartTitleFactsItemNew = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleFactsItemNew == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_facts_item_rating;
      ImageView fragmentProgramDetailBodyPartTitleFactsItemRating = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleFactsItemRating == null) {
        break missingId;
      }

      // This cast runs only after the ten lookups above succeed. A missing child earlier in the
      // order is reported before a root of another class would fail here with ClassCastException.
      ConstraintLayout fragmentProgramDetailBodyPartTitleRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_program_detail_body_part_title_text_info;
      // The three text views are checked last, so they are reported only when every earlier child
      // exists.
      TextViewScalable fragmentProgramDetailBodyPartTitleTextInfo = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleTextInfo == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_text_subtitle;
      TextViewScalable fragmentProgramDetailBodyPartTitleTextSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleTextSubtitle == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_title_text_title;
      TextViewScalable fragmentProgramDetailBodyPartTitleTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartTitleTextTitle == null) {
        break missingId;
      }

      // The root appears as the first argument and again as the named root field, so getRoot and
      // fragmentProgramDetailBodyPartTitleRoot return one object.
      return new ItemProgramDetailBodyPartTitleBinding((ConstraintLayout) rootView, barrier01,
          fragmentProgramDetailBodyPartMediaBtnRemember, fragmentProgramDetailBodyPartMediaBtnRememberIcon,
          fragmentProgramDetailBodyPartMediaBtnShare, fragmentProgramDetailBodyPartTitleBarrierBtns,
          fragmentProgramDetailBodyPartTitleChannelIcon, fragmentProgramDetailBodyPartTitleFactsContainer,
          fragmentProgramDetailBodyPartTitleFactsItemLive, fragmentProgramDetailBodyPartTitleFactsItemNew,
          fragmentProgramDetailBodyPartTitleFactsItemRating, fragmentProgramDetailBodyPartTitleRoot,
          fragmentProgramDetailBodyPartTitleTextInfo, fragmentProgramDetailBodyPartTitleTextSubtitle,
          fragmentProgramDetailBodyPartTitleTextTitle);
    }
    // For example, if text_subtitle is absent but all earlier views exist, id holds
    // R.id.fragment_program_detail_body_part_title_text_subtitle. The message ends with
    // id/fragment_program_detail_body_part_title_text_subtitle, and text_title is never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
