/*
 * Binds the fragment_text_size layout, whose top view is a ScrollView, to seven typed child views:
 * three radio buttons and their radio group, a seek bar, a TextViewScalable and an inner
 * ConstraintLayout. inflate builds the tree and passes it to bind. bind looks up each child ID in
 * order and throws with the first missing ID's name; otherwise it builds the binding. getRoot
 * returns the ScrollView, while the inner ConstraintLayout is reached through
 * fragmentTextSizeRoot.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

public final class FragmentTextSizeBinding implements ViewBinding {
  /**
   * The ScrollView the layout inflates to. It is a different view from fragmentTextSizeRoot, which
   * lies below it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioButton fragmentTextSizeRadioButtonScale0;

  @NonNull
  public final RadioButton fragmentTextSizeRadioButtonScale1;

  @NonNull
  public final RadioButton fragmentTextSizeRadioButtonScale2;

  @NonNull
  public final RadioGroup fragmentTextSizeRadioGroup;

  /**
   * Found by ID under the ScrollView rather than taken from the root. The layout must give this
   * inner ConstraintLayout the fragment_text_size_root ID, or bind throws.
   */
  @NonNull
  public final ConstraintLayout fragmentTextSizeRoot;

  @NonNull
  public final SeekBar fragmentTextSizeSeekbar;

  @NonNull
  public final TextViewScalable fragmentTextSizeText;

  private FragmentTextSizeBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton fragmentTextSizeRadioButtonScale0,
      @NonNull RadioButton fragmentTextSizeRadioButtonScale1,
      @NonNull RadioButton fragmentTextSizeRadioButtonScale2,
      @NonNull RadioGroup fragmentTextSizeRadioGroup,
      @NonNull ConstraintLayout fragmentTextSizeRoot, @NonNull SeekBar fragmentTextSizeSeekbar,
      @NonNull TextViewScalable fragmentTextSizeText) {
    this.rootView = rootView;
    this.fragmentTextSizeRadioButtonScale0 = fragmentTextSizeRadioButtonScale0;
    this.fragmentTextSizeRadioButtonScale1 = fragmentTextSizeRadioButtonScale1;
    this.fragmentTextSizeRadioButtonScale2 = fragmentTextSizeRadioButtonScale2;
    this.fragmentTextSizeRadioGroup = fragmentTextSizeRadioGroup;
    this.fragmentTextSizeRoot = fragmentTextSizeRoot;
    this.fragmentTextSizeSeekbar = fragmentTextSizeSeekbar;
    this.fragmentTextSizeText = fragmentTextSizeText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextSizeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTextSizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflating, so the returned root is the ScrollView itself.
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_text_size, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTextSizeBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // id tracks the lookup in progress. If the first two radio buttons exist and scale_2 is
      // absent, the break leaves id on fragment_text_size_radio_button_scale_2 and the message
      // names it.
      id = R.id.fragment_text_size_radio_button_scale_0;
      RadioButton fragmentTextSizeRadioButtonScale0 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeRadioButtonScale0 == null) {
        break missingId;
      }

      id = R.id.fragment_text_size_radio_button_scale_1;
      RadioButton fragmentTextSizeRadioButtonScale1 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeRadioButtonScale1 == null) {
        break missingId;
      }

      id = R.id.fragment_text_size_radio_button_scale_2;
      RadioButton fragmentTextSizeRadioButtonScale2 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeRadioButtonScale2 == null) {
        break missingId;
      }

      id = R.id.fragment_text_size_radio_group;
      RadioGroup fragmentTextSizeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeRadioGroup == null) {
        break missingId;
      }

      // findChildViewById searches below rootView, so this matches a descendant with the root ID,
      // never the ScrollView itself.
      id = R.id.fragment_text_size_root;
      ConstraintLayout fragmentTextSizeRoot = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeRoot == null) {
        break missingId;
      }

      id = R.id.fragment_text_size_seekbar;
      SeekBar fragmentTextSizeSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeSeekbar == null) {
        break missingId;
      }

      id = R.id.fragment_text_size_text;
      TextViewScalable fragmentTextSizeText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextSizeText == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all seven lookups succeed. A ViewGroup root of another
      // type throws ClassCastException here.
      return new FragmentTextSizeBinding((ScrollView) rootView, fragmentTextSizeRadioButtonScale0,
          fragmentTextSizeRadioButtonScale1, fragmentTextSizeRadioButtonScale2,
          fragmentTextSizeRadioGroup, fragmentTextSizeRoot, fragmentTextSizeSeekbar, fragmentTextSizeText);
    }
    // Names the missing view in the exception through its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
