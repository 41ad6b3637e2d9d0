/*
 * Binds the views of the fragment_login layout to typed final fields so callers reach them without
 * repeated lookups. Either inflate overload inflates the layout and hands the root to bind. bind
 * can also be called directly on a root that was inflated elsewhere. bind looks up each required
 * child id under the root and throws with the name of the first one it cannot find. Only when
 * every lookup succeeds does it call the private constructor, so a finished instance holds every
 * view, and getRoot returns the ScrollView at the top of the hierarchy.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.evlator.tele.ui.SlideButton;
import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Implements ViewBinding, whose contract is getRoot. No field of a constructed instance is null,
 * because only bind constructs it and only after every lookup returned a view.
 */
public final class FragmentLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same object as fragmentLoginRoot,
   * since bind passes rootView for both parameters.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A ConstraintLayout Barrier is a layout helper rather than a drawn control, but bind still
   * requires it to be present under its id.
   */
  @NonNull
  public final Barrier fragmentLoginBarrierLabel;

  /**
   * These fields use the imported de.evlator.widget.TextView, not android.widget.TextView. Code
   * reading them gets that class's API, and the layout must declare a compatible class under each
   * id.
   */
  @NonNull
  public final TextView fragmentLoginBtnRecoverPassword;

  @NonNull
  public final TextView fragmentLoginBtnSendLogin;

  @NonNull
  public final TextView fragmentLoginBtnSendRegister;

  /**
   * Declared as plain View, so only View methods are available without a cast. The layout may use
   * any View subclass under this id without breaking bind.
   */
  @NonNull
  public final View fragmentLoginContainerLogin;

  @NonNull
  public final View fragmentLoginContainerRegister;

  /**
   * Material TextInputLayout wrappers. The typed text lives in the child EditText reached through
   * getEditText(), which can return null.
   */
  @NonNull
  public final TextInputLayout fragmentLoginInputLoginPassword;

  @NonNull
  public final TextInputLayout fragmentLoginInputLoginUsername;

  @NonNull
  public final TextInputLayout fragmentLoginInputRegisterEmail;

  @NonNull
  public final TextInputLayout fragmentLoginInputRegisterPassword;

  @NonNull
  public final TextInputLayout fragmentLoginInputRegisterPasswordRepeat;

  @NonNull
  public final TextInputLayout fragmentLoginInputRegisterUsername;

  @NonNull
  public final TextView fragmentLoginLabelLoginPassword;

  @NonNull
  public final TextView fragmentLoginLabelLoginUsername;

  @NonNull
  public final TextView fragmentLoginLabelRegisterEmail;

  @NonNull
  public final TextView fragmentLoginLabelRegisterPassword;

  @NonNull
  public final TextView fragmentLoginLabelRegisterPasswordRepeat;

  @NonNull
  public final TextView fragmentLoginLabelRegisterUsername;

  @NonNull
  public final TextView fragmentLoginRegisterBody;

  /**
   * Both switch fields are typed as the imported SlideButton. bind's generic lookup casts to that
   * type, so the layout must place a SlideButton or a subclass under these ids.
   */
  @NonNull
  public final SlideButton fragmentLoginRegisterSwitchAgb;

  @NonNull
  public final SlideButton fragmentLoginRegisterSwitchPrivacy;

  @NonNull
  public final TextView fragmentLoginRegisterTextAgb;

  @NonNull
  public final TextView fragmentLoginRegisterTextPrivacy;

  @NonNull
  public final TextView fragmentLoginRegisterTitle;

  /**
   * Not found by id. bind assigns the root view itself, so this field and getRoot() refer to one
   * ScrollView.
   */
  @NonNull
  public final ScrollView fragmentLoginRoot;

  @NonNull
  public final View fragmentLoginSpacerBottomLogin;

  @NonNull
  public final View fragmentLoginSpacerBottomRegister;

  /**
   * Private, so instances come only from bind. Many parameters share a type, so the argument order
   * in bind's return must match this list exactly; a swap would still compile and silently put
   * views in the wrong fields.
   */
  private FragmentLoginBinding(@NonNull ScrollView rootView,
      @NonNull Barrier fragmentLoginBarrierLabel, @NonNull TextView fragmentLoginBtnRecoverPassword,
      @NonNull TextView fragmentLoginBtnSendLogin, @NonNull TextView fragmentLoginBtnSendRegister,
      @NonNull View fragmentLoginContainerLogin, @NonNull View fragmentLoginContainerRegister,
      @NonNull TextInputLayout fragmentLoginInputLoginPassword,
      @NonNull TextInputLayout fragmentLoginInputLoginUsername,
      @NonNull TextInputLayout fragmentLoginInputRegisterEmail,
      @NonNull TextInputLayout fragmentLoginInputRegisterPassword,
      @NonNull TextInputLayout fragmentLoginInputRegisterPasswordRepeat,
      @NonNull TextInputLayout fragmentLoginInputRegisterUsername,
      @NonNull TextView fragmentLoginLabelLoginPassword,
      @NonNull TextView fragmentLoginLabelLoginUsername,
      @NonNull TextView fragmentLoginLabelRegisterEmail,
      @NonNull TextView fragmentLoginLabelRegisterPassword,
      @NonNull TextView fragmentLoginLabelRegisterPasswordRepeat,
      @NonNull TextView fragmentLoginLabelRegisterUsername,
      @NonNull TextView fragmentLoginRegisterBody,
      @NonNull SlideButton fragmentLoginRegisterSwitchAgb,
      @NonNull SlideButton fragmentLoginRegisterSwitchPrivacy,
      @NonNull TextView fragmentLoginRegisterTextAgb,
      @NonNull TextView fragmentLoginRegisterTextPrivacy,
      @NonNull TextView fragmentLoginRegisterTitle, @NonNull ScrollView fragmentLoginRoot,
      @NonNull View fragmentLoginSpacerBottomLogin,
      @NonNull View fragmentLoginSpacerBottomRegister) {
    this.rootView = rootView;
    this.fragmentLoginBarrierLabel = fragmentLoginBarrierLabel;
    this.fragmentLoginBtnRecoverPassword = fragmentLoginBtnRecoverPassword;
    this.fragmentLoginBtnSendLogin = fragmentLoginBtnSendLogin;
    this.fragmentLoginBtnSendRegister = fragmentLoginBtnSendRegister;
    this.fragmentLoginContainerLogin = fragmentLoginContainerLogin;
    this.fragmentLoginContainerRegister = fragmentLoginContainerRegister;
    this.fragmentLoginInputLoginPassword = fragmentLoginInputLoginPassword;
    this.fragmentLoginInputLoginUsername = fragmentLoginInputLoginUsername;
    this.fragmentLoginInputRegisterEmail = fragmentLoginInputRegisterEmail;
    this.fragmentLoginInputRegisterPassword = fragmentLoginInputRegisterPassword;
    this.fragmentLoginInputRegisterPasswordRepeat = fragmentLoginInputRegisterPasswordRepeat;
    this.fragmentLoginInputRegisterUsername = fragmentLoginInputRegisterUsername;
    this.fragmentLoginLabelLoginPassword = fragmentLoginLabelLoginPassword;
    this.fragmentLoginLabelLoginUsername = fragmentLoginLabelLoginUsername;
    this.fragmentLoginLabelRegisterEmail = fragmentLoginLabelRegisterEmail;
    this.fragmentLoginLabelRegisterPassword = fragmentLoginLabelRegisterPassword;
    this.fragmentLoginLabelRegisterPasswordRepeat = fragmentLoginLabelRegisterPasswordRepeat;
    this.fragmentLoginLabelRegisterUsername = fragmentLoginLabelRegisterUsername;
    this.fragmentLoginRegisterBody = fragmentLoginRegisterBody;
    this.fragmentLoginRegisterSwitchAgb = fragmentLoginRegisterSwitchAgb;
    this.fragmentLoginRegisterSwitchPrivacy = fragmentLoginRegisterSwitchPrivacy;
    this.fragmentLoginRegisterTextAgb = fragmentLoginRegisterTextAgb;
    this.fragmentLoginRegisterTextPrivacy = fragmentLoginRegisterTextPrivacy;
    this.fragmentLoginRegisterTitle = fragmentLoginRegisterTitle;
    this.fragmentLoginRoot = fragmentLoginRoot;
    this.fragmentLoginSpacerBottomLogin = fragmentLoginSpacerBottomLogin;
    this.fragmentLoginSpacerBottomRegister = fragmentLoginSpacerBottomRegister;
  }

  /**
   * Covariant override returning ScrollView, so callers can use ScrollView methods on the root
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not turned into LayoutParams.
   * The caller must attach the root and supply its params.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so that LayoutParams are generated from it. attachToRoot is false here,
    // and attachment happens explicitly below, so inflate always returns the layout's own root
    // rather than parent.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // With attachToParent true, parent must be non-null or addView throws. The view is added
    // before bind runs, so if bind throws, the view remains in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view, but the ScrollView cast and the lookups assume rootView came from
   * fragment_login. findChildViewById returns null for a root that is not a ViewGroup, so such
   * input fails at the first id.
   */
  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // and its resource name is reported.
    int id;
    missingId: {
      id = R.id.fragment_login_barrier_label;
      // findChildViewById searches rootView's children and their descendants and returns the first
      // match or null. Its generic return makes this an unchecked cast, so a view of another class
      // under this id raises ClassCastException rather than the missing-view error.
      Barrier fragmentLoginBarrierLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginBarrierLabel == null) {
        break missingId;
      }

      id = R.id.fragment_login_btn_recover_password;
      TextView fragmentLoginBtnRecoverPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginBtnRecoverPassword == null) {
        break missingId;
      }

      // The order of lookups decides which id is reported when several are absent. If both
      // btn_send_login and register_title were missing, the message would name btn_send_login,
      // because its check comes first.
      id = R.id.fragment_login_btn_send_login;
      TextView fragmentLoginBtnSendLogin = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginBtnSendLogin == null) {
        break missingId;
      }

      id = R.id.fragment_login_btn_send_register;
      TextView fragmentLoginBtnSendRegister = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginBtnSendRegister == null) {
        break missingId;
      }

      id = R.id.fragment_login_container_login;
      View fragmentLoginContainerLogin = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginContainerLogin == null) {
        break missingId;
      }

      id = R.id.fragment_login_container_register;
      View fragmentLoginContainerRegister = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginContainerRegister == null) {
        break missingId;
      }

      id = R.id.fragment_login_input_login_password;
      TextInputLayout fragmentLoginInputLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginInputLoginPassword == null) {
        break missingId;
      }

      id = R.id.fragment_login_input_login_username;
      TextInputLayout fragmentLoginInputLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginInputLoginUsername == null) {
        break missingId;
      }

      id = R.id.fragment_login_input_register_email;
      TextInputLayout fragmentLoginInputRegisterEmail = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginInputRegisterEmail == null) {
        break missingId;
      }

      id = R.id.fragment_login_input_register_password;
      TextInputLayout fragmentLoginInputRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginInputRegisterPassword == null) {
        break missingId;
      }

      id = R.id.fragment_login_input_register_password_repeat;
      TextInputLayout fragmentLoginInputRegisterPasswordRepeat = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginInputRegisterPasswordRepeat == null) {
        break missingId;
      }

      id = R.id.fragment_login_input_register_username;
      TextInputLayout fragmentLoginInputRegisterUsername = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginInputRegisterUsername == null) {
        break missingId;
      }

      id = R.id.fragment_login_label_login_password;
      TextView fragmentLoginLabelLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginLabelLoginPassword == null) {
        break missingId;
      }

      id = R.id.fragment_login_label_login_username;
      TextView fragmentLoginLabelLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginLabelLoginUsername == null) {
        break missingId;
      }

      id = R.id.fragment_login_label_register_email;
      TextView fragmentLoginLabelRegisterEmail = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginLabelRegisterEmail == null) {
        break missingId;
      }

      id = R.id.fragment_login_label_register_password;
      TextView fragmentLoginLabelRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginLabelRegisterPassword == null) {
        break missingId;
      }

      id = R.id.fragment_login_label_register_password_repeat;
      TextView fragmentLoginLabelRegisterPasswordRepeat = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginLabelRegisterPasswordRepeat == null) {
        break missingId;
      }

      id = R.id.fragment_login_label_register_username;
      TextView fragmentLoginLabelRegisterUsername = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginLabelRegisterUsername == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_body;
      TextView fragmentLoginRegisterBody = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterBody == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_switch_agb;
      SlideButton fragmentLoginRegisterSwitchAgb = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterSwitchAgb == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_switch_privacy;
      SlideButton fragmentLoginRegisterSwitchPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterSwitchPrivacy == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_text_agb;
      TextView fragmentLoginRegisterTextAgb = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterTextAgb == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_text_privacy;
      TextView fragmentLoginRegisterTextPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterTextPrivacy == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_title;
      TextView fragmentLoginRegisterTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterTitle == null) {
        break missingId;
      }

      // The root is taken by cast rather than lookup. A root that is not a ScrollView therefore
      // passes the earlier checks and throws ClassCastException here, before the spacer lookups
      // run.
      ScrollView fragmentLoginRoot = (ScrollView) rootView;

      id = R.id.fragment_login_spacer_bottom_login;
      View fragmentLoginSpacerBottomLogin = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginSpacerBottomLogin == null) {
        break missingId;
      }

      id = R.id.fragment_login_spacer_bottom_register;
      View fragmentLoginSpacerBottomRegister = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginSpacerBottomRegister == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded, which is what makes each @NonNull field hold.
      return new FragmentLoginBinding((ScrollView) rootView, fragmentLoginBarrierLabel,
          fragmentLoginBtnRecoverPassword, fragmentLoginBtnSendLogin, fragmentLoginBtnSendRegister,
          fragmentLoginContainerLogin, fragmentLoginContainerRegister,
          fragmentLoginInputLoginPassword, fragmentLoginInputLoginUsername,
          fragmentLoginInputRegisterEmail, fragmentLoginInputRegisterPassword,
          fragmentLoginInputRegisterPasswordRepeat, fragmentLoginInputRegisterUsername,
          fragmentLoginLabelLoginPassword, fragmentLoginLabelLoginUsername,
          fragmentLoginLabelRegisterEmail, fragmentLoginLabelRegisterPassword,
          fragmentLoginLabelRegisterPasswordRepeat, fragmentLoginLabelRegisterUsername,
          fragmentLoginRegisterBody, fragmentLoginRegisterSwitchAgb,
          fragmentLoginRegisterSwitchPrivacy, fragmentLoginRegisterTextAgb,
          fragmentLoginRegisterTextPrivacy, fragmentLoginRegisterTitle, fragmentLoginRoot,
          fragmentLoginSpacerBottomLogin, fragmentLoginSpacerBottomRegister);
    }
    // This is reached only through a break, so id is the lookup that failed. getResourceName
    // returns the package:type/entry form, e.g. "de.jalvevia:id/fragment_login_barrier_label".
    String missingId = rootView.getResources().getResourceName(id);
    // Because bind throws instead of returning null, callers need no null check on its result, and
    // the message names the id the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
