/*
 * Gives typed access to the rating invitation dialog: yes and no buttons typed as plain View, a
 * ScaleFitImageView, and the ConstraintLayout root. bind searches for the two buttons and the
 * image by id and takes the root field from the passed view itself, not from a lookup. Either
 * inflate overload leads to bind, which throws on the first child it cannot find. getRoot and
 * fragmentRatingInvitationRoot refer to the same object.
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

import de.evlator.widget.ScaleFitImageView;
import de.jalvevia.R;

public final class FragmentDialogRatingInvitationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View fragmentRatingInvitationBtnNo;

  @NonNull
  public final View fragmentRatingInvitationBtnYes;

  @NonNull
  public final ScaleFitImageView fragmentRatingInvitationImage;

  /**
   * Set from the same view as rootView, so it never differs from getRoot().
   */
  @NonNull
  public final ConstraintLayout fragmentRatingInvitationRoot;

  private FragmentDialogRatingInvitationBinding(@NonNull ConstraintLayout rootView,
      @NonNull View fragmentRatingInvitationBtnNo, @NonNull View fragmentRatingInvitationBtnYes,
      @NonNull ScaleFitImageView fragmentRatingInvitationImage,
      @NonNull ConstraintLayout fragmentRatingInvitationRoot) {
    this.rootView = rootView;
    this.fragmentRatingInvitationBtnNo = fragmentRatingInvitationBtnNo;
    this.fragmentRatingInvitationBtnYes = fragmentRatingInvitationBtnYes;
    this.fragmentRatingInvitationImage = fragmentRatingInvitationImage;
    this.fragmentRatingInvitationRoot = fragmentRatingInvitationRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogRatingInvitationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogRatingInvitationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params. attachToParent true needs a non-null
    // parent for the addView below.
    View root = inflater.inflate(R.layout.fragment_dialog_rating_invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogRatingInvitationBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Only three ids are checked. If the yes button is missing, id holds
    // R.id.fragment_rating_invitation_btn_yes at the break, and the image is never searched for.
    missingId: {
      id = R.id.fragment_rating_invitation_btn_no;
      View fragmentRatingInvitationBtnNo = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRatingInvitationBtnNo == null) {
        break missingId;
      }

      id = R.id.fragment_rating_invitation_btn_yes;
      View fragmentRatingInvitationBtnYes = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRatingInvitationBtnYes == null) {
        break missingId;
      }

      id = R.id.fragment_rating_invitation_image;
      ScaleFitImageView fragmentRatingInvitationImage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRatingInvitationImage == null) {
        break missingId;
      }

      // The root is used directly, so there is no null check or missing-id case for this field.
      // The cast fails with ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout fragmentRatingInvitationRoot = (ConstraintLayout) rootView;

      // Passes the root twice, once as rootView and once as the named root field.
      return new FragmentDialogRatingInvitationBinding((ConstraintLayout) rootView,
          fragmentRatingInvitationBtnNo, fragmentRatingInvitationBtnYes, fragmentRatingInvitationImage,
          fragmentRatingInvitationRoot);
    }
    // Only a failed lookup reaches this point, and id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
