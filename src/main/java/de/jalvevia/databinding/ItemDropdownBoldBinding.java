/*
 * Binds the item_dropdown_bold layout in the same way ItemDropdownBinding binds item_dropdown. The
 * layout root is a single widget TextView, so there are no child lookups, and getRoot returns that
 * view.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class ItemDropdownBoldBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemDropdownBoldBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDropdownBoldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDropdownBoldBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_dropdown_bold, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDropdownBoldBinding bind(@NonNull View rootView) {
    // A null root fails here with an NPE whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not the widget TextView type.
    return new ItemDropdownBoldBinding((TextView) rootView);
  }
}
