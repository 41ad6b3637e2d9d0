/*
 * Binds the fragment_splash layout, whose root is a ConstraintLayout, to three typed text view
 * references. Callers either go through inflate, which ends in bind, or call bind on an existing
 * root. bind checks the three IDs in order and throws, naming the first one that is absent.
 * Otherwise it builds the object through the private constructor.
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

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentSplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView splashStatusText;

  @NonNull
  public final TextView textDebugLabels;

  @NonNull
  public final TextView textSubProcess;

  private FragmentSplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView splashStatusText, @NonNull TextView textDebugLabels,
      @NonNull TextView textSubProcess) {
    this.rootView = rootView;
    this.splashStatusText = splashStatusText;
    this.textDebugLabels = textDebugLabels;
    this.textSubProcess = textSubProcess;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind gets the layout's root. When attachToParent is true,
    // the parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSplashBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.splash_status_text;
      TextView splashStatusText = ViewBindings.findChildViewById(rootView, id);
      if (splashStatusText == null) {
        break missingId;
      }

      id = R.id.text_debug_labels;
      TextView textDebugLabels = ViewBindings.findChildViewById(rootView, id);
      if (textDebugLabels == null) {
        break missingId;
      }

      id = R.id.text_sub_process;
      TextView textSubProcess = ViewBindings.findChildViewById(rootView, id);
      if (textSubProcess == null) {
        break missingId;
      }

      // The cast needs rootView to be a ConstraintLayout. A different root type throws
      // ClassCastException even after all three lookups succeed.
      return new FragmentSplashBinding((ConstraintLayout) rootView, splashStatusText, textDebugLabels,
          textSubProcess);
    }
    // Example: if splash_status_text is found but text_debug_labels is not, id still holds
    // R.id.text_debug_labels, and that resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
