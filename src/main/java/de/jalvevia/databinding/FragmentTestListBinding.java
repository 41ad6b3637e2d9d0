/*
 * Binds the fragment_test_list layout, rooted in a ConstraintLayout, to five typed child views
 * held in public final fields, among them a RecyclerView and three buttons. The inflate overloads
 * create the tree and pass its root to bind. bind looks up each ID in order and either returns a
 * complete binding or throws naming the first missing ID.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.Button;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentTestListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnClearProgramByStation;

  @NonNull
  public final Button btnRequestProgramByStation;

  @NonNull
  public final Button btnResetDatabase;

  @NonNull
  public final TextView header;

  @NonNull
  public final RecyclerView rvProgram;

  private FragmentTestListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnClearProgramByStation, @NonNull Button btnRequestProgramByStation,
      @NonNull Button btnResetDatabase, @NonNull TextView header,
      @NonNull RecyclerView rvProgram) {
    this.rootView = rootView;
    this.btnClearProgramByStation = btnClearProgramByStation;
    this.btnRequestProgramByStation = btnRequestProgramByStation;
    this.btnResetDatabase = btnResetDatabase;
    this.header = header;
    this.rvProgram = rvProgram;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTestListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTestListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so the returned root is always the layout's own top
    // view. A null parent with attachToParent true throws NullPointerException there.
    View root = inflater.inflate(R.layout.fragment_test_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTestListBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // Each assignment to id comes before its lookup, so a break leaves id on the view not found.
      // If only rv_program is absent, the message names rv_program.
      id = R.id.btn_clear_program_by_station;
      ImageView btnClearProgramByStation = ViewBindings.findChildViewById(rootView, id);
      if (btnClearProgramByStation == null) {
        break missingId;
      }

      id = R.id.btn_request_program_by_station;
      Button btnRequestProgramByStation = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestProgramByStation == null) {
        break missingId;
      }

      id = R.id.btn_reset_database;
      Button btnResetDatabase = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDatabase == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.rv_program;
      RecyclerView rvProgram = ViewBindings.findChildViewById(rootView, id);
      if (rvProgram == null) {
        break missingId;
      }

      // The ConstraintLayout cast is the last check. A ViewGroup root of another type passes all
      // five lookups and then throws ClassCastException here.
      return new FragmentTestListBinding((ConstraintLayout) rootView, btnClearProgramByStation,
          btnRequestProgramByStation, btnResetDatabase, header, rvProgram);
    }
    // Turns the ID left by the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
