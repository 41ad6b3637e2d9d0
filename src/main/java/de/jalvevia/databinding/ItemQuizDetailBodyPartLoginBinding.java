/*
 * Wraps an inflated login layout in typed fields, following the same inflate-then-bind path as the
 * header binding. `bind` looks up three TextView buttons and two TextInputLayout inputs in a fixed
 * order. The first view missing aborts with NullPointerException carrying that view's resource
 * name, so at most one missing ID is ever reported. The cast root is stored twice, as `getRoot()`
 * and as fragmentQuizDetailBodyPartLoginRoot. The TextView type is de.evlator.widget.TextView, not
 * the platform class.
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

import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Binds item_quiz_detail_body_part_login: the login form shown to users without a session, plus the
 * ConstraintLayout root.
 */
public final class ItemQuizDetailBodyPartLoginBinding implements ViewBinding {
  /**
   * Same object as fragmentQuizDetailBodyPartLoginRoot; both come from the one cast in `bind`.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fragmentQuizDetailBodyPartLoginBtnCreateAccount;

  @NonNull
  public final TextView fragmentQuizDetailBodyPartLoginBtnRecoverPassword;

  @NonNull
  public final TextView fragmentQuizDetailBodyPartLoginBtnSendLogin;

  /**
   * Holds the Material TextInputLayout wrapper, not the edit field: the typed password is read
   * through its getEditText().
   */
  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartLoginInputLoginPassword;

  /**
   * Like the password field, this is the wrapper; the username text is reached through
   * getEditText().
   */
  @NonNull
  public final TextInputLayout fragmentQuizDetailBodyPartLoginInputLoginUsername;

  @NonNull
  public final ConstraintLayout fragmentQuizDetailBodyPartLoginRoot;

  private ItemQuizDetailBodyPartLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentQuizDetailBodyPartLoginBtnCreateAccount,
      @NonNull TextView fragmentQuizDetailBodyPartLoginBtnRecoverPassword,
      @NonNull TextView fragmentQuizDetailBodyPartLoginBtnSendLogin,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartLoginInputLoginPassword,
      @NonNull TextInputLayout fragmentQuizDetailBodyPartLoginInputLoginUsername,
      @NonNull ConstraintLayout fragmentQuizDetailBodyPartLoginRoot) {
    this.rootView = rootView;
    this.fragmentQuizDetailBodyPartLoginBtnCreateAccount = fragmentQuizDetailBodyPartLoginBtnCreateAccount;
    this.fragmentQuizDetailBodyPartLoginBtnRecoverPassword = fragmentQuizDetailBodyPartLoginBtnRecoverPassword;
    this.fragmentQuizDetailBodyPartLoginBtnSendLogin = fragmentQuizDetailBodyPartLoginBtnSendLogin;
    this.fragmentQuizDetailBodyPartLoginInputLoginPassword = fragmentQuizDetailBodyPartLoginInputLoginPassword;
    this.fragmentQuizDetailBodyPartLoginInputLoginUsername = fragmentQuizDetailBodyPartLoginInputLoginUsername;
    this.fragmentQuizDetailBodyPartLoginRoot = fragmentQuizDetailBodyPartLoginRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizDetailBodyPartLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_* attributes are dropped, since no parent type can
    // build LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizDetailBodyPartLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned View is the layout root; attaching happens through
    // `addView` so the binding always wraps the root.
    View root = inflater.inflate(R.layout.item_quiz_detail_body_part_login, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or `addView` throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizDetailBodyPartLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns `id` before searching, so a break leaves the failing ID for the message
    // after the block.
    missingId: {
      id = R.id.fragment_quiz_detail_body_part_login_btn_create_account;
      TextView fragmentQuizDetailBodyPartLoginBtnCreateAccount = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartLoginBtnCreateAccount == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_login_btn_recover_password;
      TextView fragmentQuizDetailBodyPartLoginBtnRecoverPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartLoginBtnRecoverPassword == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_login_btn_send_login;
      TextView fragmentQuizDetailBodyPartLoginBtnSendLogin = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartLoginBtnSendLogin == null) {
        break missingId;
      }

      // Lookups run in declaration order. If both inputs were missing, the message would name the
      // password ID, since it is checked before the username.
      id = R.id.fragment_quiz_detail_body_part_login_input_login_password;
      TextInputLayout fragmentQuizDetailBodyPartLoginInputLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartLoginInputLoginPassword == null) {
        break missingId;
      }

      id = R.id.fragment_quiz_detail_body_part_login_input_login_username;
      TextInputLayout fragmentQuizDetailBodyPartLoginInputLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (fragmentQuizDetailBodyPartLoginInputLoginUsername == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; any other type throws ClassCastException here,
      // after all child lookups have passed.
      ConstraintLayout fragmentQuizDetailBodyPartLoginRoot = (ConstraintLayout) rootView;

      return new ItemQuizDetailBodyPartLoginBinding((ConstraintLayout) rootView,
          fragmentQuizDetailBodyPartLoginBtnCreateAccount,
          fragmentQuizDetailBodyPartLoginBtnRecoverPassword,
          fragmentQuizDetailBodyPartLoginBtnSendLogin,
          fragmentQuizDetailBodyPartLoginInputLoginPassword,
          fragmentQuizDetailBodyPartLoginInputLoginUsername, fragmentQuizDetailBodyPartLoginRoot);
    }
    // Reached only by a break from the labelled block; getResourceName yields the
    // package:type/entry form of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
