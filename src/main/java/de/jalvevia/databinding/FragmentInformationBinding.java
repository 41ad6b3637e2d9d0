/*
 * Gives callers direct references to the views of the fragment_information layout, so they need no
 * id lookups of their own. Either inflate overload builds the view tree from that layout and
 * passes its root to bind. bind finds each required child by id, casts the root to
 * ConstraintLayout and hands everything to the private constructor, which only stores the
 * references. A layout lacking any required id makes bind throw, so a partly filled binding is
 * never returned.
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

import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Instances come only from bind, so each field is assigned once, in the constructor, with a view
 * that bind has already found.
 */
public final class FragmentInformationBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; fragmentInformationRoot holds the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field refers to a live view inside the tree under rootView rather than to a copy,
   * so changes made through a field act on the displayed view.
   */
  @NonNull
  public final ImageView fragmentInformationBtnAgbIcon;

  @NonNull
  public final TextView fragmentInformationBtnAgbText;

  @NonNull
  public final ImageView fragmentInformationBtnContactIcon;

  @NonNull
  public final TextView fragmentInformationBtnContactText;

  @NonNull
  public final ImageView fragmentInformationBtnImprintIcon;

  @NonNull
  public final TextView fragmentInformationBtnImprintText;

  @NonNull
  public final ImageView fragmentInformationBtnPrivacyIcon;

  @NonNull
  public final ImageView fragmentInformationBtnPrivacySettingsIcon;

  @NonNull
  public final TextView fragmentInformationBtnPrivacySettingsText;

  @NonNull
  public final TextView fragmentInformationBtnPrivacyText;

  /**
   * The divider fields are typed as plain View, so only View methods are reachable without a cast.
   */
  @NonNull
  public final View fragmentInformationDivAgb;

  @NonNull
  public final View fragmentInformationDivContact;

  @NonNull
  public final View fragmentInformationDivImprint;

  @NonNull
  public final View fragmentInformationDivPrivacy;

  /**
   * Filled from the root itself rather than from an id lookup, so it is always the same object
   * that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout fragmentInformationRoot;

  /**
   * Like the dividers, these are plain View. bind checks only that they are present, so a view of
   * any class with the matching id is accepted.
   */
  @NonNull
  public final View screenTypeAgb;

  @NonNull
  public final View screenTypeContact;

  @NonNull
  public final View screenTypeImprint;

  @NonNull
  public final View screenTypePrivacy;

  @NonNull
  public final View screenTypePrivacySettings;

  /**
   * Parameters must stay in the order bind passes them. Several share a type, such as the five
   * TextView ones, so swapping two still compiles but binds the wrong view to a field.
   */
  private FragmentInformationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView fragmentInformationBtnAgbIcon,
      @NonNull TextView fragmentInformationBtnAgbText,
      @NonNull ImageView fragmentInformationBtnContactIcon,
      @NonNull TextView fragmentInformationBtnContactText,
      @NonNull ImageView fragmentInformationBtnImprintIcon,
      @NonNull TextView fragmentInformationBtnImprintText,
      @NonNull ImageView fragmentInformationBtnPrivacyIcon,
      @NonNull ImageView fragmentInformationBtnPrivacySettingsIcon,
      @NonNull TextView fragmentInformationBtnPrivacySettingsText,
      @NonNull TextView fragmentInformationBtnPrivacyText,
      @NonNull View fragmentInformationDivAgb, @NonNull View fragmentInformationDivContact,
      @NonNull View fragmentInformationDivImprint, @NonNull View fragmentInformationDivPrivacy,
      @NonNull ConstraintLayout fragmentInformationRoot, @NonNull View screenTypeAgb,
      @NonNull View screenTypeContact, @NonNull View screenTypeImprint,
      @NonNull View screenTypePrivacy, @NonNull View screenTypePrivacySettings) {
    this.rootView = rootView;
    this.fragmentInformationBtnAgbIcon = fragmentInformationBtnAgbIcon;
    this.fragmentInformationBtnAgbText = fragmentInformationBtnAgbText;
    this.fragmentInformationBtnContactIcon = fragmentInformationBtnContactIcon;
    this.fragmentInformationBtnContactText = fragmentInformationBtnContactText;
    this.fragmentInformationBtnImprintIcon = fragmentInformationBtnImprintIcon;
    this.fragmentInformationBtnImprintText = fragmentInformationBtnImprintText;
    this.fragmentInformationBtnPrivacyIcon = fragmentInformationBtnPrivacyIcon;
    this.fragmentInformationBtnPrivacySettingsIcon = fragmentInformationBtnPrivacySettingsIcon;
    this.fragmentInformationBtnPrivacySettingsText = fragmentInformationBtnPrivacySettingsText;
    this.fragmentInformationBtnPrivacyText = fragmentInformationBtnPrivacyText;
    this.fragmentInformationDivAgb = fragmentInformationDivAgb;
    this.fragmentInformationDivContact = fragmentInformationDivContact;
    this.fragmentInformationDivImprint = fragmentInformationDivImprint;
    this.fragmentInformationDivPrivacy = fragmentInformationDivPrivacy;
    this.fragmentInformationRoot = fragmentInformationRoot;
    this.screenTypeAgb = screenTypeAgb;
    this.screenTypeContact = screenTypeContact;
    this.screenTypeImprint = screenTypeImprint;
    this.screenTypePrivacy = screenTypePrivacy;
    this.screenTypePrivacySettings = screenTypePrivacySettings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not turned into LayoutParams
   * until some container adopts it.
   */
  @NonNull
  public static FragmentInformationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root rather than
    // parent. Here parent only supplies matching LayoutParams, and attaching happens separately
    // below.
    View root = inflater.inflate(R.layout.fragment_information, parent, false);
    // attachToParent true requires a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing, the root is already added to parent when
    // the exception propagates.
    return bind(root);
  }

  /**
   * rootView must be the root of fragment_information and a ConstraintLayout. Lookups run in the
   * order below and stop at the first failure. For example, if both
   * fragment_information_btn_agb_text and screenTypeAgb are absent, only the agb_text id appears
   * in the message.
   */
  @NonNull
  public static FragmentInformationBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out of the block and is reported by its id.
    int id;
    // Every break leaves the block with id still holding the id of the lookup that just failed.
    // The statements after the block depend on that value.
    missingId: {
      id = R.id.fragment_information_btn_agb_icon;
      // The result is cast to the declared type on assignment. A view with this id but of another
      // class throws ClassCastException and never reaches the missing-id report. The same holds
      // for every lookup below, including the de.evlator.widget.TextView ones.
      ImageView fragmentInformationBtnAgbIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnAgbIcon == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_agb_text;
      TextView fragmentInformationBtnAgbText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnAgbText == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_contact_icon;
      ImageView fragmentInformationBtnContactIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnContactIcon == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_contact_text;
      TextView fragmentInformationBtnContactText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnContactText == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_imprint_icon;
      ImageView fragmentInformationBtnImprintIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnImprintIcon == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_imprint_text;
      TextView fragmentInformationBtnImprintText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnImprintText == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_privacy_icon;
      ImageView fragmentInformationBtnPrivacyIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnPrivacyIcon == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_privacy_settings_icon;
      ImageView fragmentInformationBtnPrivacySettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnPrivacySettingsIcon == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_privacy_settings_text;
      TextView fragmentInformationBtnPrivacySettingsText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnPrivacySettingsText == null) {
        break missingId;
      }

      id = R.id.fragment_information_btn_privacy_text;
      TextView fragmentInformationBtnPrivacyText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationBtnPrivacyText == null) {
        break missingId;
      }

      id = R.id.fragment_information_div_agb;
      View fragmentInformationDivAgb = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationDivAgb == null) {
        break missingId;
      }

      id = R.id.fragment_information_div_contact;
      View fragmentInformationDivContact = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationDivContact == null) {
        break missingId;
      }

      id = R.id.fragment_information_div_imprint;
      View fragmentInformationDivImprint = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationDivImprint == null) {
        break missingId;
      }

      id = R.id.fragment_information_div_privacy;
      View fragmentInformationDivPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (fragmentInformationDivPrivacy == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches below rootView,
      // not rootView itself. A root of another class throws ClassCastException here, after the
      // fourteen lookups above have succeeded and before the screenType ones run.
      ConstraintLayout fragmentInformationRoot = (ConstraintLayout) rootView;

      id = R.id.screenTypeAgb;
      View screenTypeAgb = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeAgb == null) {
        break missingId;
      }

      id = R.id.screenTypeContact;
      View screenTypeContact = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeContact == null) {
        break missingId;
      }

      id = R.id.screenTypeImprint;
      View screenTypeImprint = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeImprint == null) {
        break missingId;
      }

      id = R.id.screenTypePrivacy;
      View screenTypePrivacy = ViewBindings.findChildViewById(rootView, id);
      if (screenTypePrivacy == null) {
        break missingId;
      }

      id = R.id.screenTypePrivacySettings;
      View screenTypePrivacySettings = ViewBindings.findChildViewById(rootView, id);
      if (screenTypePrivacySettings == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The second cast of rootView cannot fail,
      // because the same cast already succeeded above.
      return new FragmentInformationBinding((ConstraintLayout) rootView, fragmentInformationBtnAgbIcon,
          fragmentInformationBtnAgbText, fragmentInformationBtnContactIcon,
          fragmentInformationBtnContactText, fragmentInformationBtnImprintIcon,
          fragmentInformationBtnImprintText, fragmentInformationBtnPrivacyIcon,
          fragmentInformationBtnPrivacySettingsIcon, fragmentInformationBtnPrivacySettingsText,
          fragmentInformationBtnPrivacyText, fragmentInformationDivAgb,
          fragmentInformationDivContact, fragmentInformationDivImprint,
          fragmentInformationDivPrivacy, fragmentInformationRoot, screenTypeAgb, screenTypeContact,
          screenTypeImprint, screenTypePrivacy, screenTypePrivacySettings);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a required view that was null. For example, when only screenTypeImprint is absent,
    // the message ends in id/screenTypeImprint.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
