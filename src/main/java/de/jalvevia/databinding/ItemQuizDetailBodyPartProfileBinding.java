/*
 * Binds the views of the item_quiz_detail_body_part_profile layout to typed fields: a send button,
 * a hint text, six TextInputLayout inputs and the ConstraintLayout root. Either inflate overload
 * creates the layout and hands its root to bind. bind looks up each child by id and throws a
 * NullPointerException naming the first id it can't find. If every child is found, bind builds the
 * binding through the private constructor. Callers may also call bind directly on an already
 * inflated view, which must be a ConstraintLayout.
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

import com.google.android.material.textfield.TextInputLayout;

import de.evlator.tele.ui.TextViewScalable;
import de.evlator.widget.TextView;
import de.jalvevia.R;

@SuppressWarnings("all")
public final class ItemQuizDetailBodyPartProfileBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind stores the same object here and in
   * fragmentQuizDetailBodyPartProfileRoot, so both refer to one view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is set once in the constructor, and bind reaches the constructor only
   * after finding every child, so none of them is null on a returned binding. This TextView is
   * de.evlator.widget.TextView, not android.widget.TextView.
   */
  @NonNull
  public final TextView fragmentQuizDetailBodyPartProfileBtnSend;

  @NonNull
  public final TextViewScalable fragmentQuizDetailBodyPartProfileHint;

  /**
   * Only the TextInputLayout wrappers are held here, with no field for the edit text inside each
   * one; TextInputLayout.getEditText() returns that.
   */
  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartProfileInputCity;

  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartProfileInputFirstname;

  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartProfileInputPhone;

  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartProfileInputStreet;

  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartProfileInputSurname;

  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartProfileInputZip;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartProfileRoot;

  /**
   * Private, so instances come only from bind, either directly or through inflate; it stores
   * references and checks nothing itself.
   */
  private ItemQuizDetailBodyPartProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentQuizDetailBodyPartProfileBtnSend,
      @NonNull TextViewScalable fragmentQuizDetailBodyPartProfileHint,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartProfileInputCity,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartProfileInputFirstname,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartProfileInputPhone,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartProfileInputStreet,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartProfileInputSurname,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartProfileInputZip,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartProfileRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartProfileBtnSend = fragmentQuizDetailBodyPartProfileBtnSend;
    this.fragmentQuizDetailBodyPartProfileHint = fragmentQuizDetailBodyPartProfileHint;
    this.fragmentQuizDetailBodyPartProfileInputCity = fragmentQuizDetailBodyPartProfileInputCity;
    this.fragmentQuizDetailBodyPartProfileInputFirstname = fragmentQuizDetailBodyPartProfileInputFirstname;
    this.fragmentQuizDetailBodyPartProfileInputPhone = fragmentQuizDetailBodyPartProfileInputPhone;
    this.fragmentQuizDetailBodyPartProfileInputStreet = fragmentQuizDetailBodyPartProfileInputStreet;
    this.fragmentQuizDetailBodyPartProfileInputSurname = fragmentQuizDetailBodyPartProfileInputSurname;
    this.fragmentQuizDetailBodyPartProfileInputZip = fragmentQuizDetailBodyPartProfileInputZip;
    this.fragmentQuizDetailBodyPartProfileRoot = fragmentQuizDetailBodyPartProfileRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no ViewGroup to build layout params from, so layout_
    // attributes on the layout's root are not resolved at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create matching layout params, while attachToRoot false
    // makes inflate return the layout's own root rather than parent. Attaching is then done by
    // hand, so bind still receives the ConstraintLayout.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartProfileBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block and is reported by its id.
    int id;
    // Each lookup sets id before testing its result, so after a break id holds the id that failed.
    // The checks run in this order and only the first missing view is reported. For example, with
    // both hint and zip absent, the message names the hint id.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_profile_btn_send;
      // ViewBindings.findChildViewById searches the views under rootView for the id and returns
      // null when none matches. The generic result is cast to the variable's type on assignment,
      // so a view of another class throws ClassCastException here.
      TextView fragmentQuizDetailBodyPartProfileBtnSend = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileBtnSend == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_hint;
      TextViewScalable fragmentQuizDetailBodyPartProfileHint = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileHint == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_input_city;
      TextInputLayout fragmentQuizDetailBodyPartProfileInputCity = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileInputCity == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_input_firstname;
      TextInputLayout fragmentQuizDetailBodyPartProfileInputFirstname = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileInputFirstname == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_input_phone;
      TextInputLayout fragmentQuizDetailBodyPartProfileInputPhone = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileInputPhone == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_input_street;
      TextInputLayout fragmentQuizDetailBodyPartProfileInputStreet = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileInputStreet == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_input_surname;
      TextInputLayout fragmentQuizDetailBodyPartProfileInputSurname = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileInputSurname == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_profile_input_zip;
      TextInputLayout fragmentQuizDetailBodyPartProfileInputZip = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartProfileInputZip == null) {
        break missingId;
      }

      // The root field is rootView itself, not a child lookup; a root that isn't a
      // ConstraintLayout fails here with ClassCastException.
      ConstraintLayout fragmentQuizDetailBodyPartProfileRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartProfileBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartProfileBtnSend, fragmentQuizDetailBodyPartProfileHint,
          fragmentQuizDetailBodyPartProfileInputCity, fragmentQuizDetailBodyPartProfileInputFirstname,
          fragmentQuizDetailBodyPartProfileInputPhone, fragmentQuizDetailBodyPartProfileInputStreet,
          fragmentQuizDetailBodyPartProfileInputSurname, fragmentQuizDetailBodyPartProfileInputZip,
          fragmentQuizDetailBodyPartProfileRoot);
    }
    // getResourceName returns the full package:type/entry form of the failing id, so the message
    // identifies which layout element is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
