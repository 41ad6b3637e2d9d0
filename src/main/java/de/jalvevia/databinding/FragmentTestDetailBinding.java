/*
 * Binds the fragment_test_detail layout, whose root is a ConstraintLayout, to eight typed child
 * views held in public final fields. The inflate overloads build the view tree and hand its root
 * to bind. bind looks up every child ID and throws naming the first one absent; otherwise it
 * returns a binding through the private constructor.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.widget.Button;
import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentTestDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnClearData;

  @NonNull
  public final Button btnRetryRequest;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView header;

  /**
   * Holds the view found under R.id.id. Its name matches bind's int variable id, so bind keeps
   * this view in a local named id_ until construction.
   */
  @NonNull
  public final TextView id;

  @NonNull
  public final TextView image;

  @NonNull
  public final CircularProgressIndicator progress;

  @NonNull
  public final TextView title;

  private FragmentTestDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnClearData, @NonNull Button btnRetryRequest,
      @NonNull TextView description, @NonNull TextView header, @NonNull TextView id,
      @NonNull TextView image, @NonNull CircularProgressIndicator progress,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnClearData = btnClearData;
    this.btnRetryRequest = btnRetryRequest;
    this.description = description;
    this.header = header;
    this.id = id;
    this.image = image;
    this.progress = progress;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTestDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTestDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching and is added to parent by hand afterward, so the
    // result is always this layout's root. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_test_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTestDetailBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in a fixed order and id is set before each one, so after a break it names the
      // first missing view. With btn_clear_data present and btn_retry_request absent, the error
      // names btn_retry_request.
      id = R.id.btn_clear_data;
      ImageView btnClearData = ViewBindings.findChildViewById(rootView, id);
      if (btnClearData == null) {
        break missingId;
      }

      id = R.id.btn_retry_request;
      Button btnRetryRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryRequest == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.id;
      TextView id_ = ViewBindings.findChildViewById(rootView, id);
      if (id_ == null) {
        break missingId;
      }

      id = R.id.image;
      TextView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.progress;
      CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only here, after all eight lookups succeed. A ViewGroup root that is not
      // a ConstraintLayout passes the checks and then throws ClassCastException.
      return new FragmentTestDetailBinding((ConstraintLayout) rootView, btnClearData, btnRetryRequest,
          description, header, id_, image, progress, title);
    }
    // getResourceName gives the full resource name of the ID held at the break, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
