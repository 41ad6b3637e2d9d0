/*
 * Binds the views of the fragment_login_2 layout to typed public fields, so callers reach each
 * login and registration widget without repeated id lookups. The static inflate overloads inflate
 * the layout, optionally add it to a parent, then pass the root to bind. bind resolves every
 * required child by id and builds the instance through the private constructor. It either returns
 * a binding with every field set or throws a NullPointerException naming the first id it could not
 * find. The root is kept as a ScrollView and returned by getRoot.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.evlator.tele.ui.SlideButton;
import de.evlator.tele.ui.TextViewScalable;
import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Holds one reference per bound view; all fields are final and set once by the private
 * constructor, so a binding never changes which views it points at.
 */
public final class FragmentLogin2Binding implements ViewBinding {
  /**
   * The layout root as given to bind, cast to ScrollView there; it stays private and is reached
   * only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as the TextView imported from de.evlator.widget, not android.widget.TextView, so the
   * layout element for this id must be that class or a subclass, or the assignment in bind fails
   * with a ClassCastException.
   */
  @NonNull
  public final TextView fragmentLoginBtnRecoverPassword;

  @NonNull
  public final TextView fragmentLoginBtnSendLogin;

  @NonNull
  public final TextView fragmentLoginBtnSendRegister;

  /**
   * Containers and spacers are typed as plain View, so any view class in the layout fits, but
   * callers get only View methods without casting.
   */
  @NonNull
  public final View fragmentLoginContainerLogin;

  @NonNull
  public final View fragmentLoginContainerRegister;

  /**
   * Each input is the TextInputLayout wrapper; the editable text field is a child of it, not this
   * object.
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
  public final TextViewScalable fragmentLoginRegisterBody;

  @NonNull
  public final SlideButton fragmentLoginRegisterSwitchAgb;

  @NonNull
  public final SlideButton fragmentLoginRegisterSwitchPrivacy;

  @NonNull
  public final TextViewScalable fragmentLoginRegisterTextAgb;

  @NonNull
  public final TextViewScalable fragmentLoginRegisterTextPrivacy;

  @NonNull
  public final TextViewScalable fragmentLoginRegisterTitle;

  /**
   * A ConstraintLayout found below the root, distinct from rootView itself, which is the
   * ScrollView.
   */
  @NonNull
  public final ConstraintLayout fragmentLoginRoot;

  @NonNull
  public final View fragmentLoginSpacerBottomLogin;

  @NonNull
  public final View fragmentLoginSpacerBottomRegister;

  private FragmentLogin2Binding(@NonNull ScrollView rootView,
      @NonNull TextView fragmentLoginBtnRecoverPassword,
      @NonNull TextView fragmentLoginBtnSendLogin, @NonNull TextView fragmentLoginBtnSendRegister,
      @NonNull View fragmentLoginContainerLogin, @NonNull View fragmentLoginContainerRegister,
      @NonNull TextInputLayout fragmentLoginInputLoginPassword,
      @NonNull TextInputLayout fragmentLoginInputLoginUsername,
      @NonNull TextInputLayout fragmentLoginInputRegisterEmail,
      @NonNull TextInputLayout fragmentLoginInputRegisterPassword,
      @NonNull TextInputLayout fragmentLoginInputRegisterPasswordRepeat,
      @NonNull TextInputLayout fragmentLoginInputRegisterUsername,
      @NonNull TextViewScalable fragmentLoginRegisterBody,
      @NonNull SlideButton fragmentLoginRegisterSwitchAgb,
      @NonNull SlideButton fragmentLoginRegisterSwitchPrivacy,
      @NonNull TextViewScalable fragmentLoginRegisterTextAgb,
      @NonNull TextViewScalable fragmentLoginRegisterTextPrivacy,
      @NonNull TextViewScalable fragmentLoginRegisterTitle,
      @NonNull ConstraintLayout fragmentLoginRoot,
      @NonNull View fragmentLoginSpacerBottomLogin,
      @NonNull View fragmentLoginSpacerBottomRegister) {
    this.rootView = rootView;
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
   * Returns the same object bind received, so adding it to a hierarchy or a fragment's view slot
   * uses the layout root and not one of the bound children.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentLogin2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the view by hand afterwards; inflating with
    // attach true would return the parent instead of the layout root, and bind would then search
    // the wrong view.
    View root = inflater.inflate(R.layout.fragment_login_2, parent, false);
    // A true attachToParent with a null parent makes addView throw a NullPointerException, despite
    // the @Nullable on parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child in turn, writing its id into id before the lookup so the failure
   * path knows which one was absent; ViewBindings.findChildViewById searches below rootView, not
   * rootView itself.
   */
  @NonNull
  public static FragmentLogin2Binding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The labelled block lets any failed lookup skip the return and fall through to the error code
    // after the block, without a separate flag or nested ifs.
    missingId: {
      // The lookup order decides which id is reported when several are absent; if both
      // fragment_login_input_register_email and fragment_login_root are missing, the message names
      // the register email id because it is checked first.
      id = R.id.fragment_login_btn_recover_password;
      TextView fragmentLoginBtnRecoverPassword = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginBtnRecoverPassword == null) {
        break missingId;
      }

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

      id = R.id.fragment_login_register_body;
      TextViewScalable fragmentLoginRegisterBody = ViewBindings.findChildViewById(rootView, id);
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
      TextViewScalable fragmentLoginRegisterTextAgb = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterTextAgb == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_text_privacy;
      TextViewScalable fragmentLoginRegisterTextPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterTextPrivacy == null) {
        break missingId;
      }

      id = R.id.fragment_login_register_title;
      TextViewScalable fragmentLoginRegisterTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRegisterTitle == null) {
        break missingId;
      }

      // Although this is a ConstraintLayout, it is looked up like any child, so a layout that uses
      // it as the very root rather than a descendant of the ScrollView would fail here.
      id = R.id.fragment_login_root;
      ConstraintLayout fragmentLoginRoot = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLoginRoot == null) {
        break missingId;
      }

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

      // Reached only when every lookup succeeded; the cast to ScrollView still throws a
      // ClassCastException if the layout root is some other view type, even though all children
      // were found.
      return new FragmentLogin2Binding((ScrollView) rootView, fragmentLoginBtnRecoverPassword,
          fragmentLoginBtnSendLogin, fragmentLoginBtnSendRegister, fragmentLoginContainerLogin,
          fragmentLoginContainerRegister, fragmentLoginInputLoginPassword,
          fragmentLoginInputLoginUsername, fragmentLoginInputRegisterEmail,
          fragmentLoginInputRegisterPassword, fragmentLoginInputRegisterPasswordRepeat,
          fragmentLoginInputRegisterUsername, fragmentLoginRegisterBody,
          fragmentLoginRegisterSwitchAgb, fragmentLoginRegisterSwitchPrivacy,
          fragmentLoginRegisterTextAgb, fragmentLoginRegisterTextPrivacy, fragmentLoginRegisterTitle,
          fragmentLoginRoot, fragmentLoginSpacerBottomLogin, fragmentLoginSpacerBottomRegister);
    }
    // Turns the numeric id into its full resource name in the package:type/entry form, so the
    // message names the missing view instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding is ever returned; the caller gets an unchecked exception naming the
    // first absent view and must fix the layout or this list of lookups.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
