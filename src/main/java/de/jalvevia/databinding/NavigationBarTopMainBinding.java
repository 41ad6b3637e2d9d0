/*
 * Binds the top navigation bar, a ConstraintLayout holding four button images, a logo image and
 * primary and secondary title text views. Unlike the bottom bars, this layout has its own root.
 * inflate builds it and optionally adds it to a parent, then bind resolves the seven children in
 * order and returns a binding whose getRoot is the bar itself. A missing child aborts binding with
 * a NullPointerException naming its resource id.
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

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class NavigationBarTopMainBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot. Typed as ConstraintLayout because bind casts the given
   * view to it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView navigationTopMainBtnAdd;

  @NonNull
  public final ImageView navigationTopMainBtnClose;

  @NonNull
  public final ImageView navigationTopMainBtnMenu;

  @NonNull
  public final ImageView navigationTopMainBtnMore;

  @NonNull
  public final ImageView navigationTopMainIcLogo;

  /**
   * The title fields use the imported custom TextView class, not android.widget.TextView.
   */
  @NonNull
  public final TextView navigationTopMainTitlePrimary;

  @NonNull
  public final TextView navigationTopMainTitleSecondary;

  private NavigationBarTopMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView navigationTopMainBtnAdd, @NonNull ImageView navigationTopMainBtnClose,
      @NonNull ImageView navigationTopMainBtnMenu, @NonNull ImageView navigationTopMainBtnMore,
      @NonNull ImageView navigationTopMainIcLogo, @NonNull TextView navigationTopMainTitlePrimary,
      @NonNull TextView navigationTopMainTitleSecondary) {
    this.rootView = rootView;
    this.navigationTopMainBtnAdd = navigationTopMainBtnAdd;
    this.navigationTopMainBtnClose = navigationTopMainBtnClose;
    this.navigationTopMainBtnMenu = navigationTopMainBtnMenu;
    this.navigationTopMainBtnMore = navigationTopMainBtnMore;
    this.navigationTopMainIcLogo = navigationTopMainIcLogo;
    this.navigationTopMainTitlePrimary = navigationTopMainTitlePrimary;
    this.navigationTopMainTitleSecondary = navigationTopMainTitleSecondary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBarTopMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation, so no layout params come from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationBarTopMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here. Adding happens on the next line when requested,
    // so the returned root is the bar, and parent must then be non-null.
    View root = inflater.inflate(R.layout.navigation_bar_top_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationBarTopMainBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups run in the order the fields are declared. If both the close and more buttons
    // are absent, id stops at the close button's resource because the block is left at the first
    // null.
    missingId: {
      id = R.id.navigation_top_main_btn_add;
      ImageView navigationTopMainBtnAdd = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainBtnAdd == null) {
        break missingId;
      }

      id = R.id.navigation_top_main_btn_close;
      ImageView navigationTopMainBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainBtnClose == null) {
        break missingId;
      }

      id = R.id.navigation_top_main_btn_menu;
      ImageView navigationTopMainBtnMenu = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainBtnMenu == null) {
        break missingId;
      }

      id = R.id.navigation_top_main_btn_more;
      ImageView navigationTopMainBtnMore = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainBtnMore == null) {
        break missingId;
      }

      id = R.id.navigation_top_main_ic_logo;
      ImageView navigationTopMainIcLogo = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainIcLogo == null) {
        break missingId;
      }

      id = R.id.navigation_top_main_title_primary;
      TextView navigationTopMainTitlePrimary = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainTitlePrimary == null) {
        break missingId;
      }

      id = R.id.navigation_top_main_title_secondary;
      TextView navigationTopMainTitleSecondary = ViewBindings.findChildViewById(rootView, id);
      if (navigationTopMainTitleSecondary == null) {
        break missingId;
      }

      // The cast requires the given view to be a ConstraintLayout. Calling bind on another view
      // type fails here with a ClassCastException, after all lookups have succeeded.
      return new NavigationBarTopMainBinding((ConstraintLayout) rootView, navigationTopMainBtnAdd,
          navigationTopMainBtnClose, navigationTopMainBtnMenu, navigationTopMainBtnMore,
          navigationTopMainIcLogo, navigationTopMainTitlePrimary, navigationTopMainTitleSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
