/*
 * Binds the views of the item_drawer_on_demand_filter_content_search layout, whose
 * ConstraintLayout root doubles as the search container, to typed fields. inflate inflates that
 * layout and passes the root to bind. bind needs only one lookup, the edit text. It therefore
 * checks it inline with a direct throw instead of a labeled block.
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

import de.evlator.widget.EditText;
import de.jalvevia.R;

public final class ItemDrawerOnDemandFilterContentSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind assigns both from the layout root.
   */
  @NonNull
  public final ConstraintLayout drawerOnDemandFilterItemSearchContainer;

  @NonNull
  public final EditText drawerOnDemandFilterItemSearchEditText;

  private ItemDrawerOnDemandFilterContentSearchBinding(@NonNull ConstraintLayout rootView,
                                                       @NonNull ConstraintLayout drawerOnDemandFilterItemSearchContainer,
                                                       @NonNull EditText drawerOnDemandFilterItemSearchEditText) {
    this.rootView = rootView;
    this.drawerOnDemandFilterItemSearchContainer = drawerOnDemandFilterItemSearchContainer;
    this.drawerOnDemandFilterItemSearchEditText = drawerOnDemandFilterItemSearchEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerOnDemandFilterContentSearchBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerOnDemandFilterContentSearchBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_drawer_on_demand_filter_content_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerOnDemandFilterContentSearchBinding bind(@NonNull View rootView) {
    // The cast throws ClassCastException when the root is not a ConstraintLayout. It runs before
    // the edit text lookup, so a wrong root type surfaces first.
    ConstraintLayout drawerOnDemandFilterItemSearchContainer = (ConstraintLayout) rootView;

    // The edit text is the only child that is looked up, and it is required.
    EditText drawerOnDemandFilterItemSearchEditText = ViewBindings.findChildViewById(rootView, R.id.drawer_on_demand_filter_item_search_edit_text);
    if (drawerOnDemandFilterItemSearchEditText == null) {
      // The id is read from the R constant again, because no local id variable exists in this
      // method.
      String missingId = rootView.getResources().getResourceName(R.id.drawer_on_demand_filter_item_search_edit_text);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is passed twice, once as rootView for getRoot and once as the container field.
    return new ItemDrawerOnDemandFilterContentSearchBinding((ConstraintLayout) rootView,
        drawerOnDemandFilterItemSearchContainer, drawerOnDemandFilterItemSearchEditText);
  }
}
