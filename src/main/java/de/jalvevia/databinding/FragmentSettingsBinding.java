/*
 * Connects the fragment_settings layout to typed Java references so callers can reach its views
 * without repeated lookups. A caller either inflates the layout through one of the inflate
 * methods, which end in bind, or passes an existing root view straight to bind. bind resolves
 * twenty-four child IDs in a fixed order and stops at the first one it cannot find, throwing with
 * that ID's resource name. Only when all twenty-four are present does it call the private
 * constructor. The resulting object holds final references plus the root, so each instance stays
 * tied to the one view tree it was bound to.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to ScrollView, so the layout's top
   * element must be a ScrollView or a subclass of it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Found below the root under fragment_settings_btn_alarm_switch. If a view of another class sits
   * under that ID, the typed assignment in bind throws ClassCastException instead of reaching the
   * missing-view check.
   */
  @NonNull
  public final SwitchMaterial fragmentSettingsBtnAlarmSwitch;

  /**
   * This is de.evlator.widget.TextView, not android.widget.TextView. The layout must declare that
   * class or a subclass, or the assignment in bind fails.
   */
  @NonNull
  public final TextView fragmentSettingsBtnAlarmText;

  /**
   * Icon and text fields come in pairs, one pair for each of channels edit, font size, profile,
   * start screen and theme color. The text half of each pair uses the same non-platform TextView
   * type as the alarm text.
   */
  @NonNull
  public final ImageView fragmentSettingsBtnChannelsEditIcon;

  @NonNull
  public final TextView fragmentSettingsBtnChannelsEditText;

  @NonNull
  public final ImageView fragmentSettingsBtnFontSizeIcon;

  @NonNull
  public final TextView fragmentSettingsBtnFontSizeText;

  @NonNull
  public final ImageView fragmentSettingsBtnProfileIcon;

  @NonNull
  public final TextView fragmentSettingsBtnProfileText;

  @NonNull
  public final ImageView fragmentSettingsBtnStartScreenIcon;

  @NonNull
  public final TextView fragmentSettingsBtnStartScreenText;

  @NonNull
  public final ImageView fragmentSettingsBtnThemeColorIcon;

  @NonNull
  public final TextView fragmentSettingsBtnThemeColorText;

  /**
   * The five Div fields are typed as plain View, so bind accepts any view class under these IDs
   * and callers get only View methods on them.
   */
  @NonNull
  public final View fragmentSettingsDivChannelsEdit;

  @NonNull
  public final View fragmentSettingsDivFontSize;

  @NonNull
  public final View fragmentSettingsDivProfile;

  @NonNull
  public final View fragmentSettingsDivStartScreen;

  @NonNull
  public final View fragmentSettingsDivThemeColor;

  /**
   * A ConstraintLayout nested inside the ScrollView root. It is found by searching below the root
   * like the other fields, so it is a different object from rootView.
   */
  @NonNull
  public final ConstraintLayout fragmentSettingsRoot;

  /**
   * The six screenType IDs are camelCase, such as R.id.screenTypeAlarm, unlike the snake_case IDs
   * above. A rename in the layout must keep the exact spelling for bind to find them.
   */
  @NonNull
  public final View screenTypeAlarm;

  @NonNull
  public final View screenTypeFontSize;

  @NonNull
  public final View screenTypeMyChannels;

  @NonNull
  public final View screenTypeProfile;

  @NonNull
  public final View screenTypeStartScreen;

  @NonNull
  public final View screenTypeThemeColor;

  /**
   * Private so that instances come only from bind, after every reference has been checked as
   * non-null. It stores its arguments and does no lookups of its own.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull SwitchMaterial fragmentSettingsBtnAlarmSwitch,
      @NonNull TextView fragmentSettingsBtnAlarmText,
      @NonNull ImageView fragmentSettingsBtnChannelsEditIcon,
      @NonNull TextView fragmentSettingsBtnChannelsEditText,
      @NonNull ImageView fragmentSettingsBtnFontSizeIcon,
      @NonNull TextView fragmentSettingsBtnFontSizeText,
      @NonNull ImageView fragmentSettingsBtnProfileIcon,
      @NonNull TextView fragmentSettingsBtnProfileText,
      @NonNull ImageView fragmentSettingsBtnStartScreenIcon,
      @NonNull TextView fragmentSettingsBtnStartScreenText,
      @NonNull ImageView fragmentSettingsBtnThemeColorIcon,
      @NonNull TextView fragmentSettingsBtnThemeColorText,
      @NonNull View fragmentSettingsDivChannelsEdit, @NonNull View fragmentSettingsDivFontSize,
      @NonNull View fragmentSettingsDivProfile, @NonNull View fragmentSettingsDivStartScreen,
      @NonNull View fragmentSettingsDivThemeColor,
      @NonNull ConstraintLayout fragmentSettingsRoot, @NonNull View screenTypeAlarm,
      @NonNull View screenTypeFontSize, @NonNull View screenTypeMyChannels,
      @NonNull View screenTypeProfile, @NonNull View screenTypeStartScreen,
      @NonNull View screenTypeThemeColor) {
    this.rootView = rootView;
    this.fragmentSettingsBtnAlarmSwitch = fragmentSettingsBtnAlarmSwitch;
    this.fragmentSettingsBtnAlarmText = fragmentSettingsBtnAlarmText;
    this.fragmentSettingsBtnChannelsEditIcon = fragmentSettingsBtnChannelsEditIcon;
    this.fragmentSettingsBtnChannelsEditText = fragmentSettingsBtnChannelsEditText;
    this.fragmentSettingsBtnFontSizeIcon = fragmentSettingsBtnFontSizeIcon;
    this.fragmentSettingsBtnFontSizeText = fragmentSettingsBtnFontSizeText;
    this.fragmentSettingsBtnProfileIcon = fragmentSettingsBtnProfileIcon;
    this.fragmentSettingsBtnProfileText = fragmentSettingsBtnProfileText;
    this.fragmentSettingsBtnStartScreenIcon = fragmentSettingsBtnStartScreenIcon;
    this.fragmentSettingsBtnStartScreenText = fragmentSettingsBtnStartScreenText;
    this.fragmentSettingsBtnThemeColorIcon = fragmentSettingsBtnThemeColorIcon;
    this.fragmentSettingsBtnThemeColorText = fragmentSettingsBtnThemeColorText;
    this.fragmentSettingsDivChannelsEdit = fragmentSettingsDivChannelsEdit;
    this.fragmentSettingsDivFontSize = fragmentSettingsDivFontSize;
    this.fragmentSettingsDivProfile = fragmentSettingsDivProfile;
    this.fragmentSettingsDivStartScreen = fragmentSettingsDivStartScreen;
    this.fragmentSettingsDivThemeColor = fragmentSettingsDivThemeColor;
    this.fragmentSettingsRoot = fragmentSettingsRoot;
    this.screenTypeAlarm = screenTypeAlarm;
    this.screenTypeFontSize = screenTypeFontSize;
    this.screenTypeMyChannels = screenTypeMyChannels;
    this.screenTypeProfile = screenTypeProfile;
    this.screenTypeStartScreen = screenTypeStartScreen;
    this.screenTypeThemeColor = screenTypeThemeColor;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView and returns the same object bind
   * received.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from a container and is not attached
   * anywhere. The caller must add it to a parent later.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and then adds the root itself. This way bind receives
   * the layout's own root rather than the parent that inflate would return with attachToRoot true.
   * The parent still supplies LayoutParams during inflation. Passing attachToParent true needs a
   * non-null parent, because addView is called on it.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere, as long as it has the same IDs and view types. The
   * cast in the final return requires rootView to be a ScrollView. A missing child throws
   * NullPointerException rather than yielding null.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // break missingId leaves the block while id still holds the ID that failed, and the code after
    // the block reports that ID. Reaching the return inside the block means every lookup
    // succeeded.
    missingId: {
      id = R.id.fragment_settings_btn_alarm_switch;
      SwitchMaterial fragmentSettingsBtnAlarmSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnAlarmSwitch == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_alarm_text;
      TextView fragmentSettingsBtnAlarmText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnAlarmText == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_channels_edit_icon;
      ImageView fragmentSettingsBtnChannelsEditIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnChannelsEditIcon == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_channels_edit_text;
      TextView fragmentSettingsBtnChannelsEditText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnChannelsEditText == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_font_size_icon;
      ImageView fragmentSettingsBtnFontSizeIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnFontSizeIcon == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_font_size_text;
      TextView fragmentSettingsBtnFontSizeText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnFontSizeText == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_profile_icon;
      ImageView fragmentSettingsBtnProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnProfileIcon == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_profile_text;
      TextView fragmentSettingsBtnProfileText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnProfileText == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_start_screen_icon;
      ImageView fragmentSettingsBtnStartScreenIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnStartScreenIcon == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_start_screen_text;
      TextView fragmentSettingsBtnStartScreenText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnStartScreenText == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_theme_color_icon;
      ImageView fragmentSettingsBtnThemeColorIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnThemeColorIcon == null) {
        break missingId;
      }

      id = R.id.fragment_settings_btn_theme_color_text;
      TextView fragmentSettingsBtnThemeColorText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsBtnThemeColorText == null) {
        break missingId;
      }

      id = R.id.fragment_settings_div_channels_edit;
      View fragmentSettingsDivChannelsEdit = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsDivChannelsEdit == null) {
        break missingId;
      }

      id = R.id.fragment_settings_div_font_size;
      View fragmentSettingsDivFontSize = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsDivFontSize == null) {
        break missingId;
      }

      id = R.id.fragment_settings_div_profile;
      View fragmentSettingsDivProfile = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsDivProfile == null) {
        break missingId;
      }

      id = R.id.fragment_settings_div_start_screen;
      View fragmentSettingsDivStartScreen = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsDivStartScreen == null) {
        break missingId;
      }

      id = R.id.fragment_settings_div_theme_color;
      View fragmentSettingsDivThemeColor = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsDivThemeColor == null) {
        break missingId;
      }

      id = R.id.fragment_settings_root;
      ConstraintLayout fragmentSettingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSettingsRoot == null) {
        break missingId;
      }

      id = R.id.screenTypeAlarm;
      View screenTypeAlarm = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeAlarm == null) {
        break missingId;
      }

      id = R.id.screenTypeFontSize;
      View screenTypeFontSize = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeFontSize == null) {
        break missingId;
      }

      id = R.id.screenTypeMyChannels;
      View screenTypeMyChannels = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeMyChannels == null) {
        break missingId;
      }

      id = R.id.screenTypeProfile;
      View screenTypeProfile = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeProfile == null) {
        break missingId;
      }

      id = R.id.screenTypeStartScreen;
      View screenTypeStartScreen = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeStartScreen == null) {
        break missingId;
      }

      id = R.id.screenTypeThemeColor;
      View screenTypeThemeColor = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeThemeColor == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many parameters are typed
      // View or TextView, and ImageView and TextView both fit a View slot, so a swapped pair would
      // still compile but bind the wrong view.
      return new FragmentSettingsBinding((ScrollView) rootView, fragmentSettingsBtnAlarmSwitch,
          fragmentSettingsBtnAlarmText, fragmentSettingsBtnChannelsEditIcon,
          fragmentSettingsBtnChannelsEditText, fragmentSettingsBtnFontSizeIcon,
          fragmentSettingsBtnFontSizeText, fragmentSettingsBtnProfileIcon,
          fragmentSettingsBtnProfileText, fragmentSettingsBtnStartScreenIcon,
          fragmentSettingsBtnStartScreenText, fragmentSettingsBtnThemeColorIcon,
          fragmentSettingsBtnThemeColorText, fragmentSettingsDivChannelsEdit,
          fragmentSettingsDivFontSize, fragmentSettingsDivProfile, fragmentSettingsDivStartScreen,
          fragmentSettingsDivThemeColor, fragmentSettingsRoot, screenTypeAlarm, screenTypeFontSize,
          screenTypeMyChannels, screenTypeProfile, screenTypeStartScreen, screenTypeThemeColor);
    }
    // Example: if every lookup through fragment_settings_div_theme_color succeeds but
    // fragment_settings_root is absent, id holds R.id.fragment_settings_root here. The message
    // then ends in a name of the form package:id/fragment_settings_root. This local String can
    // share the label's name because labels have their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
