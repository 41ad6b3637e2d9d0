/*
 * Binds the fragment_start_screen layout, rooted in a ScrollView, to typed references for three
 * entries plus their dividers and marker views. inflate creates the tree and hands its root to
 * bind, or a caller can pass an existing root to bind directly. bind resolves fifteen child IDs in
 * a fixed order and aborts with the resource name of the first one that is missing. If all fifteen
 * are found, it passes them to the private constructor, which only stores them alongside the root.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.TextView;
import de.jalvevia.R;

public final class FragmentStartScreenBinding implements ViewBinding {
  /**
   * Set from the view passed to bind, cast to ScrollView. The layout's top element must therefore
   * be a ScrollView or a subclass of it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each of the three entries (highlights, program, tv planer) has a left icon, a right icon and a
   * text. Their IDs end in _icon_left, _icon_right and _text.
   */
  @NonNull
  public final ImageView fragmentStartScreenBtnHighlightsIconLeft;

  @NonNull
  public final ImageView fragmentStartScreenBtnHighlightsIconRight;

  @NonNull
  public final TextView fragmentStartScreenBtnHighlightsText;

  @NonNull
  public final ImageView fragmentStartScreenBtnProgramIconLeft;

  @NonNull
  public final ImageView fragmentStartScreenBtnProgramIconRight;

  @NonNull
  public final TextView fragmentStartScreenBtnProgramText;

  @NonNull
  public final ImageView fragmentStartScreenBtnTvPlanerIconLeft;

  @NonNull
  public final ImageView fragmentStartScreenBtnTvPlanerIconRight;

  @NonNull
  public final TextView fragmentStartScreenBtnTvPlanerText;

  /**
   * The two dividers are numbered 01 and 02 rather than named for an entry, and both are plain
   * View references.
   */
  @NonNull
  public final View fragmentStartScreenDiv01;

  @NonNull
  public final View fragmentStartScreenDiv02;

  /**
   * A ConstraintLayout found below the ScrollView root. Because the search covers only the root's
   * descendants, this is never the root itself.
   */
  @NonNull
  public final ConstraintLayout fragmentStartScreenRoot;

  @NonNull
  public final View screenTypeHighlights;

  @NonNull
  public final View screenTypeProgram;

  /**
   * Its layout ID is screenTypeTV_Planer with an underscore, so searching the layout for the field
   * name will not find it.
   */
  @NonNull
  public final View screenTypeTVPlaner;

  /**
   * Private, so only bind creates instances, and only after all fifteen references have passed the
   * null check. Every field is final, so a binding never switches to another tree.
   */
  private FragmentStartScreenBinding(@NonNull ScrollView rootView,
      @NonNull ImageView fragmentStartScreenBtnHighlightsIconLeft,
      @NonNull ImageView fragmentStartScreenBtnHighlightsIconRight,
      @NonNull TextView fragmentStartScreenBtnHighlightsText,
      @NonNull ImageView fragmentStartScreenBtnProgramIconLeft,
      @NonNull ImageView fragmentStartScreenBtnProgramIconRight,
      @NonNull TextView fragmentStartScreenBtnProgramText,
      @NonNull ImageView fragmentStartScreenBtnTvPlanerIconLeft,
      @NonNull ImageView fragmentStartScreenBtnTvPlanerIconRight,
      @NonNull TextView fragmentStartScreenBtnTvPlanerText,
      @NonNull View fragmentStartScreenDiv01, @NonNull View fragmentStartScreenDiv02,
      @NonNull ConstraintLayout fragmentStartScreenRoot, @NonNull View screenTypeHighlights,
      @NonNull View screenTypeProgram, @NonNull View screenTypeTVPlaner) {
    this.rootView = rootView;
    this.fragmentStartScreenBtnHighlightsIconLeft = fragmentStartScreenBtnHighlightsIconLeft;
    this.fragmentStartScreenBtnHighlightsIconRight = fragmentStartScreenBtnHighlightsIconRight;
    this.fragmentStartScreenBtnHighlightsText = fragmentStartScreenBtnHighlightsText;
    this.fragmentStartScreenBtnProgramIconLeft = fragmentStartScreenBtnProgramIconLeft;
    this.fragmentStartScreenBtnProgramIconRight = fragmentStartScreenBtnProgramIconRight;
    this.fragmentStartScreenBtnProgramText = fragmentStartScreenBtnProgramText;
    this.fragmentStartScreenBtnTvPlanerIconLeft = fragmentStartScreenBtnTvPlanerIconLeft;
    this.fragmentStartScreenBtnTvPlanerIconRight = fragmentStartScreenBtnTvPlanerIconRight;
    this.fragmentStartScreenBtnTvPlanerText = fragmentStartScreenBtnTvPlanerText;
    this.fragmentStartScreenDiv01 = fragmentStartScreenDiv01;
    this.fragmentStartScreenDiv02 = fragmentStartScreenDiv02;
    this.fragmentStartScreenRoot = fragmentStartScreenRoot;
    this.screenTypeHighlights = screenTypeHighlights;
    this.screenTypeProgram = screenTypeProgram;
    this.screenTypeTVPlaner = screenTypeTVPlaner;
  }

  /**
   * Returns the same ScrollView that bind received, typed more narrowly than ViewBinding's View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The root therefore lacks container LayoutParams
   * until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentStartScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always uses attachToRoot false, so the inflater returns the layout's root and bind
   * can cast it to ScrollView. Attaching happens afterwards by hand, which requires a non-null
   * parent when attachToParent is true.
   */
  @NonNull
  public static FragmentStartScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_start_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first absent ID instead of returning null. A view of
   * the wrong class under an ID, or a root that is not a ScrollView, throws ClassCastException
   * instead.
   */
  @NonNull
  public static FragmentStartScreenBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // Breaking out of this labeled block skips the return, and id still holds the ID that failed.
    missingId: {
      id = R.id.fragment_start_screen_btn_highlights_icon_left;
      ImageView fragmentStartScreenBtnHighlightsIconLeft = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnHighlightsIconLeft == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_highlights_icon_right;
      ImageView fragmentStartScreenBtnHighlightsIconRight = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnHighlightsIconRight == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_highlights_text;
      TextView fragmentStartScreenBtnHighlightsText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnHighlightsText == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_program_icon_left;
      ImageView fragmentStartScreenBtnProgramIconLeft = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnProgramIconLeft == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_program_icon_right;
      ImageView fragmentStartScreenBtnProgramIconRight = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnProgramIconRight == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_program_text;
      TextView fragmentStartScreenBtnProgramText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnProgramText == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_tv_planer_icon_left;
      ImageView fragmentStartScreenBtnTvPlanerIconLeft = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnTvPlanerIconLeft == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_tv_planer_icon_right;
      ImageView fragmentStartScreenBtnTvPlanerIconRight = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnTvPlanerIconRight == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_btn_tv_planer_text;
      TextView fragmentStartScreenBtnTvPlanerText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenBtnTvPlanerText == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_div_01;
      View fragmentStartScreenDiv01 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenDiv01 == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_div_02;
      View fragmentStartScreenDiv02 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenDiv02 == null) {
        break missingId;
      }

      id = R.id.fragment_start_screen_root;
      ConstraintLayout fragmentStartScreenRoot = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartScreenRoot == null) {
        break missingId;
      }

      id = R.id.screenTypeHighlights;
      View screenTypeHighlights = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeHighlights == null) {
        break missingId;
      }

      id = R.id.screenTypeProgram;
      View screenTypeProgram = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeProgram == null) {
        break missingId;
      }

      // The ID spelling screenTypeTV_Planer differs from the field name screenTypeTVPlaner.
      // Renaming the ID in the layout means changing this reference as well.
      id = R.id.screenTypeTV_Planer;
      View screenTypeTVPlaner = ViewBindings.findChildViewById(rootView, id);
      if (screenTypeTVPlaner == null) {
        break missingId;
      }

      // Arguments must match the constructor's parameter order. Several are ImageView or plain
      // View, so a swapped pair would compile but expose the wrong view under a field name.
      return new FragmentStartScreenBinding((ScrollView) rootView, fragmentStartScreenBtnHighlightsIconLeft,
          fragmentStartScreenBtnHighlightsIconRight, fragmentStartScreenBtnHighlightsText,
          fragmentStartScreenBtnProgramIconLeft, fragmentStartScreenBtnProgramIconRight,
          fragmentStartScreenBtnProgramText, fragmentStartScreenBtnTvPlanerIconLeft,
          fragmentStartScreenBtnTvPlanerIconRight, fragmentStartScreenBtnTvPlanerText,
          fragmentStartScreenDiv01, fragmentStartScreenDiv02, fragmentStartScreenRoot,
          screenTypeHighlights, screenTypeProgram, screenTypeTVPlaner);
    }
    // Example: if all lookups through fragment_start_screen_btn_program_text succeed but
    // fragment_start_screen_btn_tv_planer_icon_left is absent, id holds that icon's ID. The
    // message then ends in its resource name, of the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
