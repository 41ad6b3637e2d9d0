/*
 * Holds typed references to the required child views of the fragment_subscription layout in public
 * final fields. Both inflate overloads build the view tree and end in bind, which can also be
 * called on a root inflated elsewhere. bind checks each child ID in a fixed order and throws
 * naming the first one absent; otherwise it builds the binding through the private constructor, so
 * an instance never has a null field. The root must be a ConstraintLayout, and getRoot returns it.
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

import de.evlator.tele.ui.TextViewScalable;
import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Instances come only from bind. The final fields tie a binding to one view tree, so another tree
 * needs another inflate or bind call.
 */
public final class FragmentSubscriptionBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same cast root for this field and for
   * fragmentSubscriptionRoot, so both refer to one object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fragmentSubscriptionBtnSubMonthly;

  @NonNull
  public final TextView fragmentSubscriptionBtnSubYearly;

  @NonNull
  public final View fragmentSubscriptionBtnSubscriptionInfo;

  @NonNull
  public final ImageView fragmentSubscriptionBtnSubscriptionInfoIcon;

  @NonNull
  public final TextView fragmentSubscriptionBtnSubscriptionInfoText;

  @NonNull
  public final View fragmentSubscriptionContainerSub;

  @NonNull
  public final ConstraintLayout fragmentSubscriptionRoot;

  @NonNull
  public final View fragmentSubscriptionSpacer;

  @NonNull
  public final ImageView fragmentSubscriptionStatusIcon;

  @NonNull
  public final TextViewScalable fragmentSubscriptionTextHeader;

  @NonNull
  public final TextViewScalable fragmentSubscriptionTextStatus;

  private FragmentSubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentSubscriptionBtnSubMonthly,
      @NonNull TextView fragmentSubscriptionBtnSubYearly,
      @NonNull View fragmentSubscriptionBtnSubscriptionInfo,
      @NonNull ImageView fragmentSubscriptionBtnSubscriptionInfoIcon,
      @NonNull TextView fragmentSubscriptionBtnSubscriptionInfoText,
      @NonNull View fragmentSubscriptionContainerSub,
      @NonNull ConstraintLayout fragmentSubscriptionRoot, @NonNull View fragmentSubscriptionSpacer,
      @NonNull ImageView fragmentSubscriptionStatusIcon,
      @NonNull TextViewScalable fragmentSubscriptionTextHeader,
      @NonNull TextViewScalable fragmentSubscriptionTextStatus) {
    this.rootView = rootView;
    this.fragmentSubscriptionBtnSubMonthly = fragmentSubscriptionBtnSubMonthly;
    this.fragmentSubscriptionBtnSubYearly = fragmentSubscriptionBtnSubYearly;
    this.fragmentSubscriptionBtnSubscriptionInfo = fragmentSubscriptionBtnSubscriptionInfo;
    this.fragmentSubscriptionBtnSubscriptionInfoIcon = fragmentSubscriptionBtnSubscriptionInfoIcon;
    this.fragmentSubscriptionBtnSubscriptionInfoText = fragmentSubscriptionBtnSubscriptionInfoText;
    this.fragmentSubscriptionContainerSub = fragmentSubscriptionContainerSub;
    this.fragmentSubscriptionRoot = fragmentSubscriptionRoot;
    this.fragmentSubscriptionSpacer = fragmentSubscriptionSpacer;
    this.fragmentSubscriptionStatusIcon = fragmentSubscriptionStatusIcon;
    this.fragmentSubscriptionTextHeader = fragmentSubscriptionTextHeader;
    this.fragmentSubscriptionTextStatus = fragmentSubscriptionTextStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater applies none of the layout root's layout parameters, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lets the inflater build layout parameters for the root. Attachment is always
    // false here and is done by hand below, so root is this layout's top view rather than the
    // parent.
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    // attachToParent true requires a non-null parent; with null, addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findChildViewById searches the views below rootView, not rootView itself, so the root is cast
   * rather than looked up. Any view whose subtree holds all ten IDs passes the checks.
   */
  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it holds the ID just missed. For example,
      // with the monthly button present and the yearly one absent, the throw below names
      // fragment_subscription_btn_sub_yearly.
      id = R.id.fragment_subscription_btn_sub_monthly;
      TextView fragmentSubscriptionBtnSubMonthly = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionBtnSubMonthly == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_btn_sub_yearly;
      TextView fragmentSubscriptionBtnSubYearly = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionBtnSubYearly == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_btn_subscription_info;
      View fragmentSubscriptionBtnSubscriptionInfo = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionBtnSubscriptionInfo == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_btn_subscription_info_icon;
      ImageView fragmentSubscriptionBtnSubscriptionInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionBtnSubscriptionInfoIcon == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_btn_subscription_info_text;
      TextView fragmentSubscriptionBtnSubscriptionInfoText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionBtnSubscriptionInfoText == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_container_sub;
      View fragmentSubscriptionContainerSub = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionContainerSub == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root that is not a ConstraintLayout, before the
      // spacer, status icon and two text views are checked.
      ConstraintLayout fragmentSubscriptionRoot = (ConstraintLayout) rootView;

      id = R.id.fragment_subscription_spacer;
      View fragmentSubscriptionSpacer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionSpacer == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_status_icon;
      ImageView fragmentSubscriptionStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionStatusIcon == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_text_header;
      TextViewScalable fragmentSubscriptionTextHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionTextHeader == null) {
        break missingId;
      }

      id = R.id.fragment_subscription_text_status;
      TextViewScalable fragmentSubscriptionTextStatus = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSubscriptionTextStatus == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view.
      return new FragmentSubscriptionBinding((ConstraintLayout) rootView,
          fragmentSubscriptionBtnSubMonthly, fragmentSubscriptionBtnSubYearly,
          fragmentSubscriptionBtnSubscriptionInfo, fragmentSubscriptionBtnSubscriptionInfoIcon,
          fragmentSubscriptionBtnSubscriptionInfoText, fragmentSubscriptionContainerSub,
          fragmentSubscriptionRoot, fragmentSubscriptionSpacer, fragmentSubscriptionStatusIcon,
          fragmentSubscriptionTextHeader, fragmentSubscriptionTextStatus);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full resource
    // name, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no binding is ever returned with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
