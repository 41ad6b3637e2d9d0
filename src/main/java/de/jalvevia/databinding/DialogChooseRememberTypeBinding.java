/*
 * Binds the dialog for choosing a reminder type, with one item container and seven text entries
 * that run from no alarm to 24 hours before. inflate builds the layout and passes its root to
 * bind. bind looks up each id and returns an immutable holder, or throws a NullPointerException
 * that names the first id it could not find. Callers read the public fields to attach text or
 * listeners to each entry.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class DialogChooseRememberTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Container that holds the reminder entries; it is looked up first, so if it is missing it is
   * reported ahead of any of the text entries.
   */
  @NonNull
  public final LinearLayoutCompat dialogChooseRememberTypeItemContainer;

  @NonNull
  public final TextView rememberTypeAlarmAtBegin;

  @NonNull
  public final TextView rememberTypeAlarmBefore15Min;

  @NonNull
  public final TextView rememberTypeAlarmBefore24Hour;

  @NonNull
  public final TextView rememberTypeAlarmBefore30Min;

  @NonNull
  public final TextView rememberTypeAlarmBefore5Min;

  @NonNull
  public final TextView rememberTypeAlarmBefore60Min;

  @NonNull
  public final TextView rememberTypeNoAlarm;

  /**
   * Only bind calls this, after checking each argument, so every field is non-null from the moment
   * the object exists.
   */
  private DialogChooseRememberTypeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat dialogChooseRememberTypeItemContainer,
      @NonNull TextView rememberTypeAlarmAtBegin, @NonNull TextView rememberTypeAlarmBefore15Min,
      @NonNull TextView rememberTypeAlarmBefore24Hour,
      @NonNull TextView rememberTypeAlarmBefore30Min,
      @NonNull TextView rememberTypeAlarmBefore5Min,
      @NonNull TextView rememberTypeAlarmBefore60Min, @NonNull TextView rememberTypeNoAlarm) {
    this.rootView = rootView;
    this.dialogChooseRememberTypeItemContainer = dialogChooseRememberTypeItemContainer;
    this.rememberTypeAlarmAtBegin = rememberTypeAlarmAtBegin;
    this.rememberTypeAlarmBefore15Min = rememberTypeAlarmBefore15Min;
    this.rememberTypeAlarmBefore24Hour = rememberTypeAlarmBefore24Hour;
    this.rememberTypeAlarmBefore30Min = rememberTypeAlarmBefore30Min;
    this.rememberTypeAlarmBefore5Min = rememberTypeAlarmBefore5Min;
    this.rememberTypeAlarmBefore60Min = rememberTypeAlarmBefore60Min;
    this.rememberTypeNoAlarm = rememberTypeNoAlarm;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChooseRememberTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from XML produce no LayoutParams and the view
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChooseRememberTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root for that parent while
    // still returning the root itself, which bind requires.
    View root = inflater.inflate(R.layout.dialog_choose_remember_type, parent, false);
    // A true attachToParent requires a non-null parent; addView on null throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChooseRememberTypeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Lookups follow the order of the id names, not minutes: at_begin, 15_min, 24_hour, 30_min,
    // 5_min, 60_min, no_alarm. If both the 5 and 15 minute entries are missing, 15_min is the one
    // named in the error.
    missingId: {
      id = R.id.dialog_choose_remember_type_item_container;
      LinearLayoutCompat dialogChooseRememberTypeItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (dialogChooseRememberTypeItemContainer == null) {
        break missingId;
      }

      id = R.id.remember_type_alarm_at_begin;
      TextView rememberTypeAlarmAtBegin = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeAlarmAtBegin == null) {
        break missingId;
      }

      id = R.id.remember_type_alarm_before_15_min;
      TextView rememberTypeAlarmBefore15Min = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeAlarmBefore15Min == null) {
        break missingId;
      }

      id = R.id.remember_type_alarm_before_24_hour;
      TextView rememberTypeAlarmBefore24Hour = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeAlarmBefore24Hour == null) {
        break missingId;
      }

      id = R.id.remember_type_alarm_before_30_min;
      TextView rememberTypeAlarmBefore30Min = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeAlarmBefore30Min == null) {
        break missingId;
      }

      id = R.id.remember_type_alarm_before_5_min;
      TextView rememberTypeAlarmBefore5Min = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeAlarmBefore5Min == null) {
        break missingId;
      }

      id = R.id.remember_type_alarm_before_60_min;
      TextView rememberTypeAlarmBefore60Min = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeAlarmBefore60Min == null) {
        break missingId;
      }

      // The no alarm entry is checked last, so its absence is reported only when every other id
      // was found.
      id = R.id.remember_type_no_alarm;
      TextView rememberTypeNoAlarm = ViewBindings.findChildViewById(rootView, id);
      if (rememberTypeNoAlarm == null) {
        break missingId;
      }

      // The root must really be a ConstraintLayout; otherwise this cast throws ClassCastException
      // even after every child was found.
      return new DialogChooseRememberTypeBinding((ConstraintLayout) rootView,
          dialogChooseRememberTypeItemContainer, rememberTypeAlarmAtBegin,
          rememberTypeAlarmBefore15Min, rememberTypeAlarmBefore24Hour, rememberTypeAlarmBefore30Min,
          rememberTypeAlarmBefore5Min, rememberTypeAlarmBefore60Min, rememberTypeNoAlarm);
    }
    // Turns the numeric id back into its "package:id/name" form so the exception says which entry
    // was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
