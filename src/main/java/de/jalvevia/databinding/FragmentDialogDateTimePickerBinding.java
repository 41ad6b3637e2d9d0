/*
 * Gives typed access to the views of the date and time picker dialog: four TextView buttons, a
 * DatePicker and a TimePicker under a ConstraintLayout root. Both inflate overloads end in bind,
 * and bind can also take a view that is already inflated. bind finds every child by id and builds
 * an instance only when all six are found, so no public field is ever null. The fields are final,
 * and the object holds no other state.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentDialogDateTimePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView dateTimePickerBtnCancel;

  @NonNull
  public final TextView dateTimePickerBtnDate;

  @NonNull
  public final TextView dateTimePickerBtnSubmit;

  @NonNull
  public final TextView dateTimePickerBtnTime;

  @NonNull
  public final DatePicker dateTimePickerDatePicker;

  @NonNull
  public final TimePicker dateTimePickerTimePicker;

  /**
   * Private, so every instance comes through bind, which has already checked that each argument
   * was found.
   */
  private FragmentDialogDateTimePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dateTimePickerBtnCancel, @NonNull TextView dateTimePickerBtnDate,
      @NonNull TextView dateTimePickerBtnSubmit, @NonNull TextView dateTimePickerBtnTime,
      @NonNull DatePicker dateTimePickerDatePicker,
      @NonNull TimePicker dateTimePickerTimePicker) {
    this.rootView = rootView;
    this.dateTimePickerBtnCancel = dateTimePickerBtnCancel;
    this.dateTimePickerBtnDate = dateTimePickerBtnDate;
    this.dateTimePickerBtnSubmit = dateTimePickerBtnSubmit;
    this.dateTimePickerBtnTime = dateTimePickerBtnTime;
    this.dateTimePickerDatePicker = dateTimePickerDatePicker;
    this.dateTimePickerTimePicker = dateTimePickerTimePicker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogDateTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogDateTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attachToParent is true. The parent still lets the inflater
    // build layout params for the root, and attaching happens below. attachToParent true needs a
    // non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_dialog_date_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogDateTimePickerBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Each lookup sets id before it searches. A null result leaves this block with id still naming
    // that view, so only the first missing view in this order is reported. For example, if cancel
    // is found but the date button is not, id stays R.id.date_time_picker_btn_date.
    missingId: {
      id = R.id.date_time_picker_btn_cancel;
      TextView dateTimePickerBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerBtnCancel == null) {
        break missingId;
      }

      id = R.id.date_time_picker_btn_date;
      TextView dateTimePickerBtnDate = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerBtnDate == null) {
        break missingId;
      }

      id = R.id.date_time_picker_btn_submit;
      TextView dateTimePickerBtnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerBtnSubmit == null) {
        break missingId;
      }

      id = R.id.date_time_picker_btn_time;
      TextView dateTimePickerBtnTime = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerBtnTime == null) {
        break missingId;
      }

      id = R.id.date_time_picker_date_picker;
      DatePicker dateTimePickerDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerDatePicker == null) {
        break missingId;
      }

      id = R.id.date_time_picker_time_picker;
      TimePicker dateTimePickerTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerTimePicker == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. The cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new FragmentDialogDateTimePickerBinding((ConstraintLayout) rootView,
          dateTimePickerBtnCancel, dateTimePickerBtnDate, dateTimePickerBtnSubmit,
          dateTimePickerBtnTime, dateTimePickerDatePicker, dateTimePickerTimePicker);
    }
    // Reached only through a break. getResourceName turns the numeric id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
