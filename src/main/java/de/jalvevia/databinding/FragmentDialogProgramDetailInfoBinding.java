/*
 * Gives typed access to the program detail info dialog: five TextViews for date, extras, subtitle,
 * times and title under a RelativeLayout root. A caller either inflates the layout through one of
 * the two inflate overloads or passes an existing view to bind. Both paths construct the object
 * only after every child has been found. getRoot returns the RelativeLayout type rather than plain
 * View, so callers can use layout methods on it without casting.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentDialogProgramDetailInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView dialogProgramDetailInfoDate;

  @NonNull
  public final TextView dialogProgramDetailInfoExtras;

  @NonNull
  public final TextView dialogProgramDetailInfoSubTitle;

  @NonNull
  public final TextView dialogProgramDetailInfoTimes;

  @NonNull
  public final TextView dialogProgramDetailInfoTitle;

  private FragmentDialogProgramDetailInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView dialogProgramDetailInfoDate,
      @NonNull TextView dialogProgramDetailInfoExtras,
      @NonNull TextView dialogProgramDetailInfoSubTitle,
      @NonNull TextView dialogProgramDetailInfoTimes, @NonNull TextView dialogProgramDetailInfoTitle) {
    this.rootView = rootView;
    this.dialogProgramDetailInfoDate = dialogProgramDetailInfoDate;
    this.dialogProgramDetailInfoExtras = dialogProgramDetailInfoExtras;
    this.dialogProgramDetailInfoSubTitle = dialogProgramDetailInfoSubTitle;
    this.dialogProgramDetailInfoTimes = dialogProgramDetailInfoTimes;
    this.dialogProgramDetailInfoTitle = dialogProgramDetailInfoTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogProgramDetailInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root starts detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogProgramDetailInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed through. With true, the parent must be non-null, because the
    // branch below calls addView on it.
    View root = inflater.inflate(R.layout.fragment_dialog_program_detail_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogProgramDetailInfoBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Lookups run in the order date, extras, subTitle, times, title. If extras and title are both
    // missing, id is left at R.id.dialog_program_detail_info_extras when the break fires, so only
    // extras is named in the exception.
    missingId: {
      id = R.id.dialog_program_detail_info_date;
      TextView dialogProgramDetailInfoDate = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgramDetailInfoDate == null) {
        break missingId;
      }

      id = R.id.dialog_program_detail_info_extras;
      TextView dialogProgramDetailInfoExtras = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgramDetailInfoExtras == null) {
        break missingId;
      }

      id = R.id.dialog_program_detail_info_subTitle;
      TextView dialogProgramDetailInfoSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgramDetailInfoSubTitle == null) {
        break missingId;
      }

      id = R.id.dialog_program_detail_info_times;
      TextView dialogProgramDetailInfoTimes = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgramDetailInfoTimes == null) {
        break missingId;
      }

      id = R.id.dialog_program_detail_info_title;
      TextView dialogProgramDetailInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgramDetailInfoTitle == null) {
        break missingId;
      }

      // Reached only when all five views were found. The root must be a RelativeLayout, or the
      // cast throws ClassCastException.
      return new FragmentDialogProgramDetailInfoBinding((RelativeLayout) rootView,
          dialogProgramDetailInfoDate, dialogProgramDetailInfoExtras,
          dialogProgramDetailInfoSubTitle, dialogProgramDetailInfoTimes,
          dialogProgramDetailInfoTitle);
    }
    // Converts the id held when the break happened into a resource name, so the failure names a
    // view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
