/*
 * Gives typed access to the genres drawer layout: a single RecyclerView inside a ConstraintLayout
 * root. inflate creates the layout and hands it to bind. bind looks the list up by id and throws,
 * naming the id, if it is absent.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.jalvevia.R;

public final class FragmentDrawerGenresBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView drawerGenresRecyclerView;

  private FragmentDrawerGenresBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView drawerGenresRecyclerView) {
    this.rootView = rootView;
    this.drawerGenresRecyclerView = drawerGenresRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerGenresBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so no container supplies layout params and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerGenresBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching needs a non-null parent, because the
    // branch below calls addView on it.
    View root = inflater.inflate(R.layout.fragment_drawer_genres, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerGenresBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Only one view is searched for, so a failure always reports R.id.drawer_genres_recycler_view.
    missingId: {
      id = R.id.drawer_genres_recycler_view;
      RecyclerView drawerGenresRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerGenresRecyclerView == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException unless the layout root is a
      // ConstraintLayout.
      return new FragmentDrawerGenresBinding((ConstraintLayout) rootView, drawerGenresRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
